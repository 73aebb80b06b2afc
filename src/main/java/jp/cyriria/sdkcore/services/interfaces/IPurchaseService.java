package jp.cyriria.sdkcore.services.interfaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import jp.cyriria.sdk.billing.Purchase;
import jp.cyriria.sdkcore.models.Product;
import jp.cyriria.sdkcore.models.SYError;

public interface IPurchaseService {
    /**
     * Context used when saving and reading transaction records.
     */
    public abstract void setContext(Context context);
    /**
     * set product list
     * @param list the product list
     */
    public abstract void setProductList(HashMap<String, Product> list);
    /**
     * get products which purchasable
     * @param loadProductsHandler Handle response of calling this method
     */
    public abstract void getProductList(LoadProductsHandler loadProductsHandler);
    /**
     * make transaction
     * @param activity Activity
     * @param productId Target product
     * @param depositId Transaction ID
     * @param pcHandler Handle response of the purchase
     */
    public abstract void create(Activity activity, String productId,
                                String depositId, PurchaseCreateHandler pcHandler);

    /**
     * resume pending list
     * @param pcHandler Handle response of getting resume pending list
     */
    public abstract void resumePendingList(PurchaseCreateHandler pcHandler);

    /**
     * Forwards the purchase activity result; returns true only if the result was handled.
     */
    public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Releases the billing connection; later billing calls then do nothing.
     */
    public abstract void onDestroy();

    /**
     * Completes a delivered purchase so it is no longer pending.
     */
    public abstract void finishTransaction(Purchase transaction);

    /**
     * Callback interface handling response of calling create method of purchase service
     */
    public static interface PurchaseCreateHandler {
        /**
         * the user canceled
         */
        public void onCancel();

        /**
         * purchase succeed
         * @param isResume resume flag
         * @param transaction this transaction object
         * @param depositId transaction ID
         * @param priceCurrencyCode price currency code (ex:JPY)
         * @param priceAmount price amount
         */
        public void onSuccess(boolean isResume, Purchase transaction, String depositId, String priceCurrencyCode, String priceAmount);

        /**
         * Called when the request is rejected or the store call fails.
         */
        public void onFailure(SYError error);

        /**
         * Called once resuming pending purchases is done.
         */
        public void onFinish();
    }

    /**
     * Handle response of calling getProductList method
     */
    public static interface LoadProductsHandler {
        /**Product Info is acquired
         * @param productList productInfo list
         */
        public void onSuccess(HashMap<String, Product> productList);
        /**Responded unsuccessful
         * @param error error
         */
        public void onFailure(SYError error);
    }

}
