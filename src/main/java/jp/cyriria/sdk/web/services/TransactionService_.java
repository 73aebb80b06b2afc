/*
 * Keeps one TransactionService_ per process, created on the first getInstance_ call from the
 * application context. Its init_ wires client to the HttpClient_ singleton, and the view-change
 * notifier is cleared during construction and restored afterwards.
 */
package jp.cyriria.sdk.web.services;

import android.content.Context;

import jp.cyriria.sdk.web.HttpClient_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TransactionService_
        extends TransactionService {

    private Context context_;

    private TransactionService_(Context context) {
        context_ = context;
    }

    public static TransactionService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new TransactionService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static TransactionService_ instance_;

    private void init_() {
        client = HttpClient_.getInstance_(context_);
    }
}
