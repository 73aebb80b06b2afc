/*
 * Lazily creates one shared SoundJs on the application context and injects a SoundService.
 */
package jp.cyriria.sdk.js;

import android.content.Context;

import jp.cyriria.sdk.services.SoundService_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SoundJs_
  extends SoundJs
{

  private Context context_;
  private static SoundJs_ instance_;

  private SoundJs_(Context context) {
    super(context);
    context_ = context;
  }

  public static SoundJs_ getInstance_(Context context) {
    if (instance_ == null) {
      // Swaps out the current OnViewChangedNotifier during construction and puts the previous one
      // back afterwards.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new SoundJs_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  private void init_() {
    // Uses the same application context that the bean was built with.
    service = SoundService_.getInstance_(context_);
  }

}
