/*
 * Lazily builds one shared IndicatorJs bound to the application context and wires in its
 * IndicatorService.
 */
package jp.cyriria.sdk.js;

import android.content.Context;

import jp.cyriria.sdk.services.IndicatorService_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class IndicatorJs_
  extends IndicatorJs
{

  private Context context_;
  private static IndicatorJs_ instance_;

  private IndicatorJs_(Context context) {
    super(context);
    context_ = context;
  }

  public static IndicatorJs_ getInstance_(Context context) {
    // Only the first caller's context is used; later calls return the same instance.
    if (instance_ == null) {
      // Clears the static OnViewChangedNotifier while the bean is built and restores the previous
      // one afterwards.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new IndicatorJs_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  private void init_() {
    service = IndicatorService_.getInstance_(context_);
  }

}
