/*
 * Builds and holds one process-wide InheritCodesService_ instance and gives it the shared
 * HttpClient_ as its client.
 */
package jp.cyriria.sdk.web.services;

import android.content.Context;

import jp.cyriria.sdk.web.HttpClient_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class InheritCodesService_
    extends InheritCodesService
{


    private Context context_;

    private InheritCodesService_(Context context) {
        context_ = context;
    }

    /**
     * Only the first call creates the instance, so the Context passed on later calls is ignored.
     */
    public static InheritCodesService_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is swapped for null during construction and
            // restored afterwards, leaving the caller's notifier as it was.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Only the application context is kept, so the singleton does not hold on to an
            // Activity or other short-lived context.
            instance_ = new InheritCodesService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static InheritCodesService_ instance_;

    private void init_() {
        // The client comes from HttpClient_'s own singleton accessor, so every service shares that
        // HTTP client.
        client = HttpClient_.getInstance_(context_);
    }

}
