/*
 * Generated singleton holder for AWSHttpClient that builds one instance around the application
 * context on first use and returns it on every later call.
 */
package jp.cyriria.sdk.services.actionlog.web;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AWSHttpClient_
        extends AWSHttpClient {
    private Context context_;

    private static AWSHttpClient_ instance_;

    private AWSHttpClient_(Context context) {
        context_ = context;
    }

    public static AWSHttpClient_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AWSHttpClient_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // Copies the stored application context into the injected field that sendRequest later
        // needs to create the queue.
        context = context_;
    }
}
