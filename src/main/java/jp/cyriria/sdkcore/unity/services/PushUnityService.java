/*
 * Lets Unity schedule and cancel local notifications through one shared push service. Either
 * method creates that service with the application context on first use, so they can be called in
 * any order. The actual work is posted to the UI thread.
 */
package jp.cyriria.sdkcore.unity.services;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.cyriria.sdkcore.services.PushService;
import jp.cyriria.sdkcore.services.interfaces.IPushService;

/**
 * static methods call for Unity
 *
 *
 */
public class PushUnityService {
    private static final String TAG = "PushUnityService";

    /**
     * local variables
     */
    private static IPushService service;

    /**
     * schedule local notification
     *
     * @param message = title of message
     * @param interval = offset time,exec time = now+offset
     * @param sound = sound filename without "."(extension)
     * @param tag = tag的な識別名
     */
    public static void scheduleLocalNotification(String message, int interval, String sound, int tag){
        // Created lazily with the application context rather than the activity, and kept for all
        // later calls.
        if(service == null){
            service = new PushService();
            service.setContext(UnityPlayer.currentActivity.getApplicationContext());
        }
        final String fmessage = message;
        final int finterval = interval;
        final String fsound = sound;
        final int ftag = tag;

        Log.i(TAG, "notify local");

        // interval is an offset from now, and tag identifies this notification.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                service.scheduleLocalNotification(fmessage, finterval, fsound, ftag);
            }
        });
    }

    /**
     * Cancels the notification with the given tag, using the same lazy setup as
     * scheduleLocalNotification.
     */
    public static void cancelLocalNotification(int tag){
        if(service == null){
            service = new PushService();
            service.setContext(UnityPlayer.currentActivity.getApplicationContext());
        }
       final int ftag = tag;

        Log.i(TAG, "cancel");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                service.cancelLocalNotification(ftag);
            }
        });
    }

}
