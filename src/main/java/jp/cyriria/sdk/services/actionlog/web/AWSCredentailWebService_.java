/*
 * Generated singleton holder for AWSCredentailWebService. The first getInstance_ call builds the
 * instance around the application context and wires its HTTP client, and later calls return that
 * same object whatever context they pass.
 */
package jp.cyriria.sdk.services.actionlog.web;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AWSCredentailWebService_
        extends AWSCredentailWebService {

    private Context context_;

    private static AWSCredentailWebService_ instance_;

    private AWSCredentailWebService_(Context context) {
        context_ = context;
    }

    public static AWSCredentailWebService_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared while the bean is built and restored afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AWSCredentailWebService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        awsHttpClient = AWSHttpClient_.getInstance_(context_);
    }

}
