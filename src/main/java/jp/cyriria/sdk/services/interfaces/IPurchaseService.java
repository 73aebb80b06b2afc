/*
 * Declares in-app purchasing. init or initAll loads products and reports them through
 * LoadProductsHandler as a map keyed by string. create buys one product key from an Activity and
 * reports a CurrencyInfo, a cancel or a failure. onActivityResult and onDestroy receive the host
 * Activity's lifecycle calls.
 */
package jp.cyriria.sdk.services.interfaces;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;

import jp.cyriria.sdk.models.CurrencyInfo;
import jp.cyriria.sdk.models.ModelList;
import jp.cyriria.sdk.models.Product;
import jp.cyriria.sdk.models.SYError;

public interface IPurchaseService {
    void init(LoadProductsHandler handler);

    void initAll(LoadProductsHandler handler);

    void create(Activity activity, String productKey, PurchaseCreateHandler handler);

    void onDestroy();

    ModelList<Product> getProductList();

    ModelList<Product> getAllProductList();

    /**
     * Groups a product map into lists keyed by a string managed type.
     */
    HashMap<String, ArrayList<Product>> getProductsByManagedType(HashMap<String, Product> products);

    void resumePendingList();

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    interface LoadProductsHandler {
        void onSuccess(HashMap<String, Product> products);

        void onFailure(SYError error);
    }

    interface PurchaseCreateHandler {
        void onSuccess(CurrencyInfo currencyInfo);

        void onCancel();

        void onFailure(SYError error);
    }
}
