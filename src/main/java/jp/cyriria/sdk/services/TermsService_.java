/*
 * Singleton holder for the terms service. The first getInstance_ call builds it on the application
 * context and fills the lower terms service, platform and web view beans from their own
 * singletons. Later calls return that instance, and the view-change notifier is restored after
 * construction.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TermsService_
  extends TermsService
{
  private Context context_;
  private static TermsService_ instance_;
  
  private TermsService_(Context context)
  {
    this.context_ = context;
  }
  
  public static TermsService_ getInstance_(Context context)
  {
    if (instance_ == null)
    {
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new TermsService_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }
  
  private void init_()
  {
    this.termService = jp.cyriria.sdk.web.services.TermsService_.getInstance_(this.context_);
    this.platform = Platform_.getInstance_(this.context_);
    this.webViewService = WebViewService_.getInstance_(this.context_);
  }
}
