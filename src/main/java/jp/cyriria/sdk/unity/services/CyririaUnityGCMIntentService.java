/*
 * Handles GCM callbacks for a Unity app in the same way the ADM handler does. Errors are reported
 * to the Unity PushHandler object as push receive errors. A new registration id is uploaded with
 * the platform guid and credential, and the result goes to Unity as DidRegister. An incoming
 * notification either goes straight to Unity when the app's process is in the foreground or is
 * left to the base service to display. The class is abstract, so a concrete subclass must be
 * declared for the service to run.
 */
package jp.cyriria.sdk.unity.services;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import jp.cyriria.sdk.models.PushToken;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.services.CyririaGCMIntentService;
import jp.cyriria.sdk.services.Platform_;
import jp.cyriria.sdk.services.interfaces.IPlatform;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;
import jp.cyriria.sdk.web.services.PushTokensService;
import jp.cyriria.sdk.web.services.PushTokensService_;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CyririaUnityGCMIntentService extends CyririaGCMIntentService {
    private static final String TAG = "CyririaGCMIntentService";
    /**
     * Same Unity object name as the ADM handler, so DidRegister and received pushes arrive at one
     * place whatever the transport.
     */
    private static final String PUSH_HANDLER   = "PushHandler";

    @Override
    protected void onError(Context context, final String errorId) {
        Service.callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Log.i(TAG, "Received error: " + errorId);
                Service.didFail(PUSH_HANDLER,
                        ApplicationError.pushOnReceiveError("an error is received. errorId is" + errorId));
            }
        });
    }

    @Override
    protected boolean onRecoverableError(Context context, final String errorId) {
        Service.callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Log.i(TAG, "Received error: " + errorId);
                Service.didFail(PUSH_HANDLER,
                        ApplicationError.pushOnReceiveError("an recoverableError error is received. errorId is" + errorId));
            }
        });
        return super.onRecoverableError(context, errorId);
    }

    @Override
    protected void onRegistered(final Context context, final String regId) {
        Service.callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Log.i(TAG, "Device registered: regId = " + regId);
                PushTokensService pushTokensService = PushTokensService_.getInstance_(context);
                IPlatform platform = Platform_.getInstance_(context);

                pushTokensService.create(platform.getGuid(), platform.getCredential(), regId,
                        new ModelHttpResponseHandler<PushToken>() {
                            @Override
                            public void onSuccess(PushToken model) {
                                Log.i(TAG, "GCM init is successful");
                                Service.didSuccess(PUSH_HANDLER, "DidRegister", model);
                            }

                            @Override
                            public void onFailure(SYError error) {
                                Log.i(TAG, "GCM init is failure");
                                Service.didFail(PUSH_HANDLER, error);
                            }
                        });
            }
        });
    }

    @Override
    public void generateNotification(Context context , String message, JSONObject payload, String sound) {
        ActivityManager am = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo info : processInfoList) {
            if (info.processName.equals(getPackageName())) {
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    callPushHandler(message, payload.toString(), "DidReceiveRemoteNotification");
                } else {
                    super.generateNotification(context, message, payload, sound);
                }
            }
        }
    }

    @Override
    public void generateNotification(Context context , String message, JSONObject payload) {
        ActivityManager am = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo info : processInfoList) {
            if (info.processName.equals(getPackageName())) {
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    callPushHandler(message, payload.toString(), "DidReceiveRemoteNotification");
                } else {
                    super.generateNotification(context, message, payload);
                }
            }
        }
    }

    /**
     * Public and static so other code can forward a message to Unity; it differs from the ADM copy
     * only in logging the raw payload first. A payload that is not valid JSON still produces a
     * send, with an object holding just "message".
     */
    public static void callPushHandler(final String message, final String payload, final String method) {
        Thread thread = new Thread(new Runnable() {

            public void run() {
                // Nothing is posted to this Looper: it ends once the message is sent.
                Looper.prepare();
                JSONObject json = new JSONObject();
                Log.w(TAG, payload);
                try {
                    json.put("message", message);
                    json.put("payload", new JSONObject(payload));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // The native send fails with UnsatisfiedLinkError when Unity's library is
                    // absent; the error is printed and the message is lost.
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
}
