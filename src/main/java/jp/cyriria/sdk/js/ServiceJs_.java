/*
 * Lazily creates one shared ServiceJs bound to the application context; there is nothing to
 * inject, so init_ is empty.
 */
package jp.cyriria.sdk.js;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ServiceJs_
  extends ServiceJs
{

  private Context context_;
  private static ServiceJs_ instance_;

  private ServiceJs_(Context context) {
    super(context);
    context_ = context;
  }

  public static ServiceJs_ getInstance_(Context context) {
    if (instance_ == null) {
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      // The application context keeps the singleton from holding on to an Activity passed in as
      // context.
      instance_ = new ServiceJs_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  private void init_() {
  }

}
