/*
 * Lazily creates the single WebViewService_ from the application context. init_ copies that
 * context into the inherited context field, which open and openWithData use to start activities.
 * The view-change notifier is cleared during construction and restored afterwards.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WebViewService_
    extends WebViewService
{

    private static WebViewService_ instance_;
    private Context context_;

    private WebViewService_(Context context) {
        context_ = context;
    }

    public static WebViewService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new WebViewService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
    }

}
