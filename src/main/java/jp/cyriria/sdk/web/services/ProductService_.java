/*
 * Builds and holds one process-wide ProductService_ instance and gives it the shared HttpClient_
 * as its client.
 */
package jp.cyriria.sdk.web.services;

import android.content.Context;

import jp.cyriria.sdk.web.HttpClient_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProductService_
    extends ProductService
{


    private Context context_;

    private ProductService_(Context context) {
        context_ = context;
    }

    /**
     * Lazy creation: the first caller's Context decides the instance, and later Contexts are not
     * used.
     */
    public static ProductService_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared while the bean is built and put back afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Only the application context is stored, so an Activity passed in is not retained.
            instance_ = new ProductService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static ProductService_ instance_;

    private void init_() {
        // The client is taken from HttpClient_'s singleton accessor and shared with the other
        // services.
        client = HttpClient_.getInstance_(context_);
    }

}
