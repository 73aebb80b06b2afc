/*
 * Stand-in for a store's in-app billing service (Google Play's, and Rakuten's under its own
 * package), bound under Robolectric as the system binds it, with its purchase screen. It keeps
 * the products the developer listed and the purchases the user owns, signs each purchase with
 * its own key, and answers unpaid (the user cancels) unless a test's own call sets pays.
 */
package jp.cyriria.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStore extends IInAppBillingService.Stub {

    public static final String ACTION_PURCHASE = "jp.cyriria.host.PlayStore.PURCHASE";
    static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7,
            ITEM_NOT_OWNED = 8;

    /** The store's key pair; the platform hands the public half to the app as store_key. */
    static final KeyPair KEYS;

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // The key is 1024-bit RSA; Google Play signs with each app's own 2048-bit RSA key.
            generator.initialize(1024);
            KEYS = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The Play store, and Rakuten's, of this device. */
    public static PlayStore play;
    public static PlayStore rakuten;

    /** Set only by a test's own call: the user pays for what they buy. */
    public boolean pays = false;
    final String storePackage;
    final Context context;
    /** sku -> [title, price in yen]; sku -> {purchase json, signature} owned and not consumed. */
    final Map<String, Object[]> catalogue = new LinkedHashMap<String, Object[]>();
    public final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    int orders = 0;
    /** The purchase screen handed out last (the app opens the one it just got). */
    static Intent lastScreen;

    PlayStore(Context context, String storePackage) {
        this.context = context;
        this.storePackage = storePackage;
        catalogue.put("gem_100", new Object[] {"100 gems", 120});
        catalogue.put("gem_550", new Object[] {"550 gems", 600});
        catalogue.put("gem_old", new Object[] {"Old gem pack", 240});
    }

    /** The stores are on the device: the system binds their billing services. */
    public static void install(Context app) {
        play = new PlayStore(app, "com.android.vending");
        rakuten = new PlayStore(app, "jp.co.rakuten.appmarket");
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(play.storePackage),
                new ComponentName(play.storePackage, "InAppBillingService"), play);
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("jp.co.rakuten.appmarket.billing.InAppBillingService.BIND").setPackage(rakuten.storePackage),
                new ComponentName(rakuten.storePackage, "InAppBillingService"), rakuten);
    }

    public static String publicKey() {
        return Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only API version 3 with type inapp gives OK here, so subs gets BILLING_UNAVAILABLE;
        // Google Play's service also supports subs on version 3.
        return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            Object[] item = catalogue.get(sku);
            if (item != null) {
                try {
                    details.add(new JSONObject().put("productId", sku).put("type", "inapp").put("title", item[0])
                            .put("price", "¥" + item[1]).put("price_amount_micros", String.valueOf((Integer) item[1] * 1000000L))
                            .put("price_currency_code", "JPY").toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!catalogue.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
        } else if (owned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
        } else {
            Intent screen = new Intent(ACTION_PURCHASE).putExtra("store", storePackage).putExtra("package", packageName)
                    .putExtra("sku", sku).putExtra("payload", developerPayload);
            lastScreen = screen;
            answer.putInt("RESPONSE_CODE", OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orders, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Every owned purchase comes back in one page, whatever the package, type or continuation
        // token; Google Play keeps purchases per app and may page them with
        // INAPP_CONTINUATION_TOKEN.
        ArrayList<String> skus = new ArrayList<String>(owned.keySet());
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
            if (purchase.getValue()[0].contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
                owned.remove(purchase.getKey());
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    /** The user owns the product (bought earlier): the purchase, as the store keeps it. */
    public synchronized String[] grant(String packageName, String sku, String payload) {
        try {
            String json = new JSONObject().put("orderId", "GPA." + storePackage.hashCode() % 1000 + "-" + (++orders))
                    .put("packageName", packageName).put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0).put("developerPayload", payload).put("purchaseToken", UUID.randomUUID().toString())
                    .toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(KEYS.getPrivate());
            signer.update(json.getBytes("UTF-8"));
            String[] purchase = {json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP)};
            owned.put(sku, purchase);
            return purchase;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The purchase screen the app opened: the user buys if pays, else cancels; the activity
     * gets the screen's result.
     */
    public static void purchaseScreen(Activity activity, int requestCode) {
        Intent screen = lastScreen;
        PlayStore store = screen.getStringExtra("store").equals(play.storePackage) ? play : rakuten;
        Intent data = new Intent();
        int result = Activity.RESULT_CANCELED;
        if (store.pays) {
            String[] purchase = store.grant(screen.getStringExtra("package"), screen.getStringExtra("sku"), screen.getStringExtra("payload"));
            data.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", purchase[0]).putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
            result = Activity.RESULT_OK;
        } else {
            data.putExtra("RESPONSE_CODE", USER_CANCELED);
        }
        System.out.println("<- the store's purchase screen: " + (store.pays ? "bought " : "cancelled ") + screen.getStringExtra("sku"));
        shadowOf(activity).callOnActivityResult(requestCode, result, data);
    }
}
