/*
 * Creates the single IndicatorService instance on first request, holding the application context.
 * init_ copies that context into the inherited root context field. Calls after the first return
 * the same object, whatever context they pass.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class IndicatorService_
        extends IndicatorService
{

    private Context context_;
    private static IndicatorService_ instance_;

    private IndicatorService_(Context context) {
        context_ = context;
    }

    public static IndicatorService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new IndicatorService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
    }

}
