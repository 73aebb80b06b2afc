/*
 * Singleton holder for the SNS service. The first getInstance_ call builds the instance on the
 * application context, so no Activity is kept, and fills the web view, lower SNS service and
 * platform beans from their own singletons. Later calls return that same instance. The view-change
 * notifier is cleared during construction and restored afterwards.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SNSService_
  extends SNSService
{
  private Context context_;
  private static SNSService_ instance_;
  
  private SNSService_(Context context)
  {
    this.context_ = context;
  }
  
  public static SNSService_ getInstance_(Context context)
  {
    if (instance_ == null)
    {
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new SNSService_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }
  
  private void init_()
  {
    this.webViewService = WebViewService_.getInstance_(this.context_);
    this.snsService = jp.cyriria.sdk.web.services.SNSService_.getInstance_(this.context_);
    this.platform = Platform_.getInstance_(this.context_);
  }
}
