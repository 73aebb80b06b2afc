/*
 * Lazily builds one process-wide AuMarket instance on the application context and wires in its
 * collaborators. getInstance_ creates it on the first call and returns the same object after that,
 * with the view notifier set to null while it is built and then restored. init_ fills context,
 * productService, transactionService and platform from their own singletons.
 */
package jp.cyriria.sdk.services.purchase;

import android.content.Context;

import jp.cyriria.sdk.services.Platform_;
import jp.cyriria.sdk.web.services.ProductService_;
import jp.cyriria.sdk.web.services.TransactionService_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AuMarket_
  extends AuMarket
{

  private Context context_;
  private static AuMarket_ instance_;

  private AuMarket_(Context context) {
    context_ = context;
  }

  public static AuMarket_ getInstance_(Context context) {
    if (instance_ == null) {
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new AuMarket_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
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
