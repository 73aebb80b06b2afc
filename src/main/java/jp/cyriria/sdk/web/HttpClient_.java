/*
 * Singleton subclass of HttpClient: getInstance_ lazily creates the one instance from the
 * application context, and init_ copies that context into the inherited field that getRequest
 * hands to handlers. Later calls return the same instance whatever context they pass.
 */
package jp.cyriria.sdk.web;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HttpClient_
        extends HttpClient {

    private Context context_;

    private static HttpClient_ instance_;

    private HttpClient_(Context context) {
        context_ = context;
    }

    public static HttpClient_ getInstance_(Context context) {

        if (instance_ == null) {

            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new HttpClient_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
    }

}
