package jp.cyriria.sdk.services.purchase.amazon;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Set;

import jp.cyriria.sdk.services.purchase.Amazon;

/**
 * Receives every Amazon IAP callback and forwards the result to the Amazon manager; it keeps no
 * state of its own beyond that manager.
 */
public class AmazonPurchasingListener implements PurchasingListener {

    /**
     * Tag for logging.
     */
    private static final String TAG = "AmazonPurchasingListener";

    /**
     * IapManager for processing purchase requests and calling service interface[s].
     */
    private final Amazon iapManager;

    /**
     * Constructor.
     *
     * @param iapManager IapManager.
     */
    public AmazonPurchasingListener(final Amazon iapManager) {
        this.iapManager = iapManager;
    }

    /**
     * This is the callback for {@link PurchasingService#getUserData}. On success
     * the current user's Amazon user id and marketplace are passed to the manager;
     * on failure they are cleared and the failure is reported.
     */
    @Override
    public void onUserDataResponse(final UserDataResponse response) {
        Log.d(TAG, "onGetUserDataResponse: requestId ("
                + response.getRequestId()
                + ") userIdRequestStatus: "
                + response.getRequestStatus() + ")");

        final UserDataResponse.RequestStatus status = response.getRequestStatus();

        switch (status) {
            case SUCCESSFUL:
                Log.d(TAG, "onUserDataResponse: get user id ("
                                + response.getUserData().getUserId()
                                + ", marketplace ("
                                + response.getUserData().getMarketplace()
                                + ") ");

                // The marketplace is stored together with the user id, so both always change as a
                // pair.
                iapManager.setAmazonUserId(
                        response.getUserData().getUserId(),
                        response.getUserData().getMarketplace());

                iapManager.getUserDataSuccess();
                break;

            case FAILED:
            case NOT_SUPPORTED:
                final String msg = "onUserDataResponse failed, status code is " + status;
                Log.d(TAG, msg);
                // Both values are cleared on failure so the manager holds no user id from an
                // earlier successful response.
                iapManager.setAmazonUserId(null, null);

                iapManager.getUserDataFailed(msg);
                break;
        }
    }

    /**
     * <p>This is the callback for {@link PurchasingService#getProductData}. On success the
     * available SKUs are enabled and the unavailable SKUs are disabled in the manager.
     * If the request failed, all purchases are disabled.</p>
     *
     * @param response A response object that includes the results of the request to Amazon.
     */
    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        Log.d(TAG, "onProductDataResponse: RequestStatus (" + status + ")");

        // Only the listed statuses are handled; any other status falls through the switch and the
        // manager is not called.
        switch (status) {
            case SUCCESSFUL:
                Log.d(TAG, "onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");

                // Read here only for the count in the log; the same set is fetched again below
                // when disabling.
                final Set<String> unavailableSkus = response.getUnavailableSkus();
                Log.d(TAG, "onProductDataResponse: " + unavailableSkus.size() + " unavailable skus");

                // Add valid skus to the manager.
                iapManager.enablePurchaseForSkus(response.getProductData());

                // Remove unavailable skus from the manager.
                iapManager.disablePurchaseForSkus(response.getUnavailableSkus(), true);

                // The enable step runs before the disable step, so a SKU reported in both sets
                // ends up disabled.
                break;

            case FAILED:
            case NOT_SUPPORTED:
                final String msg = "onProductDataResponse: failed, should retry request";
                Log.d(TAG, msg);

                // We were unable to set up and validate the available SKUs so disable purchasing.
                iapManager.disableAllPurchases(msg);
                break;
        }
    }

    /**
     * This is the callback for {@link PurchasingService#purchase}. A successful purchase
     * passes its {@link Receipt} to the manager; ALREADY_PURCHASED, INVALID_SKU, FAILED
     * and NOT_SUPPORTED are reported to the manager as a failed purchase.
     *
     * @param response A response object that includes the results of the request to Amazon.
     */
    @Override
    public void onPurchaseResponse(final PurchaseResponse response) {
        // The request id is turned into a string here, so a response without one fails before any
        // status is handled.
        final String requestId = response.getRequestId().toString();
        final String userId = response.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();
        Log.d(TAG, "onPurchaseResponse: requestId (" + requestId
                + ") userId (" + userId
                + ") purchaseRequestStatus (" + status + ")");
        // Set again in every failure branch before it is used; the initial empty value is never
        // sent to the manager.
        String errMsg = "";
        switch (status) {
            case SUCCESSFUL:
                final Receipt purchaseReceipt = response.getReceipt();
                Log.d(TAG, "onPurchaseResponse: receipt json:" + purchaseReceipt.toJSON());

                // False marks a receipt from a live purchase; receipts from purchase updates pass
                // true.
                iapManager.handleReceipt(purchaseReceipt, false);
                break;

            case ALREADY_PURCHASED:
                errMsg = "onPurchaseResponse: already purchased, should never get here for a consumable.";
                Log.d(TAG, errMsg);
                iapManager.purchaseFailed(errMsg);
                break;
            case INVALID_SKU:
                errMsg = "onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.";
                Log.d(TAG, errMsg);
                iapManager.purchaseFailed(errMsg);
                break;
            case FAILED:
            case NOT_SUPPORTED:
                errMsg = "onPurchaseResponse: failed so remove purchase request from local storage";
                Log.d(TAG, errMsg);
                iapManager.purchaseFailed(errMsg);
                break;
        }
    }

    /**
     * This is the callback for {@link PurchasingService#getPurchaseUpdates}.
     * On success the user id is stored, every receipt is passed to the manager
     * and further updates are requested while hasMore is true. If the request
     * failed, all purchases are disabled.
     */
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        Log.d(TAG, "onPurchaseUpdatesResponse: requestId (" + response.getRequestId()
                + ") purchaseUpdatesResponseStatus ("
                + response.getRequestStatus()
                + ") userId ("
                + response.getUserData().getUserId() + ")");

        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        String errMsg = "";
        switch (status) {

            case SUCCESSFUL:

                // Update the manager with the user id.
                iapManager.setAmazonUserId(response.getUserData().getUserId(),
                        response.getUserData().getMarketplace());

                // Receipts are handled in the order the response lists them, before any further
                // page is requested.
                for (Receipt receipt : response.getReceipts()) {

                    iapManager.handleReceipt(receipt, true);
                }

                // Asks for the next page with false; each page comes back through this same
                // callback and is handled here again.
                if (response.hasMore()) {
                    PurchasingService.getPurchaseUpdates(false);
                }

                // Reported after every page, including pages that have more after them, so it may
                // be called more than once per refresh.
                iapManager.purchaseUpdatesSuccess();
                break;

            case FAILED:
            case NOT_SUPPORTED:
                // The message names onProductDataResponse even though this callback handles
                // purchase updates.
                errMsg = "onProductDataResponse: failed, should retry request";
                Log.d(TAG, errMsg);
                iapManager.disableAllPurchases(errMsg);
                break;
        }
    }

}
