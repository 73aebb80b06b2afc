/*
 * Lazily builds one shared WalletService_ bound to the application context, then fills its
 * transactionService, balanceService and platform fields from those services' own shared
 * instances. The view-change notifier is set to null while the instance is built and is restored
 * afterwards, so construction runs with no notifier in place.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import jp.cyriria.sdk.web.services.BalanceService_;
import jp.cyriria.sdk.web.services.TransactionService_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WalletService_
    extends WalletService
{

    private static WalletService_ instance_;
    private Context context_;

    private WalletService_(Context context) {
        context_ = context;
    }

    public static WalletService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept rather than the caller's, so a passed-in Activity is
            // not held by the static instance.
            instance_ = new WalletService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        transactionService = TransactionService_.getInstance_(context_);
        balanceService = BalanceService_.getInstance_(context_);
        platform = Platform_.getInstance_(context_);
    }

}
