/*
 * Lazily creates one AgreementService_ per process and points its client at the shared HttpClient_
 * instance.
 */
package jp.cyriria.sdk.web.services;

import android.content.Context;

import jp.cyriria.sdk.web.HttpClient_;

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
     * The first caller's application context is the one kept, and every later call returns that
     * same instance. The notifier swap around construction leaves the caller's notifier as it was.
     */
    public static AgreementService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AgreementService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        client = HttpClient_.getInstance_(context_);
    }

}
