/*
 * Reads the wallet balance and records deposits and withdrawals through WalletService_ for Unity,
 * with each call on its own callInThread worker. Balance replies use the Model text from
 * Service.didSuccess. Deposit and withdraw results are reshaped by this class's CurrencyInfo
 * overload into one JSON object. All replies go to the WalletHandler GameObject, with failures
 * under DidFail.
 */
package jp.cyriria.sdk.unity.services;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import jp.cyriria.sdk.models.Balance;
import jp.cyriria.sdk.models.CurrencyInfo;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.services.WalletService_;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletService extends Service {
    private static final String HANDLER = "WalletHandler";

    /**
     * Takes no arguments; the Balance model goes out as DidBalance.
     */
    public static void balance() {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                WalletService_ service = WalletService_.getInstance_(activity);
                service.balance(new ModelHttpResponseHandler<Balance>() {

                    @Override
                    public void onSuccess(Balance model) {
                        didSuccess(HANDLER, "DidBalance", model);
                    }

                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }
                });

            }
        });
    }

    /**
     * itemId is forwarded unchanged, and the resulting CurrencyInfo comes back as DidDeposit.
     */
    public static void deposit(final String itemId) {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                WalletService_ service = WalletService_.getInstance_(activity);
                service.deposit(itemId, new ModelHttpResponseHandler<CurrencyInfo>() {

                    @Override
                    public void onSuccess(CurrencyInfo model) {
                        didSuccess(HANDLER, "DidDeposit", model);
                    }

                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }
                });
            }
        });
    }

    /**
     * amount arrives as an int from Unity and is passed with productName and orderId, in that
     * order, to WalletService_.withdraw. No range check happens here, so zero or negative values
     * reach the service as given.
     */
    public static void withdraw(final int amount, final String productName, final String orderId) {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                WalletService_ service = WalletService_.getInstance_(activity);
                service.withdraw(amount, productName, orderId, new ModelHttpResponseHandler<CurrencyInfo>() {

                    @Override
                    public void onSuccess(CurrencyInfo model) {
                        didSuccess(HANDLER, "DidWithdraw", model);
                    }

                    @Override
                    public void onFailure(SYError error) {
                        didFail(HANDLER, error);
                    }
                });
            }
        });
    }

    // Protected
    protected static void didSuccess(String handlerName, String method, CurrencyInfo model) {
        // Flattens a CurrencyInfo into an object with keys operation, currency, payment and
        // balance, the last three taken from each part's getData(); a null model is sent as {}.
        String json = "{}";
        if (model != null) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("operation", model.getOperation());
                obj.put("currency", model.getCurrency().getData());
                obj.put("payment", model.getPayment().getData());
                obj.put("balance", model.getBalance().getData());
            } catch (JSONException e) {
                // A throw partway keeps the fields already added, so the message can hold only
                // some of the four keys.
                e.printStackTrace();
            }
            json = obj.toString();
        }
        UnityPlayer.UnitySendMessage(handlerName, method, json);
    }
}
