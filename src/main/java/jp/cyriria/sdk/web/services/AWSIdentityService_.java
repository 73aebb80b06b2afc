/*
 * Keeps one lazily created AWSIdentityService_ for the whole process and gives it the shared
 * HttpClient_ instance as its client.
 */
package jp.cyriria.sdk.web.services;

import android.content.Context;

import jp.cyriria.sdk.web.HttpClient_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AWSIdentityService_
    extends AWSIdentityService
{

    private Context context_;
    private static AWSIdentityService_ instance_;

    private AWSIdentityService_(Context context) {
        context_ = context;
    }

    /**
     * Only the first call builds the instance, and it keeps the application context rather than
     * the one passed in; later calls ignore their argument. The view-change notifier is cleared
     * during construction and restored afterwards.
     */
    public static AWSIdentityService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AWSIdentityService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        client = HttpClient_.getInstance_(context_);
    }

}
