/*
 * Holds the process-wide AgeVerificationService_ instance, creating it on first request and
 * injecting the shared HttpClient_.
 */
package jp.cyriria.sdk.web.services;

import android.content.Context;

import jp.cyriria.sdk.web.HttpClient_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AgeVerificationService_
    extends AgeVerificationService
{

    private Context context_;
    private static AgeVerificationService_ instance_;

    private AgeVerificationService_(Context context) {
        context_ = context;
    }

    /**
     * Builds the instance once, from the application context, so later callers get the same object
     * whatever context they pass. The previous view-change notifier is put back after init_ runs.
     */
    public static AgeVerificationService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AgeVerificationService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        client = HttpClient_.getInstance_(context_);
    }

}
