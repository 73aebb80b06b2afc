/*
 * Builds and holds one process-wide PushTokensService_ instance and gives it the shared
 * HttpClient_ as its client.
 */
package jp.cyriria.sdk.web.services;

import android.content.Context;

import jp.cyriria.sdk.web.HttpClient_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PushTokensService_
    extends PushTokensService
{


    private Context context_;

    private PushTokensService_(Context context) {
        context_ = context;
    }

    /**
     * The instance is created on first use only, so the Context passed on later calls has no
     * effect.
     */
    public static PushTokensService_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is set to null during construction and the previous one is
            // restored after init_.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept rather than the given one, so no Activity is
            // retained by the singleton.
            instance_ = new PushTokensService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static PushTokensService_ instance_;

    private void init_() {
        // Uses HttpClient_'s own singleton, so the HTTP client is shared across services.
        client = HttpClient_.getInstance_(context_);
    }

}
