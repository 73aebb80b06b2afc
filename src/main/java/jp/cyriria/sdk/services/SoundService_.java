/*
 * Singleton holder for the sound service. The first getInstance_ call creates the one instance on
 * the application context and copies that context into the root context field. Later calls return
 * the same object whatever context they pass.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SoundService_
  extends SoundService
{
  private Context context_;
  private static SoundService_ instance_;
  
  private SoundService_(Context context)
  {
    this.context_ = context;
  }
  
  public static SoundService_ getInstance_(Context context)
  {
    if (instance_ == null)
    {
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new SoundService_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }
  
  private void init_()
  {
    this.context = this.context_;
  }
}
