/*
 * Builds and holds one process-wide TermsService_ instance and gives it the shared HttpClient_ as
 * its client.
 */
package jp.cyriria.sdk.web.services;

import android.content.Context;

import jp.cyriria.sdk.web.HttpClient_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TermsService_
    extends TermsService
{


    private Context context_;

    private TermsService_(Context context) {
        context_ = context;
    }

    /**
     * Only the first call constructs the instance, so later Contexts are ignored.
     */
    public static TermsService_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared while the bean is built and restored after
            // init_.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept, so no Activity is retained by the singleton.
            instance_ = new TermsService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static TermsService_ instance_;

    private void init_() {
        // The client comes from HttpClient_'s singleton, so all services share it.
        client = HttpClient_.getInstance_(context_);
    }

}
