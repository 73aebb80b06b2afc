/*
 * Fronts a purchase implementation: each overridden IPurchaseService method forwards its call
 * unchanged to a GooglePlay instance built at construction from the context and store key. Static
 * helpers keep purchase bookkeeping in private SharedPreferences files named by a caller-supplied
 * tag. They map a receipt to a transaction id, an order id to a completion flag, and a transaction
 * id to a stored JSON string. Each write uses commit(), so it is on disk before the helper
 * returns. A static counter hands out increasing request codes.
 */
package jp.cyriria.sdkcore.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;

import jp.cyriria.sdk.billing.Purchase;
import jp.cyriria.sdkcore.models.Product;
import jp.cyriria.sdkcore.models.SYError;
import jp.cyriria.sdkcore.models.internal.ApplicationError;
import jp.cyriria.sdkcore.services.interfaces.IPurchaseService;
import jp.cyriria.sdkcore.services.purchase.GooglePlay;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseService implements IPurchaseService {

    /**
     * Typed as the interface, so any IPurchaseService can sit here. The constructor sets it once,
     * and every delegating method depends on it being non-null.
     */
    protected IPurchaseService googlePlay;

    public PurchaseService(Context context, String storeKey) {
        googlePlay = new GooglePlay(context, storeKey);
    }

    @Override
    public void setContext(Context context) {
        googlePlay.setContext(context);
    }

    @Override
    public void setProductList(HashMap<String, Product> productList){
        googlePlay.setProductList(productList);
    }


    /**
     * Shared by all instances in the process. It starts at 1 and is incremented before it is
     * returned, so the first GetRequestCode call yields 2 and the next yields 3.
     */
    static int requestCode = 1;

    @Override
    public void getProductList(LoadProductsHandler handler) {
        googlePlay.getProductList(handler);
    }

    @Override
    public void create(Activity activity, String productId, String transactionId, PurchaseCreateHandler handler) {
        googlePlay.create(activity, productId, transactionId, handler);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return googlePlay.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void resumePendingList(PurchaseCreateHandler handler){
        googlePlay.resumePendingList(handler);
    }

    @Override
    public void onDestroy() {
        googlePlay.onDestroy();
    }

    @Override
    public  void finishTransaction(Purchase purchase) {
        googlePlay.finishTransaction(purchase);
    }

    /**
     * Past Integer.MAX_VALUE the increment wraps to negative values.
     */
    public static int GetRequestCode(){
        requestCode++;
        return requestCode;
    }

    /**
     * The receipt string is the key and the transaction id is the value. The boolean result of
     * commit() is not checked.
     */
    public static void saveTransaction(Context applicationContext, String tag, String receipt, String transactionId) {
        SharedPreferences pref = applicationContext.getSharedPreferences(tag, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(receipt, transactionId);
        editor.commit();
    }

    /**
     * Reads back what saveTransaction stored under the same tag and receipt, or null when there is
     * no entry.
     */
    public static String getTranscationId(Context applicationContext, String tag, String receipt) {
        SharedPreferences pref = applicationContext.getSharedPreferences(tag, Context.MODE_PRIVATE);

        return pref.getString(receipt, null);
    }

    /**
     * Checks only whether the key exists, not its value. Any entry under orderId in the same tag
     * file counts as completed.
     */
    public static boolean isPurchaseCompleted(Context applicationContext, String tag, String orderId) {
        SharedPreferences pref = applicationContext.getSharedPreferences(tag, Context.MODE_PRIVATE);

        return pref.contains(orderId);
    }

    /**
     * Stores true under the order id. isPurchaseCompleted tests only for presence, so the value
     * itself is never read here.
     */
    public static void markPurchaseAsCompleted(Context applicationContext, String tag, String orderId) {
        SharedPreferences pref = applicationContext.getSharedPreferences(tag, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(orderId, true);
        editor.commit();
    }

    /**
     * Stores the receipt text as given. getPaymentDetail later parses it as JSON.
     */
    public static void savePaymentDetail(Context applicationContext, String tag, String transactionId, String receiptStr) {
        SharedPreferences sharedPref = applicationContext.getSharedPreferences(tag, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(transactionId, receiptStr);
        editor.commit();
    }

    /**
     * Returns null both when nothing is stored and when the stored string is not valid JSON. The
     * parse failure is swallowed, so a caller cannot tell the two cases apart.
     */
    public static JSONObject getPaymentDetail(Context applicationContext, String tag, String transactionId) {
        SharedPreferences sharedPref = applicationContext.getSharedPreferences(tag, Context.MODE_PRIVATE);
        String strJson = sharedPref.getString(transactionId, null);
        JSONObject res = null;

        if(strJson != null) {
            try {
                res = new JSONObject(strJson);
            } catch (JSONException ignored) {
            }
        }
        return res;
    }

    /**
     * Removes the key and commits synchronously. Removing a missing key is a no-op.
     */
    public static void removePaymentDetail(Context applicationContext, String tag, String transactionId) {
        SharedPreferences sharedPref = applicationContext.getSharedPreferences(tag, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.remove(transactionId);
        editor.commit();
    }

    private SYError generatePlatFormConfigError(){
        return ApplicationError.platformConfigError(
                "store",
                "store is invalid"
        );
    }
}
