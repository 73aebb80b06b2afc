/*
 * Generated singleton holder for AWSKinesisWebService. The first getInstance_ call keeps the
 * application context and injects the shared AWSHttpClient_ instance, and later calls return the
 * same object.
 */
package jp.cyriria.sdk.services.actionlog.web;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AWSKinesisWebService_
    extends AWSKinesisWebService {
    private Context context_;

    private static AWSKinesisWebService_ instance_;

    private AWSKinesisWebService_(Context context) {
        context_ = context;
    }

    public static AWSKinesisWebService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AWSKinesisWebService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // This is the same AWSHttpClient_ singleton the credential service gets, so both share one
        // Volley queue.
        awsHttpClient = AWSHttpClient_.getInstance_(context_);
    }
}
