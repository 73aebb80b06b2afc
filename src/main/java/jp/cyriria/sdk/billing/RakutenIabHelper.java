package jp.cyriria.sdk.billing;

import android.content.Context;

/**
 * The same in-app billing helper, bound to Rakuten's store billing service.
 */
public class RakutenIabHelper extends IabHelper {

    public RakutenIabHelper(Context ctx, String base64PublicKey) {
        super(ctx, base64PublicKey);
        // Set after super(); startSetup reads them when binding, so they are in place before any
        // setup.
        mServiceAction = "jp.co.rakuten.appmarket.billing.InAppBillingService.BIND";
        mServicePackage = "jp.co.rakuten.appmarket";
    }
}
