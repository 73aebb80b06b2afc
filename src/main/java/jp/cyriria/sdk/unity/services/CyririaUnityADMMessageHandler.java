/*
 * Handles Amazon Device Messaging callbacks for a Unity app. On registration the new id is
 * uploaded to the push token service with the platform guid and credential, and the result goes to
 * the Unity PushHandler object as DidRegister or as a failure. For an incoming notification, the
 * handler checks whether this app's process is in the foreground. If it is, message and payload
 * are forwarded to Unity on a short-lived thread; if not, the base handler shows the notification.
 * The nested Receiver ties the manifest receiver to this handler.
 */
package jp.cyriria.sdk.unity.services;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageReceiver;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import jp.cyriria.sdk.models.PushToken;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.services.CyririaADMMessageHandler;
import jp.cyriria.sdk.services.Platform_;
import jp.cyriria.sdk.services.interfaces.IPlatform;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;
import jp.cyriria.sdk.web.services.PushTokensService;
import jp.cyriria.sdk.web.services.PushTokensService_;

import org.json.JSONException;
import org.json.JSONObject;

public class CyririaUnityADMMessageHandler extends CyririaADMMessageHandler  {
    private static final String TAG = "CyririaGCMIntentService";
    /**
     * Unity GameObject that receives push callbacks; the GCM service and PushService use the same
     * name, so Unity listens in one place for both transports.
     */
    private static final String PUSH_HANDLER   = "PushHandler";

    @Override
    protected void onRegistered(final String newRegistrationId) {
        // Uploads the new id with the device guid and credential. PushService.register ends up
        // here when ADM had no cached id, so this is where a first registration reaches the
        // server.
        Service.callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Log.i(TAG, "Device registered: regId = " + newRegistrationId);
                Activity activity = UnityPlayer.currentActivity;
                PushTokensService pushTokensService = PushTokensService_.getInstance_(activity);
                IPlatform platform = Platform_.getInstance_(activity);

                pushTokensService.create(platform.getGuid(), platform.getCredential(), newRegistrationId,
                        new ModelHttpResponseHandler<PushToken>() {
                            @Override
                            public void onSuccess(PushToken model) {
                                Log.i(TAG, "ADM init is successful");
                                Service.didSuccess(PUSH_HANDLER, "DidRegister", model);
                            }

                            @Override
                            public void onFailure(SYError error) {
                                Log.i(TAG, "ADM init is failure");
                                Service.didFail(PUSH_HANDLER, error);
                            }
                        });
            }
        });
    }
    @Override
    protected void onRegistrationError(final String errorId) {
        Service.callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Log.i(TAG, "Received error: " + errorId);
                // A registration failure is reported to Unity as a push receive error that carries
                // the ADM error id.
                Service.didFail(PUSH_HANDLER, PUSH_HANDLER,
                        ApplicationError.pushOnReceiveError("an error is received. errorId is" + errorId));
            }
        });
    }

    @Override
    public void generateNotification(String message, JSONObject payload, String sound) {
        ActivityManager am = (ActivityManager)this.getSystemService(Activity.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo info : processInfoList) {
            if (info.processName.equals(getPackageName())) {
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    callPushHandler(message, payload.toString(), "DidReceiveRemoteNotification");
                } else {
                    super.generateNotification(message, payload, sound);
                }
            }
        }
    }

    @Override
    public void generateNotification(String message, JSONObject payload) {
        ActivityManager am = (ActivityManager)this.getSystemService(Activity.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo info : processInfoList) {
            if (info.processName.equals(getPackageName())) {
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    callPushHandler(message, payload.toString(), "DidReceiveRemoteNotification");
                } else {
                    super.generateNotification(message, payload);
                }
            }
        }
    }

    /**
     * Builds {"message":…, "payload":{…}} and sends it to the Unity PushHandler object on a new
     * thread, so the caller does not wait. If payload is not valid JSON, the JSONException leaves
     * only "message" in the object, and that object is still sent.
     */
    public static void callPushHandler(final String message, final String payload, final String method) {
        Thread thread = new Thread(new Runnable() {

            public void run() {
                // Nothing is posted to this Looper: it ends once the message is sent.
                Looper.prepare();
                JSONObject json = new JSONObject();
                try {
                    json.put("message", message);
                    json.put("payload", new JSONObject(payload));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // UnitySendMessage is a native call. When Unity's library is not linked, the
                    // UnsatisfiedLinkError is printed and the notification is dropped.
                    UnityPlayer.UnitySendMessage(PUSH_HANDLER, method, json.toString());
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                }
                Looper.myLooper().quit();
                Looper.loop();
            }
        });
        thread.start();
    }

    /**
     * Manifest-declared receiver that routes ADM intents to CyririaUnityADMMessageHandler.
     */
    public static class Receiver extends ADMMessageReceiver {
        public Receiver() {
            super(CyririaUnityADMMessageHandler.class);
        }
    }
}
