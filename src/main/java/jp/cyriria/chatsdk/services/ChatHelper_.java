/*
 * Supplies the singleton ChatHelper: the first getInstance_ call builds it and wires its four
 * collaborators from their own singleton factories, and later calls return that same instance
 * whatever Context they pass.
 */
package jp.cyriria.chatsdk.services;

import android.annotation.SuppressLint;
import android.content.Context;

import jp.cyriria.chatsdk.chatlog.ChatLogService_;
import jp.cyriria.chatsdk.web.services.ChatFilterService_;
import jp.cyriria.chatsdk.web.services.NGwordService_;
import jp.cyriria.sdk.services.Platform_;

import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint({ "DefaultLocale", "NewApi" })
public final class ChatHelper_
    extends ChatHelper
{

    private Context context_;
    private static ChatHelper_ instance_;

    private ChatHelper_(Context context) {
        context_ = context;
    }

    public static ChatHelper_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is set aside while the bean is built and put back
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Keeping the application context instead of the caller's avoids tying the singleton
            // to a shorter-lived context such as an Activity.
            instance_ = new ChatHelper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        platform = Platform_.getInstance_(context_);
        filterService = ChatFilterService_.getInstance_(context_);
        ngwordService = NGwordService_.getInstance_(context_);
        logService = ChatLogService_.getInstance_(context_);
    }

}
