/*
 * Lazily creates the one InheritCodeService instance from the application context and fills its
 * platform and inheritCodesService fields from their own singletons. The notifier is swapped out
 * only while the instance is constructed and initialised, then the previous one is restored. Later
 * calls return the cached instance.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import jp.cyriria.sdk.web.services.InheritCodesService_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class InheritCodeService_
        extends InheritCodeService
{

    private Context context_;
    private static InheritCodeService_ instance_;

    private InheritCodeService_(Context context) {
        context_ = context;
    }

    public static InheritCodeService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new InheritCodeService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        platform = Platform_.getInstance_(context_);
        inheritCodesService = InheritCodesService_.getInstance_(context_);
    }

}
