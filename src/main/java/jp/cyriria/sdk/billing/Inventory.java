/*
 * Holds the results of a billing query in two maps keyed by SKU, one for product details and one
 * for owned purchases. The billing helper fills it while querying, and callers read from it or
 * remove purchases.
 */
package jp.cyriria.sdk.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a store query found: the products' details and the purchases the user owns.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    public void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }

    public List<Purchase> getAllPurchases() {
        // A new list is returned on each call, in the map's unspecified order. Removing from the
        // list leaves the inventory unchanged.
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    public void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }

    public void addPurchase(Purchase p) {
        // The key is the purchase's SKU; a missing "productId" gives the key "". A second purchase
        // with the same SKU replaces the first.
        mPurchaseMap.put(p.getSku(), p);
    }
}
