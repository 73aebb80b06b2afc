/*
 * Provides one process-wide AgreementService, created on the application context and wired with
 * its context and its web, platform and web view services through their own getInstance_ methods.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AgreementService_
    extends AgreementService
{

    private Context context_;
    private static AgreementService_ instance_;

    private AgreementService_(Context context) {
        context_ = context;
    }

    /**
     * Only the first call creates the instance; later calls return it whatever context they pass.
     */
    public static AgreementService_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared while the instance is built and put back
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AgreementService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
        agreementService = jp.cyriria.sdk.web.services.AgreementService_.getInstance_(context_);
        platform = jp.cyriria.sdk.services.Platform_.getInstance_(context_);
        webViewService = WebViewService_.getInstance_(context_);
    }

}
