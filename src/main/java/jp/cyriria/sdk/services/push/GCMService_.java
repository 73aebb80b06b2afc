/*
 * Lazily creates the single GCMService_ instance on the application context and fills its
 * inherited fields before returning it: the context, and the platform bean taken from Platform_'s
 * own singleton.
 */
package jp.cyriria.sdk.services.push;

import android.content.Context;

import jp.cyriria.sdk.services.Platform_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GCMService_
    extends GCMService {

    private Context context_;
    private static GCMService_ instance_;

    private GCMService_(Context context) {
        context_ = context;
    }

    public static GCMService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new GCMService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
        // register reads the GCM sender id and key through this platform, so a GCMService built
        // without this injection has a null platform.
        platform = Platform_.getInstance_(context_);
    }

}
