/*
 * Builds one process-wide instance lazily. The first getInstance_ call creates it with the
 * application context and runs init_, which sets the context and the transaction, platform and
 * product service beans. Later calls return the same object and ignore their context.
 */
package jp.cyriria.sdk.services.purchase;

import android.content.Context;

import jp.cyriria.sdk.services.Platform_;
import jp.cyriria.sdk.web.services.ProductService_;
import jp.cyriria.sdk.web.services.TransactionService_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class Rakuten_ extends Rakuten {

    private Context context_;

    private static Rakuten_ instance_;

    private Rakuten_(Context context) {
        context_ = context;
    }

    public static Rakuten_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared while the instance is built and restored
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new Rakuten_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
        transactionService = TransactionService_.getInstance_(context_);
        platform = Platform_.getInstance_(context_);
        productService = ProductService_.getInstance_(context_);
    }

}
