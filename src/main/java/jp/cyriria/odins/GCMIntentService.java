/*
 * Saves each push payload before the inherited service builds the notification. Both
 * generateNotification overloads do this first, storing the payload JSON as text under "PushInfo"
 * in the app's private preferences, named after the package. No big-picture image is ever
 * supplied.
 */
package jp.cyriria.odins;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import jp.cyriria.sdk.unity.services.CyririaUnityGCMIntentService;

import org.json.JSONObject;

/**
 * GCMからのプッシュ通知を拾う
 */
public class GCMIntentService extends CyririaUnityGCMIntentService {

	@Override
	protected Bitmap getBigpictureImage(JSONObject payload) {
		return null;
	}
	
    @Override
    public void generateNotification(Context context, String message, JSONObject payload) {
        // A null payload skips saving but is still passed on to the superclass.
        setPlayerPrefs(payload);
        super.generateNotification(context, message, payload);   	
    }
    
    @Override
    public void generateNotification(Context context, String message, JSONObject payload, String sound) {
        setPlayerPrefs(payload);
        super.generateNotification(context, message, payload, sound);
    }
    
    /**
     * プッシュ通知のペイロードをSharedPreferencesに保持する。
     */
	private void setPlayerPrefs(JSONObject payload) {
		Log.i("GCMIntent", "setPlayerPrefs");
		if (payload != null) {
			Log.i("GCMIntent", "payload=" + payload.toString());
			Context context = getApplicationContext();
	        // The preference file is named after the package, so other readers must open it by
	        // that same name.
	        SharedPreferences prefs = context.getSharedPreferences(
	                context.getPackageName(), Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = prefs.edit();
	        // Each push overwrites the previous value, so only the latest payload is kept.
	        editor.putString("PushInfo", payload.toString());
	        editor.commit();
		}
	}
}
