/*
 * Handles Amazon Device Messaging callbacks for the app. A new registration id goes to
 * PushService. A registration error goes to the register handler of GCMService, if one is waiting.
 * An incoming message becomes a system notification. Tapping that notification reopens the app's
 * launch activity with the message and payload as extras. The sound extra decides whether a
 * bundled raw sound or the default sound plays.
 */
package jp.cyriria.sdk.services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.services.push.GCMService;
import jp.cyriria.sdk.services.push.GCMService_;
import jp.cyriria.sdkcore.utilities.DynR;
import jp.cyriria.sdk.utilities.Tools;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
@EBean(scope = EBean.Scope.Singleton)
public class CyririaADMMessageHandler extends ADMMessageHandlerBase {

    private static final String TAG = "CyririaADMMessageHandler";

    @RootContext
    protected Context context;

    /**
     * ADM delivers its broadcasts to this receiver. The receiver forwards them to
     * CyririaADMMessageHandler, whose callbacks below then run.
     */
    public static class Receiver extends ADMMessageReceiver {
        public Receiver() {
            super(CyririaADMMessageHandler.class);
        }
    }

    public CyririaADMMessageHandler() {
        // The base class takes a name, and the fully qualified class name is used.
        super(CyririaADMMessageHandler.class.getName());
    }

    @Override
    protected void onRegistered(String newRegistrationId) {
        Log.i(TAG, "Device registered: regId = " + newRegistrationId);

        PushService service = PushService_.getInstance_(this);
        // The new id is handed to PushService to register. Nothing is sent when a device is
        // unregistered.
        service.asyncRegister(newRegistrationId);
    }

    @Override
    protected void onUnregistered(String registrationId) {
        Log.i(TAG, "Device unregistered");
    }

    @Override
    protected void onRegistrationError(String errorId) {
        Log.i(TAG, "Received error: " + errorId);
        GCMService service = GCMService_.getInstance_(this);
        // Registration errors go to the handler that GCMService holds, which is shared with the
        // other push path. The null check skips the report when no registration is waiting for a
        // result.
        if(service.registerHandler != null) {
            service.registerHandler.onFailure(ApplicationError.pushOnReceiveError("an error is received. errorId is" + errorId));
        }
    }

    @Override
    protected void onMessage(Intent intent) {
        Log.i(TAG, "CyririaADMMessageHandler:onMessage");
        Log.v(TAG, "message:" + intent.getStringExtra("message"));
        Log.v(TAG, "payload:" + intent.getStringExtra("payload"));
        Log.v(TAG, "type:" + intent.getStringExtra("type"));
        Log.v(TAG, "sound:" + intent.getStringExtra("sound"));

        // The payload starts as an empty JSON object and is reset to one when parsing fails. So
        // both generateNotification overloads always receive a payload that is not null.
        JSONObject payload = new JSONObject();
        Bundle bundle = intent.getExtras();
        if (bundle.getString("payload") != null) {
            try {
                payload = new JSONObject(bundle.getString("payload"));
            } catch (JSONException e)
            {
                e.printStackTrace();
                payload = new JSONObject();
            }
        }

        String soundFile = intent.getStringExtra("sound");
        // With a sound extra, the overload that plays a raw resource named from that value is
        // used. Without one, the system default sound plays.
        if (soundFile != null)
        {
            this.generateNotification(bundle.getString("message"), payload, Tools.getPreffix(soundFile));
        } else {
            this.generateNotification(bundle.getString("message"), payload);
        }

    }

    @SuppressWarnings("deprecation")
    @SuppressLint("InlinedApi")
    public void generateNotification(String message, JSONObject payload, String soundFile) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = createNotification(message, payload);

        Context context = getApplicationContext();
        String packageName = context.getPackageName();
        String path = "android.resource://" + packageName + "/raw/" + soundFile;

        notification.sound = Uri.parse(path);
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // Every notification is posted with id 0, so a new message replaces the one already shown
        // instead of adding another.
        mNotificationManager.notify(0, notification);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("InlinedApi")
    public void generateNotification(String message, JSONObject payload) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = createNotification(message, payload);

        // Without a custom sound, the default sound and the default vibration are both added to
        // the notification flags.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        mNotificationManager.notify(0, notification);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressLint("InlinedApi")
    private Notification createNotification(String message, JSONObject payload){
        Context context = getApplicationContext();
        Notification.Builder notficationBuilder = new Notification.Builder(context);

        String packageName = context.getPackageName();
        // The launch intent of the app's own package reopens its main entry activity, and the two
        // flags keep an existing copy on top instead of stacking another.
        Intent notifIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        //Add a flag to clear the back stack
        notifIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        //Reuse the activity if it is already at the top
        notifIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The message and the payload, as a JSON string, travel as extras so the opened activity
        // can read them.
        notifIntent.putExtra("message", message);
        notifIntent.putExtra("payload", payload != null ? payload.toString() : null);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras,
        // so tapping the notification delivers the latest message.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The icon is looked up by the name "ic_launcher" when the notification is built, not
        // through a compiled resource id.
        int icon = DynR.drawable(context, "ic_launcher");
        Notification notification  = notficationBuilder
                .setSmallIcon(icon)
                .setContentTitle("Message Received!")
                .setContentText(message)
                .setContentIntent(pIntent)
                .setAutoCancel(true).build();
        return notification;
    }
}
