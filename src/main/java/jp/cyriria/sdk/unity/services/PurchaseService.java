/*
 * Bridges in-app purchases to Unity. Product lists are loaded through PurchaseService_ and sent to
 * PurchaseHandler. A purchase starts PurchaseActivity once products are loaded, and pending
 * purchases can be resumed. Every product call first runs init or initAll, so data is read only
 * after store products have loaded. The CurrencyInfo overload of didSuccess turns purchase results
 * into JSON for Unity.
 */
package jp.cyriria.sdk.unity.services;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import jp.cyriria.sdk.models.CurrencyInfo;
import jp.cyriria.sdk.models.Product;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.services.PurchaseService_;
import jp.cyriria.sdk.services.interfaces.IPurchaseService;
import jp.cyriria.sdk.unity.activities.PurchaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseService extends Service {
    public static final String HANDLER = "PurchaseHandler";
    public static final String TAG = "PurchaseService";

    public static void getProductList() {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                final PurchaseService_ service = PurchaseService_.getInstance_(activity);
                service.init(new IPurchaseService.LoadProductsHandler() {
                    @Override
                    public void onSuccess(HashMap<String, Product> products) {
                        // The products map passed to the callback is not sent; the list comes from
                        // service.getProductList(), read after init has finished.
                        Service.didSuccess(HANDLER, "DidGetProductList", service.getProductList());
                    }
                    @Override
                    public void onFailure(SYError error) {
                        Service.didFail(HANDLER, error);
                    }
                });
            }
        });
    }

    /**
     * Loads through initAll and sends getAllProductList(), but reports under the same
     * DidGetProductList method as getProductList, so Unity cannot tell the two apart by method
     * name.
     */
    public static void getAllProductList() {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                final PurchaseService_ service = PurchaseService_.getInstance_(activity);
                service.initAll(new IPurchaseService.LoadProductsHandler() {
                    @Override
                    public void onSuccess(HashMap<String, Product> products) {
                        Service.didSuccess(HANDLER, "DidGetProductList", service.getAllProductList());
                    }
                    @Override
                    public void onFailure(SYError error) {
                        Service.didFail(HANDLER, error);
                    }
                });
            }
        });
    }

    /**
     * Runs on the UI thread rather than through callInThread. The purchase itself happens in
     * PurchaseActivity, which receives the product id as the "productId" extra. If init fails,
     * Unity gets the error and no activity starts.
     */
    public static void create(final String productId) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Purchase " + productId);
                final PurchaseService_ service = PurchaseService_.getInstance_(activity);
                service.init(new IPurchaseService.LoadProductsHandler() {
                    @Override
                    public void onFailure(SYError error) {
                        Service.didFail(HANDLER, error);
                    }

                    @Override
                    public void onSuccess(HashMap<String, Product> products) {
                        Intent proxyStarter = new Intent(activity, PurchaseActivity.class);
                        proxyStarter.putExtra("productId", productId);
                        activity.startActivity(proxyStarter);
                    }
                });
            }
        });
    }

    /**
     * This method itself sends no message to Unity once the resume is started.
     */
    public static void resumePendingList() {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                PurchaseService_ service = PurchaseService_.getInstance_(activity);
                service.resumePendingList();
            }
        });
    }

    /**
     * Sends {"operation","currency","payment","balance"}, with the last three taken from each
     * part's getData(); a null model sends "{}". If a put throws, the keys already added are still
     * sent.
     */
    public static void didSuccess(String handlerName, String method, CurrencyInfo model) {
        String json = "{}";
        if (model != null) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("operation", model.getOperation());
                obj.put("currency", model.getCurrency().getData());
                obj.put("payment", model.getPayment().getData());
                obj.put("balance", model.getBalance().getData());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            json = obj.toString();
        }
        Log.d(TAG, "didSuccess " + json);
        UnityPlayer.UnitySendMessage(handlerName, method, json);
    }
}
