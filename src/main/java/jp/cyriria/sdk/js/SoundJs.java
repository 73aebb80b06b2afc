/*
 * Bridges page JavaScript to SoundService. Play and stop calls for bgm, vc and se are forwarded by
 * name. getConfig sends the enabled flags and volumes to a named page function. setConfig applies
 * a JSON string with the same six keys, then saves and reloads the service's configuration.
 */
package jp.cyriria.sdk.js;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import jp.cyriria.sdk.services.SoundService;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.json.JSONException;
import org.json.JSONObject;

@EBean(scope = EBean.Scope.Singleton)
public class SoundJs extends ServiceJs {

	@Bean
	SoundService service;

	public SoundJs(Context context) {
		super(context);
	}

	@JavascriptInterface
	public void playBgm(String name) {
		Log.d("SoundJs", "playBgm: " + name);
		this.service.playBgm(name);
	}

	@JavascriptInterface
	public void stopBgm() {
		Log.d("SoundJs", "stopBgm");
		this.service.stopBgm();
	}

	@JavascriptInterface
	public void playVc(String name) {
		Log.d("SoundJs", "playVc: " + name);
		this.service.playVc(name);
	}

	@JavascriptInterface
	public void stopVc() {
		Log.d("SoundJs", "stopVc");
		this.service.stopVc();
	}

	@JavascriptInterface
	public void playSe(String name) {
		Log.d("SoundJs", "playSe: " + name);
		this.service.playSe(name);
	}

	@JavascriptInterface
	public void getConfig(String successCallbackName) {
		Log.d("SoundJs", "getConfig: " + successCallbackName);
		// An example reply is
		// {"bgmEnabled":true,"vcEnabled":true,"seEnabled":false,"bgmVolume":0.5,...}. A
		// JSONException stops at the failing key, and the partial object is still sent.
		JSONObject obj = new JSONObject();
		try {
			obj.put("bgmEnabled", this.service.getBgmEnabled());
			obj.put("vcEnabled", this.service.getVcEnabled());
			obj.put("seEnabled", this.service.getSeEnabled());
			obj.put("bgmVolume", this.service.getBgmVolume());
			obj.put("vcVolume", this.service.getVcVolume());
			obj.put("seVolume", this.service.getSeVolume());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		callback(successCallbackName, obj);
	}

	@JavascriptInterface
	public void setConfig(String configStr) {
		Log.d("SoundJs", "setConfig: " + configStr);
		try {
			// All six keys are expected. A missing or mistyped key throws at that setter, so
			// earlier settings stay applied and later ones are unchanged. Volumes arrive as
			// doubles and are narrowed to float.
			JSONObject config = new JSONObject(configStr);
			this.service.setBgmEnabled(config.getBoolean("bgmEnabled"));
			this.service.setVcEnabled(config.getBoolean("vcEnabled"));
			this.service.setSeEnabled(config.getBoolean("seEnabled"));
			this.service.setBgmVolume((float) config.getDouble("bgmVolume"));
			this.service.setVcVolume((float) config.getDouble("vcVolume"));
			this.service.setSeVolume((float) config.getDouble("seVolume"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Runs even after a parse error, saving whatever was applied.
		this.service.saveConfig();
		this.service.loadConfig();
	}
}
