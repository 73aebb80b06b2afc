/*
 * Wraps an in-app billing helper to load product prices, run purchase flows and consume purchases
 * for the purchase service interface. Callers set a context and a product map, then call
 * getProductList, which sets up the helper once, queries the store inventory and fills in SKU
 * details; create and resumePendingList both depend on that load because they read inventory and
 * inventoryIsLoaded. A purchase result or a resumed purchase reaches the current
 * PurchaseCreateHandler through deposit, and finishTransaction or the resume path consumes it,
 * after which onConsumeFinished records it as completed in storage keyed by order id, or by token
 * when the order id is empty. onDestroy disposes the helper, after which most calls only log and
 * return.
 */
package jp.cyriria.sdkcore.services.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.cyriria.sdk.billing.IabHelper;
import jp.cyriria.sdk.billing.IabResult;
import jp.cyriria.sdk.billing.Inventory;
import jp.cyriria.sdk.billing.Purchase;
import jp.cyriria.sdk.billing.SkuDetails;
import jp.cyriria.sdkcore.models.Product;
import jp.cyriria.sdkcore.models.internal.ApplicationError;
import jp.cyriria.sdkcore.services.PurchaseService;
import jp.cyriria.sdkcore.services.interfaces.IPurchaseService;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlay implements IPurchaseService {

    /**
     * Only set through setContext; the constructor does not store its argument here, so setContext
     * must be called before purchases or resumes touch the transaction storage.
     */
    protected Context context;
    private final String TAG = "GooglePlay";
    /**
     * Handler from the latest getProductList call; the asynchronous inventory result reports to
     * whatever handler is stored here when it arrives.
     */
    private LoadProductsHandler lpHandler;
    /**
     * Shared by create and resumePendingList: each call replaces it, and purchase, deposit and
     * consume callbacks report to the handler that is current at callback time.
     */
    private PurchaseCreateHandler pcHandler;
    IabHelper iabHelper;
    /**
     * Set only after a successful inventory query; canRequest refuses purchases until then.
     */
    boolean inventoryIsLoaded = false;
    /**
     * The caller's map itself, not a copy; loading removes products the store has no details for
     * and attaches SKU details to the rest.
     */
    HashMap<String, Product> products;
    Inventory inventory;
    boolean isSetup = false;
    /**
     * Storage keys passed to PurchaseService: one names the log of consumable order id to deposit
     * id pairs, the other the set of order ids whose consumption succeeded.
     */
    private static final String CONSUMABLE_DEPOSIT_LOG = "consumable_deposit_log";
    private static final String COMPLETED_PURCHASE_KEY = "purchase_completed";
    /**
     * Request code handed to the purchase flow for every purchase.
     */
    int requestCode = 1;

    /**
     * The key goes to the billing helper; the context is used only to build the helper.
     */
    public GooglePlay(Context context, String key) {
        iabHelper = new IabHelper(context, key);
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void setProductList(HashMap<String, Product> list) {
        products = list;
    }

    @Override
    public void getProductList(LoadProductsHandler loadProductsHandler) {
        // Without a product map there is nothing to query, so the handler fails at once and
        // lpHandler is left unchanged.
        if (products == null) {
            loadProductsHandler.onFailure(ApplicationError.queryInventoryError("did not set products"));
        } else {
            lpHandler = loadProductsHandler;
            if (isSetup) {
                loadSKProducts();
            } else {
                // The first call sets the helper up asynchronously and loads products in the
                // callback; isSetup becomes true whatever the setup result, so later calls query
                // directly.
                iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        isSetup = true;
                        loadSKProducts();
                    }
                });
            }
        }
    }

    private void loadSKProducts() {
        // After onDestroy the helper is null; loading stops here with no callback to lpHandler.
        if (iabHelper == null) {
            Log.w(TAG, "IAB Helper has been disposed");
            return;
        }

        List<String> prodList = new ArrayList<>();
        for(String key : products.keySet()) {
            prodList.add(key);
        }

        final GooglePlay play = this;
        // The product ids are the map's keys; the first argument asks the helper to include SKU
        // details in the inventory.
        iabHelper.queryInventoryAsync(true, prodList, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                if (result.isFailure()) {
                    if (play.lpHandler != null) {
                        play.lpHandler.onFailure(ApplicationError.queryInventoryError(result.getMessage()));
                    }
                    return;
                }

                inventory = inv;

                // Iterates a copy of the key set because entries are removed from products inside
                // the loop, which would break iteration over the live key set.
                Set<String> tmpKeySet = new HashSet<>(products.keySet());
                for (String productId : tmpKeySet) {

                    Product product = products.get(productId);

                    if (inventory.hasDetails(productId)) {
                        SkuDetails skuDetails = inventory.getSkuDetails(productId);
                        product.skuDetails = skuDetails;
                        Log.d(TAG, "Found sku details for " + productId + " with price " + skuDetails.getPrice());
                    } else {
                        // For example, with keys a and b where only a has details, the handler
                        // receives a map holding just a.
                        products.remove(productId);
                        Log.w(TAG, "Sku details not found for " + productId);
                    }
                }

                inventoryIsLoaded = true;

                if (play.lpHandler != null) {
                    play.lpHandler.onSuccess(products);
                }
            }
        });
    }

    @Override
    public void create(Activity activity, String productId,
                       final String depositId, PurchaseCreateHandler pcHandler) {
        this.pcHandler = pcHandler;
        // Failures found here are reported to the newly stored pcHandler before returning.
        boolean canRequest = canRequest(productId, true);
        if (!canRequest) {
            return;
        }

        // The deposit id doubles as developer payload, so the response can check that the returned
        // purchase carries the same value.
        final String payload = depositId;
        final GooglePlay play = this;
        iabHelper.launchPurchaseFlow(activity,
                productId,
                requestCode,
                new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                        play.OnIabPurchaseResponse(depositId, result, purchase, payload);
                    }
                },
                payload);
    }

    /**
     * Routes a finished purchase flow: failures and payload mismatches go to onFailure; a valid
     * purchase is added to the cached inventory and, for a consumable product, logged and passed
     * to deposit. A purchase whose product has another type, or is not in the map, gets no handler
     * callback here.
     */
    private void OnIabPurchaseResponse(String depositId, IabResult result, Purchase purchase, String payload) {
        Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
        if (result.isFailure()) {
            pcHandler.onFailure(ApplicationError.purchaseFlowError(result.getMessage()));
            return;
        }

        if (!payload.equals(purchase.getDeveloperPayload())) {
            // Even though the request succeeded, authenticity verification failed
            pcHandler.onFailure(ApplicationError.purchaseFlowError("Authenticity verification failed, the payload you set ("
                + payload + ") is different with the value fetched by Purchase#getDeveloperPayload("
                    + purchase.getDeveloperPayload() +")"));
            return;
        }

        inventory.addPurchase(purchase);

        String productId = purchase.getSku();
        if (products.containsKey(productId)) {
            Product product = products.get(productId);
            if (product.type.equals("consumable")) {
                String orderId = purchase.getOrderId();
                // Same fallback as in resumePendingList and onConsumeFinished, so the log, the
                // completion check and the completion mark share one key: a null or empty order id
                // becomes the purchase token.
                if (orderId == null || orderId.length() == 0) {
                    orderId = purchase.getToken();
                }
                // The log entry tying order id to deposit id is written before the handler hears
                // of the success.
                PurchaseService.saveTransaction(context, CONSUMABLE_DEPOSIT_LOG, orderId, depositId);
                // A fresh purchase passes true as isResume here, while resumePendingList passes
                // false.
                deposit(purchase, depositId, true);
            }
        }
    }

    /**
     * Checks in order: inventory loaded, product in the map, product not "non-consumable", helper
     * not disposed. The first three report to pcHandler when notify is true and a handler exists;
     * the disposed-helper case returns false with no callback, so create returns silently.
     */
    private boolean canRequest(String productId, boolean notify) {
        if (!inventoryIsLoaded) {
            if (notify && pcHandler != null) {
                pcHandler.onFailure(ApplicationError.notLoadedYetError());
            }
            return false;
        }

        if (!products.containsKey(productId)) {
            if (notify && pcHandler != null) {
                pcHandler.onFailure(ApplicationError.invaildProductError("Product: " + productId + " is not in product list."));
            }
            return false;
        }

        Product product = products.get(productId);
        if ("non-consumable".equals(product.type)) {
            if (notify && pcHandler != null) {
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("productId", "Product: " + productId + " isnon-consumable");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                pcHandler.onFailure(ApplicationError.invaildProductError("Product: " + productId + " isnon-consumable"));
            }
            return false;
        } else {
            if (iabHelper == null) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onDestroy() {
        // Nulling the helper marks it disposed; loadSKProducts, consume and onActivityResult check
        // for null, and create is stopped by canRequest.
        if (iabHelper != null) {
            iabHelper.dispose();
        }
        iabHelper = null;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
        if (iabHelper == null) {
            Log.w(TAG, "onActivityResult : IAB Helper has been disposed");
            return false;
        } else {
            // Returns the helper's answer on whether it handled the result; false once the helper
            // is disposed.
            return iabHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void resumePendingList(PurchaseCreateHandler pcHandler) {
        // Before any inventory load the failure goes to the last product-list handler, if any, and
        // pcHandler is neither replaced nor called.
        if (inventory == null) {
            if (lpHandler != null) {
                lpHandler.onFailure(ApplicationError.notLoadedYetError());
            }
            return;
        }

        this.pcHandler = pcHandler;
        List<Purchase> purchaseList = inventory.getAllPurchases();
        ArrayList<Purchase> resumeList = new ArrayList<>();
        Log.d(TAG, "Resume " + purchaseList.size() + " pending purchases");
        for (Purchase purchase : purchaseList) {
            boolean canResume = canResume(purchase);
            if (!canResume) {
                continue;
            }
            String orderId = purchase.getOrderId();
            if (orderId == null || orderId.length() == 0) {
                orderId = purchase.getToken();
            }

            // Purchases already recorded as consumed are gathered to be consumed again; others go
            // to the handler via deposit, with their developer payload as the deposit id.
            if (PurchaseService.isPurchaseCompleted(context, COMPLETED_PURCHASE_KEY, orderId)) {
                resumeList.add(purchase);
            } else {
                deposit(purchase, purchase.getDeveloperPayload(), false);
            }
        }

        // onFinish fires once: right away when nothing needs consuming, otherwise after the batch
        // consume reports back.
        if (resumeList.size() > 0) {
            Log.d(TAG, "Consume " + resumeList.size() + " already completed purchases");
            consume(resumeList);
        } else {
            pcHandler.onFinish();
        }
    }

    private boolean canResume(Purchase purchase) {
        String productId = purchase.getSku();
        return products.containsKey(productId);
    }

    /**
     * Price comes from the product's SKU details: their string form, with the "SkuDetails:" prefix
     * stripped, is parsed as JSON. If the product is not in the map or parsing fails, currency and
     * amount stay null (the currency may already be set when only the amount fails), and onSuccess
     * is still called.
     */
    private void deposit(Purchase purchase, String depositId, boolean isResume) {
        String priceCurrencyCode = null;
        String priceAmount = null;
        Product product = products.get(purchase.getSku());

        if (product != null) {
            String skJsonString = product.skuDetails.toString();
            try {
                JSONObject skuObj = new JSONObject(skJsonString.replace("SkuDetails:",""));
                priceCurrencyCode = skuObj.getString("price_currency_code");
                // Micros divided by one million and formatted as a double: 1200000000 micros gives
                // "1200.0".
                priceAmount = String.valueOf(Double.valueOf(skuObj.getString("price_amount_micros"))/1000000);
                priceAmount.substring(1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG,"deposit!!!");
        pcHandler.onSuccess(isResume, purchase, depositId, priceCurrencyCode, priceAmount);
    }

    @Override
    public void finishTransaction(Purchase purchaseInfo) {
        consume(purchaseInfo);
    }

    private void consume(Purchase purchase) {
        Log.d(TAG, "consume : " + purchase.getSku());
        if (iabHelper == null) {
            Log.w(TAG, "IAB Helper has been disposed");
            return;
        }
        final GooglePlay play = this;
        iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                play.onConsumeFinished(purchase, result);
            }
        });
    }

    private void consume(List<Purchase> purchaseList) {
        for (Purchase p : purchaseList) {
            Log.d(TAG, "consume : " + p.getSku());
        }

        if (iabHelper == null) {
            Log.w(TAG, "IAB Helper has been disposed");
            return;
        }
        final GooglePlay play = this;
        iabHelper.consumeAsync(purchaseList, new IabHelper.OnConsumeMultiFinishedListener() {
            @Override
            public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                // Results are matched to purchases by index, so each purchase is handled with its
                // own result.
                int count = purchases.size();
                for (int i = 0; i < count; ++i) {
                    Purchase purchase = purchases.get(i);
                    IabResult result = results.get(i);
                    play.onConsumeFinished(purchase, result);
                }
                pcHandler.onFinish();
            }
        });
    }

    /**
     * Only a successful consume removes the purchase from the cached inventory and marks its order
     * id (or token) completed; a failed one is just logged and stays in the inventory, so a later
     * resumePendingList sees it again.
     */
    private void onConsumeFinished(Purchase purchase, IabResult result) {
        Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
        if (result.isSuccess()) {
            String orderId = purchase.getOrderId();
            if (orderId == null || orderId.length() == 0) {
                orderId = purchase.getToken();
            }

            inventory.erasePurchase(purchase.getSku());
            PurchaseService.markPurchaseAsCompleted(context, COMPLETED_PURCHASE_KEY, orderId);
            Log.d(TAG, "Consume succeed! " + result);
        } else {
            Log.e(TAG, "Error while consuming: " + result);
        }
    }
}
