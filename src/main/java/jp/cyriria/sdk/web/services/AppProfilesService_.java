/*
 * Keeps a single AppProfilesService_ per process, created on demand, with its client taken from
 * HttpClient_.getInstance_.
 */
package jp.cyriria.sdk.web.services;

import android.content.Context;

import jp.cyriria.sdk.web.HttpClient_;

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
     * Construction happens only while instance_ is null, using the application context. Afterwards
     * the argument is ignored, and the notifier that was replaced is restored.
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
        client = HttpClient_.getInstance_(context_);
    }

}
