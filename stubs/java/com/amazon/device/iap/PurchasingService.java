/*
 * Stand-in for the Amazon Appstore in-app purchasing client (com.amazon.device.iap; the served
 * 3.0.x does not fit the calls of this code): the called members only.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The store: its catalogue, the user, and the receipts not yet fulfilled. Each call answers the
 * registered listener on the main thread, as the store's broadcasts do. The user does not pay
 * unless a test sets {@link #pays}.
 */
public final class PurchasingService {

    /** Whether this is the store's sandbox (the app tester), not the live store. */
    public static final boolean IS_SANDBOX_MODE = false;

    /** Set only by a test's own call: the user pays for what they buy. */
    public static boolean pays = false;

    /** sku -> {price, currency}, as the developer console lists them. */
    public static final Map<String, Product> catalogue = new LinkedHashMap<String, Product>();
    /** receipt id -> receipt bought and not yet fulfilled. */
    public static final Map<String, Receipt> unfulfilled = new LinkedHashMap<String, Receipt>();

    static {
        catalogue.put("gem_100", new Product("gem_100", ProductType.CONSUMABLE, "JPY", 120));
        catalogue.put("gem_550", new Product("gem_550", ProductType.CONSUMABLE, "JPY", 600));
    }

    static final UserData USER = new UserData("amzn1.account." + UUID.randomUUID(), "JP");
    static PurchasingListener listener;
    static final Handler main = new Handler(Looper.getMainLooper());

    private PurchasingService() {
    }

    /**
     * The context is ignored here; the real client needs a context to reach the store.
     */
    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        final RequestId id = new RequestId();
        answer(new Runnable() {
            public void run() {
                listener.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, USER));
            }
        });
        return id;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId id = new RequestId();
        final Map<String, Product> found = new HashMap<String, Product>();
        final Set<String> unavailable = new HashSet<String>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) {
                found.put(sku, catalogue.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        answer(new Runnable() {
            public void run() {
                listener.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL, found, unavailable));
            }
        });
        return id;
    }

    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        final PurchaseResponse response;
        if (!catalogue.containsKey(sku)) {
            response = new PurchaseResponse(id, USER, PurchaseResponse.RequestStatus.INVALID_SKU, null);
        } else if (!pays) {
            response = new PurchaseResponse(id, USER, PurchaseResponse.RequestStatus.FAILED, null);
        } else {
            Receipt receipt = new Receipt("r-" + UUID.randomUUID(), sku, catalogue.get(sku).getProductType());
            unfulfilled.put(receipt.getReceiptId(), receipt);
            response = new PurchaseResponse(id, USER, PurchaseResponse.RequestStatus.SUCCESSFUL, receipt);
        }
        answer(new Runnable() {
            public void run() {
                listener.onPurchaseResponse(response);
            }
        });
        return id;
    }

    /** The receipts the user holds that the app has not fulfilled, in one page. */
    public static RequestId getPurchaseUpdates(boolean reset) {
        // reset is ignored here: every unfulfilled receipt comes in one page with hasMore false,
        // while the real store with reset false sends only what changed since the last call.
        final RequestId id = new RequestId();
        final List<Receipt> receipts = new ArrayList<Receipt>(unfulfilled.values());
        answer(new Runnable() {
            public void run() {
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, USER, receipts, false));
            }
        });
        return id;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED) {
            unfulfilled.remove(receiptId);
        }
    }

    static void answer(Runnable runnable) {
        main.post(runnable);
    }
}
