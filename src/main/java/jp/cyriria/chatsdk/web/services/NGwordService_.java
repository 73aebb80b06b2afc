/*
 * Supplies one lazily created NGwordService bound to the application context, with its HTTP client
 * taken from HttpClient_.
 */
package jp.cyriria.chatsdk.web.services;

import android.content.Context;

import jp.cyriria.sdk.web.HttpClient_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NGwordService_
    extends NGwordService
{

    private Context context_;
    private static NGwordService_ instance_;

    private NGwordService_(Context context) {
        context_ = context;
    }

    public static NGwordService_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is set aside during construction and restored after init_.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new NGwordService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // init_ runs right after construction, so client is set before getInstance_ returns.
        client = HttpClient_.getInstance_(context_);
    }

}
