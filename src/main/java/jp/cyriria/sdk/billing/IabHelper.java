/*
 * Runs in-app billing in three flows that share the bound service in mService. startSetup binds
 * the service, and its connection callback fills mService and reports whether billing works.
 * queryInventoryAsync and consumeAsync each start a new thread that calls the service, and both
 * post their listener calls to mHandler, so those listeners run on the main thread.
 * launchPurchaseFlow stores mRequestCode and mPurchaseListener, and the activity must then pass
 * its onActivityResult arguments to handleActivityResult, which clears that listener and reports
 * the purchase. dispose sets mDisposed so a late connection is ignored, then drops the service and
 * any pending purchase listener.
 */
package jp.cyriria.sdk.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service (version 3): binds it, queries products and owned
 * purchases, runs the purchase screen and consumes purchases. Listeners are called on the main
 * thread. A purchase's signature is checked when a base64 public key is given.
 */
public class IabHelper {

    /**
     * IabResult.isSuccess is true only for 0. The helper's own failures use the negative codes
     * below, and these stay apart from the small positive codes the store sends.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    /**
     * These are bundle keys and the item type passed to the version 3 service calls. Each call in
     * this class passes 3 as the API version and "inapp" as the item type.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    private static final String TAG = "IabHelper";

    /** The store's billing service: the intent action and package to bind. */
    protected String mServiceAction = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * A subclass can set both fields in its constructor. startSetup reads them, so any change must
     * happen before that call.
     */
    protected String mServicePackage = "com.android.vending";

    /**
     * The application context is kept rather than the caller's context, so the helper does not
     * hold on to an activity.
     */
    protected Context mContext;
    /**
     * When this key is null or empty, verifyPurchase accepts every purchase.
     */
    protected String mSignatureBase64;
    /**
     * dispose sets this flag, and onServiceConnected checks it, so a connection that arrives after
     * dispose never reaches the setup listener.
     */
    protected boolean mDisposed = false;
    /**
     * This is null until the service connects, and null again after a disconnect or dispose.
     * call() turns a null value into BILLING_UNAVAILABLE.
     */
    protected IInAppBillingService mService;
    protected ServiceConnection mServiceConn;
    /**
     * These two fields hold the pending purchase flow. launchPurchaseFlow sets them, and
     * handleActivityResult matches on them and clears the listener.
     */
    protected int mRequestCode;
    protected OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * The handler is bound to the main looper whatever thread builds the helper, so posted results
     * always run on the main thread.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The listener may be called on the caller's thread inside startSetup when binding fails at
     * once; otherwise it is called later from onServiceConnected.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * In each call, results.get(i) is the outcome for purchases.get(i).
     */
    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // Only the application context is kept, and it is also the context the service is bound
        // with.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /** Warnings are always logged; there is no more to turn on. */
    public void enableDebugLogging(boolean enable) {
    }

    /** Binds the billing service; the listener hears whether in-app billing can be used. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Each startSetup call builds a new connection and overwrites mServiceConn, so dispose
        // unbinds only the latest one.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // If the helper was disposed before the connection arrived, nothing is stored and
                // the setup listener is never called.
                if (mDisposed) {
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                try {
                    // This asks whether version 3 of the API supports one-time "inapp" items for
                    // this package. Any nonzero answer is passed on to the listener as the failure
                    // code.
                    int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                } catch (RemoteException e) {
                    // A failed remote call is reported as IABHELPER_REMOTE_EXCEPTION (-1001).
                    // mService stays set in that case.
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After this, call() reports BILLING_UNAVAILABLE until the service connects again.
                mService = null;
            }
        };
        Intent serviceIntent = new Intent(mServiceAction).setPackage(mServicePackage);
        // When bindService returns false, onServiceConnected will not run. Setup fails at once, on
        // the caller's thread.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        // The flag is set first, so a connection callback that races with dispose returns early.
        mDisposed = true;
        if (mServiceConn != null && mService != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        // With the listener gone, a later handleActivityResult returns false and reports nothing.
        mPurchaseListener = null;
    }

    /** Reads the owned purchases and, if asked, the details of the given products, off the main thread. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Every call starts its own thread. Two queries can run at once and can finish in either
        // order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The result starts as success. If any step throws, the exception's result
                // replaces it and the inventory is dropped.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = new Inventory();
                try {
                    // Owned purchases are read first. If that fails, product details are not
                    // fetched at all.
                    queryPurchases(inv);
                    // Details are fetched only when asked for and when a list is given; a null
                    // list skips the step without error.
                    if (querySkuDetails && moreSkus != null) {
                        querySkuDetails(inv, moreSkus);
                    }
                } catch (IabException e) {
                    result = e.result;
                    // On failure the listener gets a null inventory, so it must check the result
                    // before using inv.
                    inv = null;
                }
                final IabResult finalResult = result;
                final Inventory finalInv = inv;
                // The result is handed to the main thread; the worker thread ends right after
                // posting.
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInv);
                    }
                });
            }
        }).start();
    }

    void queryPurchases(Inventory inv) throws IabException {
        // A null token asks the service for the first page.
        String continueToken = null;
        do {
            // The token is copied into a final local so the anonymous Call can read this page's
            // value.
            final String token = continueToken;
            Bundle owned = call(new Call<Bundle>() {
                @Override
                public Bundle run() throws RemoteException {
                    return mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, token);
                }
            });
            // A bundle without RESPONSE_CODE counts as OK; see getResponseCodeFromBundle.
            int response = getResponseCodeFromBundle(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(new IabResult(response, "Error refreshing inventory (querying owned items)."));
            }
            ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Data and signatures are paired by index. A page with no data list adds nothing, and
            // the loop still follows the continuation token.
            for (int i = 0; data != null && i < data.size(); i++) {
                // A purchase that fails verification is logged and left out of the inventory; it
                // does not fail the query.
                if (verifyPurchase(data.get(i), signatures.get(i))) {
                    // The inventory keys purchases by SKU, so a later purchase of the same SKU
                    // replaces an earlier one. Unparsable JSON throws from purchase() and aborts
                    // the whole query.
                    inv.addPurchase(purchase(data.get(i), signatures.get(i)));
                } else {
                    Log.w(TAG, "Purchase signature verification failed: " + data.get(i));
                }
            }
            // Paging stops when the token is null or empty.
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
    }

    void querySkuDetails(Inventory inv, List<String> skus) throws IabException {
        // SKUs are sent in batches of at most 20. For example, 45 SKUs make three calls: 0–19,
        // 20–39 and 40–44. An empty list makes no call.
        for (int start = 0; start < skus.size(); start += 20) {
            final Bundle query = new Bundle();
            // subList is a view, so it is copied into the ArrayList that putStringArrayList needs.
            query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus.subList(start, Math.min(skus.size(), start + 20))));
            Bundle details = call(new Call<Bundle>() {
                @Override
                public Bundle run() throws RemoteException {
                    return mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
                }
            });
            int response = getResponseCodeFromBundle(details);
            // An OK answer with no details list still fails. It is reported as
            // IABHELPER_BAD_RESPONSE (-1002), because the code would otherwise be 0 and read as
            // success.
            if (response != BILLING_RESPONSE_RESULT_OK || !details.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
                throw new IabException(new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response,
                        "Error refreshing inventory (querying prices of items)."));
            }
            for (String json : details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
                try {
                    // Details are stored by SKU, so a repeated SKU keeps the last entry.
                    inv.addSkuDetails(new SkuDetails(json));
                } catch (JSONException e) {
                    throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Bad product details: " + json));
                }
            }
        }
    }

    /** Opens the store's purchase screen; the result arrives through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            // If mService is null, this throws a NullPointerException, which the RuntimeException
            // branch reports as "Billing service not connected".
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // The request code and listener are stored before the purchase screen starts, so
            // handleActivityResult can match the result when it arrives.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The result comes back to the activity's onActivityResult with requestCode. The
            // activity must pass it to handleActivityResult, or the listener is never called.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        } catch (RuntimeException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service not connected: " + e), null);
        }
    }

    /** Takes the purchase screen's result; false when the request code is not the purchase's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A foreign request code, or no pending purchase, returns false so the activity can handle
        // the result itself.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is cleared before it is called, so a repeated result for the same request
        // returns false.
        mPurchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as 0 (OK).
        int responseCode = getResponseCodeFromBundle(data.getExtras());
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        // Only RESULT_OK with store code 0 leads on to verification. RESULT_OK with a nonzero code
        // passes the store's code on. Any other activity result, such as RESULT_CANCELED, gives
        // IABHELPER_USER_CANCELLED (-1005) whatever the store code is.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || signature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature"), null);
            } else if (!verifyPurchase(purchaseData, signature)) {
                // A bad signature is reported as IABHELPER_VERIFICATION_FAILED (-1003), and no
                // Purchase is built.
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), null);
            } else {
                try {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase(purchaseData, signature));
                } catch (IabException e) {
                    // Purchase JSON that cannot be parsed is reported as IABHELPER_BAD_RESPONSE
                    // (-1002), with no purchase.
                    listener.onIabPurchaseFinished(e.result, null);
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchashing item."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // A single purchase is wrapped in a one-element list, and the adapter passes element 0 of
        // each list to the single listener.
        final List<Purchase> purchases = new ArrayList<Purchase>();
        purchases.add(purchase);
        consumeAsync(purchases, new OnConsumeMultiFinishedListener() {
            @Override
            public void onConsumeMultiFinished(List<Purchase> done, List<IabResult> results) {
                listener.onConsumeFinished(done.get(0), results.get(0));
            }
        });
    }

    /** Consumes the purchases off the main thread; the results pair with the purchases by index. */
    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        // the service as it is now: the helper may be disposed while the consumption runs
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The results list is built in the same order as purchases. One failure does not
                // stop the remaining consumptions.
                final List<IabResult> results = new ArrayList<IabResult>();
                for (Purchase purchase : purchases) {
                    results.add(consume(service, purchase));
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener runs on the main thread and gets the same list object that
                        // the caller passed in.
                        listener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        }).start();
    }

    IabResult consume(IInAppBillingService service, Purchase purchase) {
        String token = purchase.getToken();
        // An empty token (the purchase JSON had neither "token" nor "purchaseToken") fails with
        // IABHELPER_MISSING_TOKEN (-1007), and the service is never called.
        if (TextUtils.isEmpty(token)) {
            return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        }
        try {
            // If service is null, this throws a NullPointerException, which the RuntimeException
            // branch reports as -1001 ("Billing service not connected").
            int response = service.consumePurchase(3, mContext.getPackageName(), token);
            // The store's response code becomes the result code as it is, so any nonzero code is a
            // failure.
            return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku()
                    : "Error consuming sku " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
        } catch (RuntimeException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service not connected: " + e);
        }
    }

    Purchase purchase(String data, String signature) throws IabException {
        try {
            // Purchases built here always get the "inapp" item type.
            return new Purchase(ITEM_TYPE_INAPP, data, signature);
        } catch (JSONException e) {
            throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."));
        }
    }

    /** With no key, every purchase passes; with one, the signature must be the key's SHA1withRSA. */
    boolean verifyPurchase(String data, String signature) {
        if (TextUtils.isEmpty(mSignatureBase64)) {
            return true;
        }
        try {
            // The key is decoded and parsed on every call. A key that cannot be decoded lands in
            // the catch below, which rejects the purchase.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the UTF-8 bytes of the purchase JSON exactly as the store sent
            // it, so the string must reach this method unchanged.
            sig.update(data.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Signature check failed: " + e);
            return false;
        }
    }

    static int getResponseCodeFromBundle(Bundle b) {
        // A null bundle, or a bundle without RESPONSE_CODE, counts as OK (0).
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        // The code may arrive as an Integer or a Long; a Long is narrowed to int.
        return o instanceof Integer ? (Integer) o : (int) ((Long) o).longValue();
    }

    void post(Runnable runnable) {
        // The runnable is queued on the main looper and runs after the current main-thread work.
        mHandler.post(runnable);
    }

    /**
     * Call lets call() give every remote query the same null-service check and the same mapping of
     * RemoteException.
     */
    interface Call<T> {
        T run() throws RemoteException;
    }

    <T> T call(Call<T> call) throws IabException {
        // This check turns a missing service into BILLING_UNAVAILABLE (3) before the remote call
        // is made.
        if (mService == null) {
            throw new IabException(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not connected."));
        }
        try {
            return call.run();
        } catch (RemoteException e) {
            // Both inventory queries use this path, so a remote failure in either reports this
            // message with code -1001.
            throw new IabException(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory."));
        }
    }

    /**
     * IabException carries an IabResult out of the query helpers, and queryInventoryAsync hands
     * e.result straight to its listener.
     */
    static class IabException extends Exception {
        final IabResult result;

        IabException(IabResult result) {
            super(result.getMessage());
            this.result = result;
        }
    }
}
