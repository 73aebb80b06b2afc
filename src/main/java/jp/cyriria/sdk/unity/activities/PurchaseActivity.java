/*
 * Short-lived activity that runs one purchase of the productId passed in its intent extras and
 * reports the outcome to Unity's PurchaseHandler object. onCreate locks the current orientation
 * and starts PurchaseService_.create with a handler. That handler's success, cancel and failure
 * paths each send one Unity message and then finish the activity. Activity results go to the
 * purchase service first, and onDestroy forwards to the service's onDestroy.
 */
package jp.cyriria.sdk.unity.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.cyriria.sdk.models.CurrencyInfo;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.services.PurchaseService_;
import jp.cyriria.sdk.services.interfaces.IPurchaseService;
import jp.cyriria.sdk.unity.services.PurchaseService;

public class PurchaseActivity extends Activity {

    private static final String TAG = "PurchaseActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 現在の画面の向きに固定.
        Configuration conf = getResources().getConfiguration();
        // Locking the orientation keeps a rotation from recreating the activity and starting the
        // purchase a second time. An undefined orientation leaves the request unchanged.
        if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // 商品IDを取得.
        Bundle extras = getIntent().getExtras();
        // getExtras is null when the intent carries no extras, so callers must always supply
        // productId.
        String productId = extras.getString("productId");

        // 購入処理を開始.
        PurchaseService_ service = PurchaseService_.getInstance_(this);
        service.create(this, productId, new IPurchaseService.PurchaseCreateHandler() {
            @Override
            public void onSuccess(CurrencyInfo currency) {
                Log.d(TAG, "didSuccess " + currency.toString());
                PurchaseService.didSuccess(
                        "PurchaseHandler", "DidCreate", currency);
                finish();
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "didCancel");
                // A cancellation is reported through the same DidFail message, carrying a canceled
                // error.
                didFail("PurchaseHandler", ApplicationError.canceledError());
                finish();
            }

            @Override
            public void onFailure(SYError error) {
                Log.d(TAG, "didFail");
                didFail("PurchaseHandler", error);
                finish();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PurchaseService_ service = PurchaseService_.getInstance_(this);
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
        // Results the service does not claim fall through to default handling.
        boolean handled = service.onActivityResult(requestCode, resultCode, data);
        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PurchaseService_ service = PurchaseService_.getInstance_(this);
        service.onDestroy();
    }

    /**
     * A null error is sent as an empty string, so Unity still receives DidFail.
     */
    protected static void didFail(String handlerName, SYError error) {
        String errorString = "";
        if (error != null) {
            errorString = error.toString();
        }
        UnityPlayer.UnitySendMessage(handlerName, "DidFail", errorString);
    }

}
