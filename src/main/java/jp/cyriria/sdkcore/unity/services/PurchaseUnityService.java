/*
 * Static entry points that Unity calls for in-app purchases: loading the product list, resuming
 * unfinished purchases, starting a purchase and consuming a receipt. All of them share one
 * PurchaseService, which only getProductList creates, so that call must come first. Each call
 * refreshes the service's context and does its work on the UI thread. Results go to the Unity
 * object named by HANDLER as DidGetProductList, DidCreate, DidFail or DidResumeComplete.
 */
package jp.cyriria.sdkcore.unity.services;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import jp.cyriria.sdk.billing.Purchase;
import jp.cyriria.sdkcore.models.Product;
import jp.cyriria.sdkcore.models.SYError;
import jp.cyriria.sdkcore.services.PurchaseService;
import jp.cyriria.sdkcore.services.interfaces.IPurchaseService;
import jp.cyriria.sdkcore.unity.activities.PurchaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * static methods call for Unity
 *
 *
 */
public class PurchaseUnityService{
    /**
     * constant definition from Unity
     */
    public static String HANDLER = "PurchaseHandler";
    /**
     * Item type used when finishTransaction rebuilds a receipt.
     */
    public final static String ITEM_TYPE_INAPP = "inapp";
    public final static String ITEM_TYPE_SUBS = "subs";

    /**
     * local variables
     */
    private static PurchaseService service;

    /**
     * request for Unity
     *
     * @param json
     * @param store
     */
    public static void getProductList(String json, String store){
        // The service is built once, with the first store value. Later calls reuse it, and their
        // store argument is ignored.
        if(service == null){
            service = new PurchaseService(UnityPlayer.currentActivity.getBaseContext(), store);
        }
        JSONArray data = null;
        try{
            data = new JSONArray(json);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        // Products are keyed by product_id, so a later entry with the same id replaces an earlier
        // one. An entry missing a field, or with a non-integer payment or currency, is skipped by
        // the catch.
        final HashMap<String, Product> list = new HashMap<String, Product>();
        for(int i = 0; i < data.length(); i++){
            try {
                JSONObject obj = data.getJSONObject(i);
                Product p = new Product();
                p.name = obj.getString("name");
                p.productId = obj.getString("product_id");
                p.type = obj.getString("type");
                p.payment = obj.getInt("payment");
                p.currency = obj.getInt("currency");
                p.purchaseType = obj.getString("purchase_type");

                list.put(p.productId, p);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }

        service.setContext(UnityPlayer.currentActivity.getBaseContext());
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The parsed products are handed to the service before it loads them.
                service.setProductList(list);
                service.getProductList(new IPurchaseService.LoadProductsHandler() {
                    @Override
                    public void onSuccess(HashMap<String, Product> result) {
                        // Example: products "a" and "b" give {"list":["a","b"],"total_count":2},
                        // with the ids in the map's iteration order.
                        JSONObject data = new JSONObject();
                        JSONArray list = new JSONArray();
                        for (Product p : result.values()) {
                            list.put(p.productId);
                        }
                        try {
                            data.put("list", list);
                            data.put("total_count", result.values().size());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        UnityPlayer.UnitySendMessage(HANDLER, "DidGetProductList", data.toString());
                    }

                    @Override
                    public void onFailure(SYError error) {
                        UnityPlayer.UnitySendMessage(HANDLER, "DidFail", error.toString());
                    }
                });
            }
        });
    }

    /**
     * Retry the payment transaction that is not completed.
     *
     */
    public static void resumePendingList(){
        // Relies on getProductList having already created the service.
        service.setContext(UnityPlayer.currentActivity.getBaseContext());
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each purchase reported to onSuccess is sent as DidCreate with the same fields
                // PurchaseActivity sends. onFinish then sends DidResumeComplete with an empty
                // object.
                service.resumePendingList(new IPurchaseService.PurchaseCreateHandler() {
                    @Override
                    public void onSuccess(boolean isResume, Purchase purchaseInfo, String depositId, String localMoneyType, String quantityInLocalMoney) {
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("product_id", new JSONObject(purchaseInfo.getOriginalJson()).get("productId"));
                            ret.put("order_id", purchaseInfo.getOrderId());
                            ret.put("deposit_id", depositId);
                            ret.put("receipt", purchaseInfo.getOriginalJson());
                            if (localMoneyType != null && quantityInLocalMoney != null) {
                                ret.put("local_money_type", localMoneyType);
                                ret.put("quantity_in_local_money", quantityInLocalMoney);
                            }
                            ret.put("signature", purchaseInfo.getSignature());
                            ret.put("payload", purchaseInfo.getDeveloperPayload());
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A payload that fails to build is dropped, with no message to Unity.
                            return;
                        }

                        UnityPlayer.UnitySendMessage(HANDLER, "DidCreate", ret.toString());

                    }

                    // Cancels are not forwarded to Unity while resuming.
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onFailure(SYError error) {
                        UnityPlayer.UnitySendMessage(HANDLER, "DidFail", error.toString());
                    }

                    @Override
                    public void onFinish() {
                        UnityPlayer.UnitySendMessage(HANDLER, "DidResumeComplete", "{}");
                    }
                });
            }
        });
    }

    /**
     * run purchase Activity
     *
     * @param depositId
     * @param productId
     *
     */
    public static void create(String depositId, String productId){
        // depositId comes first in this signature, but the extras are keyed by name, so the
        // activity reads each one correctly.
        final String fproductId = productId;
        final String fdepositId = depositId;
        final Activity activity = UnityPlayer.currentActivity;
        // Hands the shared service to the activity through its static field before starting it,
        // because the activity reads that field in onCreate.
        PurchaseActivity.service = service;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(activity, PurchaseActivity.class);
                i.putExtra("productId", fproductId);
                i.putExtra("depositId", fdepositId);
                activity.startActivity(i);
            }
        });
    }

    /**
     * 通信中断などで確認中で消費していないレシートをUnity側で処理し終わったので、
     * 消費して完了にする
     *
     * @param receipt
     * @param signature
     */
    public static void finishTransaction(String receipt, String signature){
        final String freceipt = receipt;
        final String fsignature = signature;
        service.setContext(UnityPlayer.currentActivity.getBaseContext());
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Rebuilds the receipt as an inapp item from the raw JSON and signature Unity
                    // kept, then passes it to the service to consume.
                    Purchase purchaseInfo = new Purchase(PurchaseUnityService.ITEM_TYPE_INAPP, freceipt, fsignature);
                    service.finishTransaction(purchaseInfo);
                }catch(Exception ex){
                    // Parse or consume errors are only logged; Unity gets no message.
                    ex.printStackTrace();
                }
            }
        });
    }

}
