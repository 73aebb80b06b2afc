/*
 * Supplies one lazily created ChatFilterService bound to the application context, with its HTTP
 * client taken from HttpClient_ in init_.
 */
package jp.cyriria.chatsdk.web.services;

import android.content.Context;

import jp.cyriria.sdk.web.HttpClient_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ChatFilterService_
    extends ChatFilterService
{

    private Context context_;
    private static ChatFilterService_ instance_;

    private ChatFilterService_(Context context) {
        context_ = context;
    }

    public static ChatFilterService_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is swapped out while the instance is built and
            // restored afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Using the application context keeps the stored instance from holding the caller's
            // activity.
            instance_ = new ChatFilterService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        client = HttpClient_.getInstance_(context_);
    }

}
