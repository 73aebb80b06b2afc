/*
 * Builds one lazily created UserService_ per process from the application context. While it is set
 * up, it wires the inherited userService field to the web layer's UserService_ singleton.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UserService_
    extends UserService
{

    private Context context_;
    private static UserService_ instance_;

    private UserService_(Context context) {
        context_ = context;
    }

    /**
     * The first call creates the instance, and every later call returns it whatever context is
     * passed.
     */
    public static UserService_ getInstance_(Context context) {
        if (instance_ == null) {
            // The shared view-change notifier is set to null while init_ runs, and the previous
            // one is put back afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new UserService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // This fills the userService field inherited from UserService, which is a separate
        // singleton in the web.services package.
        userService = jp.cyriria.sdk.web.services.UserService_.getInstance_(context_);
    }

}
