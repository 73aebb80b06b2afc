/*
 * Forwards Unity calls for action logging to the ActionLogService_ instance that getInstance_
 * returns for the current Unity activity. Each method looks that instance up again on every call
 * and then calls it directly, not through callInThread. No result is sent back to Unity.
 */
package jp.cyriria.sdk.unity.services;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import jp.cyriria.sdk.services.ActionLogService_;

public class ActionLogService extends Service {
	
	public static void startSession(){
		Activity activity = UnityPlayer.currentActivity;
		ActionLogService_ service = ActionLogService_.getInstance_(activity);
		service.startSession();
	} 
	
	public static void endSession(){
		Activity activity = UnityPlayer.currentActivity;
		ActionLogService_ service = ActionLogService_.getInstance_(activity);
		service.endSession();
	}
	
	public static void setUserId(String uid){
		Activity activity = UnityPlayer.currentActivity;
		ActionLogService_ service = ActionLogService_.getInstance_(activity);
		service.setUserId(uid);
	}
	
	public static void logBoot(){
		Activity activity = UnityPlayer.currentActivity;
		ActionLogService_ service = ActionLogService_.getInstance_(activity);
		service.logBoot();
	}

	public static void logTap(String src, String dst){
		Activity activity = UnityPlayer.currentActivity;
		ActionLogService_ service = ActionLogService_.getInstance_(activity);
		service.logTap(src, dst);
	}

	/**
	 * The event name is written to the Android log at info level under the tag "ActionLogService"
	 * before it is forwarded; params is passed through unchanged.
	 */
	public static void logEvent(String name, HashMap<String, String> params){
		Log.i("ActionLogService", name);
		Activity activity = UnityPlayer.currentActivity;
		ActionLogService_ service = ActionLogService_.getInstance_(activity);
		service.logEvent(name, params);
	}

}
