/*
 * Holds a single UserFriendService_ for the process: getInstance_ builds it once from the
 * application context, then init_ sets client to HttpClient_'s shared instance. The
 * OnViewChangedNotifier is swapped to null around construction and put back.
 */
package jp.cyriria.sdk.web.services;

import android.content.Context;

import jp.cyriria.sdk.web.HttpClient_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UserFriendService_
        extends UserFriendService {

    private Context context_;

    private UserFriendService_(Context context) {
        context_ = context;
    }

    public static UserFriendService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new UserFriendService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static UserFriendService_ instance_;

    private void init_() {
        client = HttpClient_.getInstance_(context_);
    }
}
