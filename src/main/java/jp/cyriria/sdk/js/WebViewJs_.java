/*
 * Lazily creates one shared WebViewJs bound to the application context and injects WebViewService.
 */
package jp.cyriria.sdk.js;

import android.content.Context;

import jp.cyriria.sdk.services.WebViewService_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WebViewJs_
  extends WebViewJs
{

  private Context context_;
  private static WebViewJs_ instance_;

  private WebViewJs_(Context context) {
    super(context);
    context_ = context;
  }

  public static WebViewJs_ getInstance_(Context context) {
    if (instance_ == null) {
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      // The first call fixes the context; later calls ignore their argument and return the same
      // object.
      instance_ = new WebViewJs_(context.getApplicationContext());
      instance_.init_();
      // Restores the notifier that was current before construction.
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  private void init_() {
    service = WebViewService_.getInstance_(context_);
  }

}
