/*
 * Creates FriendService lazily as a single shared instance and fills its two service fields from
 * their own singletons. The first call keeps the application context rather than the caller's;
 * later calls return the cached instance and ignore their context.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import jp.cyriria.sdk.web.services.UserFriendService_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FriendService_
    extends FriendService
{

    private Context context_;
    private static FriendService_ instance_;

    private FriendService_(Context context) {
        context_ = context;
    }

    public static FriendService_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared while the bean is built and restored afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new FriendService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        userfriendService = UserFriendService_.getInstance_(context_);
        platform = Platform_.getInstance_(context_);
    }

}
