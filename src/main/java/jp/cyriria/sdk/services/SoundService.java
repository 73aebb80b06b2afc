/*
 * Plays game audio on three channels. Background music and voice each use a single MediaPlayer
 * created from a raw resource name, and short effects use a SoundPool preloaded in init. Each
 * channel has an on/off flag and a volume from 0 to 1. loadConfig reads these from the
 * MyPreferences shared preferences, defaulting to on and 1.0, and saveConfig writes them back.
 * init must run before playSe because it creates the pool and the name-to-sound map, and the
 * setters change only memory until saveConfig is called.
 */
package jp.cyriria.sdk.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.HashMap;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean(scope=EBean.Scope.Singleton)
public class SoundService
  extends Service
{
  /**
   * Preference keys shared by loadConfig and saveConfig. Renaming one makes previously stored
   * settings fall back to their defaults.
   */
  public static final String BGM_ENABLED = "bgmEnabled";
  public static final String VC_ENABLED = "vcEnabled";
  public static final String SE_ENABLED = "seEnabled";
  public static final String BGM_VOLUME = "bgmVolume";
  public static final String VC_VOLUME = "vcVolume";
  public static final String SE_VOLUME = "seVolume";
  @RootContext
  Context context;
  protected SoundPool soundPool;
  /**
   * Maps each asset name given to init to the sound ID returned by SoundPool.load.
   */
  protected HashMap<String, Integer> soundPoolMap;
  protected MediaPlayer bgmPlayer;
  protected MediaPlayer vcPlayer;
  /**
   * Name of the track held in bgmPlayer, or null when none is loaded. playBgm compares against it
   * to decide between switching tracks and resuming.
   */
  protected String bgmName;
  protected String vcName;
  protected boolean bgmEnabled;
  protected boolean vcEnabled;
  protected boolean seEnabled;
  protected float bgmVolume;
  protected float vcVolume;
  protected float seVolume;
  
  public void init(String[] assets)
  {
    // One stream per asset, so all effects can play at once; 0 is the unused quality.
    this.soundPool = new SoundPool(assets.length, AudioManager.STREAM_MUSIC, 0);
    this.soundPoolMap = new HashMap<String, Integer>();
    for (String asset : assets)
    {
      // getIdentifier returns 0 when this package has no raw resource with that name.
      int resId = this.context.getResources().getIdentifier(asset, "raw", this.context.getPackageName());
      
      this.soundPoolMap.put(asset, this.soundPool.load(this.context, resId, 1));
    }
    // Settings are read last, so the flags and volumes are set before any play call can use them.
    loadConfig();
  }
  
  /**
   * Example: playBgm("title") with nothing loaded creates and starts a player at bgmVolume. A
   * second playBgm("title") or playBgm(null) just calls start on that player. playBgm("battle")
   * stops and releases the title player first. An unknown name leaves no player and bgmName null,
   * and while bgmEnabled is false every call does nothing.
   */
  public void playBgm(String name)
  {
    if (this.bgmEnabled) {
      // Another name starts that track; null or the same name resumes the current player.
      if ((name != null) && !name.equals(this.bgmName))
      {
        if (this.bgmPlayer != null)
        {
          this.bgmPlayer.stop();
          this.bgmPlayer.release();
          this.bgmPlayer = null;
          this.bgmName = null;
        }
        int id = this.context.getResources().getIdentifier(name, "raw", this.context.getPackageName());
        if (id > 0)
        {
          this.bgmPlayer = MediaPlayer.create(this.context, id);
          this.bgmPlayer.setVolume(this.bgmVolume, this.bgmVolume);
          this.bgmPlayer.start();
          this.bgmName = name;
        }
      }
      else if (this.bgmPlayer != null)
      {
        this.bgmPlayer.start();
      }
    }
  }
  
  public void stopBgm()
  {
    if (this.bgmPlayer != null) {
      this.bgmPlayer.stop();
      // Preparing right after stopping keeps this player reusable, so a later playBgm(null) or
      // playBgm with the same name restarts it instead of creating a new one.
      prepare(this.bgmPlayer);
    }
  }
  
  /**
   * A stopped player starts again only once it is prepared.
   */
  private void prepare(MediaPlayer player)
  {
    try
    {
      player.prepare();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Same switch-or-resume rules as playBgm, applied to the voice player, vcName, vcVolume and
   * vcEnabled.
   */
  public void playVc(String name)
  {
    if (this.vcEnabled) {
      if ((name != null) && !name.equals(this.vcName))
      {
        if (this.vcPlayer != null)
        {
          this.vcPlayer.stop();
          this.vcPlayer.release();
          this.vcPlayer = null;
          this.vcName = null;
        }
        int id = this.context.getResources().getIdentifier(name, "raw", this.context.getPackageName());
        if (id > 0)
        {
          this.vcPlayer = MediaPlayer.create(this.context, id);
          this.vcPlayer.setVolume(this.vcVolume, this.vcVolume);
          this.vcPlayer.start();
          this.vcName = name;
        }
      }
      else if (this.vcPlayer != null)
      {
        this.vcPlayer.start();
      }
    }
  }
  
  public void stopVc()
  {
    if (this.vcPlayer != null) {
      this.vcPlayer.stop();
      prepare(this.vcPlayer);
    }
  }
  
  public void playSe(String name)
  {
    // Names not passed to init are ignored, and only positive sound IDs are played.
    if ((this.seEnabled) && (this.soundPoolMap.containsKey(name)))
    {
      int id = this.soundPoolMap.get(name);
      if ((id > 0) && 
        (this.seEnabled)) {
        // Priority 1, no loop, normal rate.
        this.soundPool.play(id, this.seVolume, this.seVolume, 1, 0, 1.0F);
      }
    }
  }
  
  public void loadConfig()
  {
    try
    {
      // Preferences are private to the app. A missing key yields the default given, so with
      // nothing stored every channel starts on at full volume.
      SharedPreferences settings = this.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
      
      this.bgmEnabled = settings.getBoolean(BGM_ENABLED, true);
      this.vcEnabled = settings.getBoolean(VC_ENABLED, true);
      this.seEnabled = settings.getBoolean(SE_ENABLED, true);
      
      this.bgmVolume = settings.getFloat(BGM_VOLUME, 1.0F);
      this.vcVolume = settings.getFloat(VC_VOLUME, 1.0F);
      this.seVolume = settings.getFloat(SE_VOLUME, 1.0F);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public void saveConfig()
  {
    try
    {
      SharedPreferences settings = this.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
      
      SharedPreferences.Editor editor = settings.edit();
      editor.putBoolean(BGM_ENABLED, this.bgmEnabled);
      editor.putBoolean(VC_ENABLED, this.vcEnabled);
      editor.putBoolean(SE_ENABLED, this.seEnabled);
      editor.putFloat(BGM_VOLUME, this.bgmVolume);
      editor.putFloat(VC_VOLUME, this.vcVolume);
      editor.putFloat(SE_VOLUME, this.seVolume);
      // commit writes the values synchronously before returning.
      editor.commit();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public boolean getBgmEnabled()
  {
    return this.bgmEnabled;
  }
  
  public boolean getVcEnabled()
  {
    return this.vcEnabled;
  }
  
  public boolean getSeEnabled()
  {
    return this.seEnabled;
  }
  
  /**
   * Turning music on resumes the current track through playBgm(null). Turning it off stops and
   * re-prepares the player, keeping the track name for the next resume. Nothing is saved here.
   */
  public void setBgmEnabled(boolean e)
  {
    this.bgmEnabled = e;
    if (this.bgmEnabled) {
      playBgm(null);
    } else {
      stopBgm();
    }
  }
  
  /**
   * Turning voice on starts nothing, and the next playVc call plays. Turning it off stops the
   * voice player.
   */
  public void setVcEnabled(boolean e)
  {
    this.vcEnabled = e;
    if (!this.vcEnabled) {
      stopVc();
    }
  }
  
  /**
   * Takes effect on the next playSe call, and effects already playing are not stopped.
   */
  public void setSeEnabled(boolean e)
  {
    this.seEnabled = e;
  }
  
  public float getBgmVolume()
  {
    return this.bgmVolume;
  }
  
  public float getVcVolume()
  {
    return this.vcVolume;
  }
  
  public float getSeVolume()
  {
    return this.seVolume;
  }
  
  /**
   * Clamps to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0. The value is then applied at once to
   * both channels of a loaded music player.
   */
  public void setBgmVolume(float vol)
  {
    if (vol < 0.0F) {
      vol = 0.0F;
    }
    if (vol > 1.0F) {
      vol = 1.0F;
    }
    this.bgmVolume = vol;
    if (this.bgmPlayer != null) {
      this.bgmPlayer.setVolume(vol, vol);
    }
  }
  
  public void setVcVolume(float vol)
  {
    if (vol < 0.0F) {
      vol = 0.0F;
    }
    if (vol > 1.0F) {
      vol = 1.0F;
    }
    this.vcVolume = vol;
    if (this.vcPlayer != null) {
      this.vcPlayer.setVolume(vol, vol);
    }
  }
  
  /**
   * Clamped the same way but only stored, and playSe uses it for the next effect.
   */
  public void setSeVolume(float vol)
  {
    if (vol < 0.0F) {
      vol = 0.0F;
    }
    if (vol > 1.0F) {
      vol = 1.0F;
    }
    this.seVolume = vol;
  }
}
