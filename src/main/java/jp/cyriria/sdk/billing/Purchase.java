/*
 * Parses a store purchase JSON into its order ID, SKU, payload and token, and keeps the raw string
 * and signature for verification.
 */
package jp.cyriria.sdk.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON (the receipt) and the store's signature of it.
 */
public class Purchase {
    String mItemType;
    String mOrderId;
    String mSku;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        // The raw JSON is kept unchanged, because the signature covers this exact string.
        mOriginalJson = jsonPurchaseInfo;
        // Invalid JSON throws JSONException, so no Purchase is created.
        JSONObject o = new JSONObject(mOriginalJson);
        // optString returns "" for a missing key, so these fields are never null.
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        // The "token" key is read first, and "purchaseToken" is the fallback. If both are missing,
        // the token is "", and consuming the purchase then fails before the service is called.
        mToken = o.optString("token", o.optString("purchaseToken"));
        mSignature = signature;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
