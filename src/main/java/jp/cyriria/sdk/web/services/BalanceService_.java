/*
 * Supplies one process-wide BalanceService_, created lazily and wired to the shared HttpClient_
 * instance.
 */
package jp.cyriria.sdk.web.services;

import android.content.Context;

import jp.cyriria.sdk.web.HttpClient_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BalanceService_
    extends BalanceService
{

    private Context context_;
    private static BalanceService_ instance_;

    private BalanceService_(Context context) {
        context_ = context;
    }

    /**
     * The application context from the first call is the one kept, and every later call returns
     * that same object. The replaced notifier is restored once init_ has run.
     */
    public static BalanceService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new BalanceService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        client = HttpClient_.getInstance_(context_);
    }

}
