/*
 * Provides one process-wide AppProfilesService built on the application context, with its platform
 * and web-layer service set from their own getInstance_ methods.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AppProfilesService_
    extends AppProfilesService
{

    private Context context_;
    private static AppProfilesService_ instance_;

    private AppProfilesService_(Context context) {
        context_ = context;
    }

    /**
     * Creates the instance on the first call only and clears the view-change notifier while doing
     * so; later calls return the same object.
     */
    public static AppProfilesService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AppProfilesService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        platform = jp.cyriria.sdk.services.Platform_.getInstance_(context_);
        appProfilesService = jp.cyriria.sdk.web.services.AppProfilesService_.getInstance_(context_);
    }

}
