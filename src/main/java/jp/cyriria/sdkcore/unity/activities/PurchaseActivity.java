/*
 * Runs one purchase for Unity inside a short-lived activity. The caller sets the static service
 * field and starts this activity with productId and depositId extras. onCreate passes these to the
 * service, sends the result to the Unity object named by PurchaseUnityService.HANDLER as DidCreate
 * or DidFail, and then finishes. Results from screens the service launches come back through
 * onActivityResult, which hands them to the same service.
 */
package jp.cyriria.sdkcore.unity.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.cyriria.sdk.billing.Purchase;
import jp.cyriria.sdkcore.models.SYError;
import jp.cyriria.sdkcore.models.internal.ApplicationError;
import jp.cyriria.sdkcore.services.PurchaseService;
import jp.cyriria.sdkcore.services.interfaces.IPurchaseService;
import jp.cyriria.sdkcore.unity.services.PurchaseUnityService;

import org.json.JSONObject;

/**
 * Activity for Unity runs # Purchase Service
 *
 *
 */

public class PurchaseActivity extends Activity {
    private static final String TAG = "PurchaseActivity";
    /**
     * Set by PurchaseUnityService.create before the activity starts. onCreate and onActivityResult
     * both use it without a null check, so it must already hold a service.
     */
    public static PurchaseService service;

    /**
     * Run Create Purchase
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Locks the requested orientation to the current one so the screen does not rotate during
        // the purchase. By default a rotation recreates the activity, which would run onCreate,
        // and so service.create, a second time.
        Configuration conf = getResources().getConfiguration();
        if(conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else if(conf.orientation == Configuration.ORIENTATION_PORTRAIT){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        String productId = getIntent().getExtras().getString("productId");
        final String depositId = getIntent().getExtras().getString("depositId");
        // Gives the service this activity's base context before the purchase starts.
        service.setContext(this.getBaseContext());
        service.create(this, productId, depositId, new IPurchaseService.PurchaseCreateHandler() {
            @Override
            public void onSuccess(boolean isResume, Purchase purchaseInfo, String depositId, String localMoneyType, String quantityInLocalMoney) {
                JSONObject ret = new JSONObject();
                try {

                    // The product id sent back comes from the productId field of the store's
                    // original receipt JSON, not from the productId extra passed in.
                    ret.put("product_id", new JSONObject(purchaseInfo.getOriginalJson()).get("productId"));
                    ret.put("order_id", purchaseInfo.getOrderId());
                    ret.put("deposit_id", depositId);
                    ret.put("receipt", purchaseInfo.getOriginalJson());
                    // The local price fields are added to the payload only when both values are
                    // non-null.
                    if (localMoneyType != null && quantityInLocalMoney != null) {
                        ret.put("local_money_type", localMoneyType);
                        ret.put("quantity_in_local_money", quantityInLocalMoney);
                    }
                    ret.put("signature", purchaseInfo.getSignature());
                    ret.put("payload", purchaseInfo.getDeveloperPayload());
                }catch(Exception e){
                    e.printStackTrace();
                    finish();
                    return;
                }

                UnityPlayer.UnitySendMessage(PurchaseUnityService.HANDLER, "DidCreate", ret.toString());
                finish();
            }

            @Override
            public void onCancel() {
                // A user cancel reaches Unity the same way as a failure: as DidFail carrying the
                // canceled error.
                didFail(PurchaseUnityService.HANDLER, ApplicationError.canceledError());
                finish();
            }

            @Override
            public void onFailure(SYError error) {
                didFail(PurchaseUnityService.HANDLER, error);
                finish();
            }

            // Left empty because the success, cancel and failure paths each close the activity
            // themselves.
            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * onActivityResult
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
        // The service returns whether the request belonged to it. Only results it did not handle
        // go on to the default handling.
        boolean handled = service.onActivityResult(requestCode, resultCode, data);
        if(!handled){
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * onDestroy
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Call Unity Send Message DidFail
     *
     * @param handler
     * @param error
     */
    static protected void didFail(String handler, SYError error){
        // A null error is sent as an empty string, so Unity still gets a DidFail message, just
        // without details.
        String str = "";
        if(error != null){
            str = error.toString();
        }
        UnityPlayer.UnitySendMessage(handler, "DidFail", str);
    }
}
