/*
 * Holds the single shared GooglePlay instance, built on the first getInstance_ call with the
 * application context and given its platform and web services before it is returned.
 */
package jp.cyriria.sdk.services.purchase;

import android.content.Context;

import jp.cyriria.sdk.services.Platform_;
import jp.cyriria.sdk.web.services.ProductService_;
import jp.cyriria.sdk.web.services.TransactionService_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GooglePlay_ extends GooglePlay
{
  private Context context_;
  private static GooglePlay_ instance_;

  private GooglePlay_(Context context) {
    context_ = context;
  }

  /**
   * Only the first call's context is used; later calls return the same instance whatever context
   * they pass.
   */
  public static GooglePlay_ getInstance_(Context context) {
    if (instance_ == null) {
      // The view-change notifier is set to null while the instance is built and restored
      // afterwards.
      OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new GooglePlay_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }
    return instance_;
  }

  private void init_() {
    context = context_;
    productService = ProductService_.getInstance_(context_);
    transactionService = TransactionService_.getInstance_(context_);
    platform = Platform_.getInstance_(context_);
  }

}
