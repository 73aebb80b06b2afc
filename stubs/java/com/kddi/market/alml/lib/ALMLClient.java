/*
 * Stand-in for au Market's in-app billing client (com.kddi.market.alml.lib, not served by any
 * registry): the called members only. It issues item receipts for the app's items; the user
 * does not pay unless a test sets pays, and the receipt callback then hears an error.
 */
package com.kddi.market.alml.lib;

import android.app.Activity;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ALMLClient {

    public static final int RESULT_OK = 0;
    public static final int RESULT_NOT_BOUND = -1;
    public static final int RESULT_CANCELED = 2;

    /** Set only by a test's own call: the user pays for what they buy. */
    public static boolean pays = false;

    /** The receipts issued and not yet invalidated: item id -> receipt. */
    public static final Map<String, String> issued = new HashMap<String, String>();

    private boolean bound;

    public interface IItemReceiptCallback {
        void onIssueReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> extra);

        void onConfirmReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> extra);

        void onUpdateReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> extra);

        void onInvalidateItemResult(int resultCode, Map<String, Object> extra);
    }

    public int bind(Activity activity) {
        bound = true;
        return RESULT_OK;
    }

    public void unbind() {
        bound = false;
    }

    public void issueReceipt(String packageName, IItemReceiptCallback callback, String itemId, String commodityId, String summary) {
        if (!bound) {
            callback.onIssueReceiptResult(RESULT_NOT_BOUND, null, null, null);
        } else if (!pays) {
            callback.onIssueReceiptResult(RESULT_CANCELED, null, null, null);
        } else {
            try {
                String receipt = new JSONObject().put("package", packageName).put("item_id", itemId)
                        .put("commodity_id", commodityId).put("issued", System.currentTimeMillis()).toString();
                issued.put(itemId, receipt);
                callback.onIssueReceiptResult(RESULT_OK, receipt,
                        Base64.encodeToString(UUID.randomUUID().toString().getBytes(), Base64.NO_WRAP), new HashMap<String, Object>());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void invalidateItem(String packageName, IItemReceiptCallback callback, String itemId, String password, String commodityId) {
        issued.remove(itemId);
        if (callback != null) {
            callback.onInvalidateItemResult(RESULT_OK, new HashMap<String, Object>());
        }
    }
}
