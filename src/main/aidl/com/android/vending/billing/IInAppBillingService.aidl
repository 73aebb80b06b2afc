package com.android.vending.billing;

import android.os.Bundle;

/**
 * The in-app billing version 3 service of the store (bound with the action
 * com.android.vending.billing.InAppBillingService.BIND in the package com.android.vending).
 * Results are a response code (0 is OK) or a Bundle holding RESPONSE_CODE and the data.
 */
interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type);

    /** skusBundle: ITEM_ID_LIST; returns DETAILS_LIST, one JSON string per known product. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);

    /** Returns BUY_INTENT, a PendingIntent of the store's purchase screen. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    /** Returns INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    int consumePurchase(int apiVersion, String packageName, String purchaseToken);
}
