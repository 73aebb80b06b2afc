/*
 * Lazily creates the single ADMService_ instance bound to the application context and copies that
 * context into the inherited context field before returning it.
 */
package jp.cyriria.sdk.services.push;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ADMService_
    extends ADMService {

    private Context context_;
    private static ADMService_ instance_;

    private ADMService_(Context context) {
        context_ = context;
    }

    public static ADMService_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is set aside while the bean is built and put back
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Holding the application context keeps the singleton from retaining an Activity.
            instance_ = new ADMService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
    }

}
