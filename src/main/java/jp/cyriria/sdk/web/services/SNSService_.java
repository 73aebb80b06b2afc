/*
 * Builds and holds one process-wide SNSService_ instance and gives it the shared HttpClient_ as
 * its client.
 */
package jp.cyriria.sdk.web.services;

import android.content.Context;

import jp.cyriria.sdk.web.HttpClient_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SNSService_
    extends SNSService
{


    private Context context_;

    private SNSService_(Context context) {
        context_ = context;
    }

    /**
     * Created lazily on the first call, and only the first caller's Context is used.
     */
    public static SNSService_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared during construction and the previous one is
            // restored afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is stored, so an Activity passed in is not retained.
            instance_ = new SNSService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static SNSService_ instance_;

    private void init_() {
        // The client is HttpClient_'s singleton, shared with the other services.
        client = HttpClient_.getInstance_(context_);
    }

}
