/*
 * Turns incoming GCM push messages into status-bar notifications, and passes registration and
 * error events on to other services. Registration ids go to PushService, and errors go to
 * GCMService's registerHandler. Each message goes through onMessage, which parses the payload and
 * picks one of the two generateNotification overloads. Both overloads call createNotification, add
 * sound and vibration, and post under id 0, so each new push replaces the one before.
 * createNotification reads the type that onMessage stored in a field, so it must run after
 * onMessage. When the type asks for the big-picture style, the image comes from the subclass's
 * getBigpictureImage.
 */
package jp.cyriria.sdk.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.services.interfaces.IPlatform;
import jp.cyriria.sdk.services.push.GCMService;
import jp.cyriria.sdk.services.push.GCMService_;
import jp.cyriria.sdkcore.utilities.DynR;
import jp.cyriria.sdk.utilities.Tools;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.json.JSONException;
import org.json.JSONObject;

@EBean(scope = EBean.Scope.Singleton)
@SuppressLint("NewApi")
public abstract class CyririaGCMIntentService extends GCMBaseIntentService
{
    @RootContext
    protected Context context;
    private final static String TAG = "CyririaGCMIntentService";
    /**
     * Value of the message's type extra that selects the big-picture layout.
     */
    private final static String TYPE_BIGPIC = "big_picture";
    /**
     * Set by onMessage on every push and read later by createNotification, so the last message
     * received decides the style. It becomes null when the type extra is missing, and
     * TYPE_BIGPIC.equals(null) is false, so such messages get the standard layout.
     */
    private String notificationType = "";

    /**
     * Returns one sender id, read from the Platform singleton each time it is asked.
     */
    @Override
    protected String[] getSenderIds(Context context)
    {
        IPlatform platform = Platform_.getInstance_(context);
        return new String[] { platform.getGcmSenderId() };
    }

    /**
     * The id is only handed to PushService.asyncRegister; this class keeps no copy.
     */
    @Override
    protected void onRegistered(Context context, String registrationId)
    {
        Log.i(TAG, "Device registered");
        PushService service = PushService_.getInstance_(context);
        service.asyncRegister(registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId)
    {
        Log.i(TAG, "Device unregistered");

        // The registered-on-server branch takes no action; only the other case logs.
        if (GCMRegistrar.isRegisteredOnServer(context))
        {
        }
        else
        {
            Log.i(TAG, "Ignoring unregister callback");
        }
    }

    /**
     * メッセージ通知受け取り
     */
    @Override
    protected void onMessage(Context context, Intent intent)
    {
        Log.i(TAG, "Received message");

        Log.v(TAG, "message:" + intent.getStringExtra("message"));
        Log.v(TAG, "payload:" + intent.getStringExtra("payload"));
        Log.v(TAG, "type:" + intent.getStringExtra("type"));
        Log.v(TAG, "sound:" + intent.getStringExtra("sound"));

        // Starts as an empty object, so a missing payload extra still gives createNotification
        // something to attach; there it becomes the string {}.
        JSONObject payload = new JSONObject();
        // type
        notificationType = intent.getStringExtra("type");

        // payload
        if (intent.getStringExtra("payload") != null) {
            try {
                // A JSONException is only printed, and the notification still goes out with the
                // empty payload.
                payload = new JSONObject(intent.getStringExtra("payload"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String sound = intent.getStringExtra("sound");
        // A non-null sound extra selects the overload that plays a raw resource named by
        // Tools.getPreffix(sound); otherwise the system default sound is used.
        if (sound != null) {
            generateNotification(context, intent.getStringExtra("message"), payload, Tools.getPreffix(sound));
        } else {
            generateNotification(context, intent.getStringExtra("message"), payload);
        }
    }

    /**
     * サーバから削除された場合受け取る
     */
    @Override
    protected void onDeletedMessages(Context context, int total)
    {
        Log.i(TAG, "Received deleted messages notification");
    }

    /**
     * エラー時
     */
    @Override
    protected void onError(Context context, String errorId)
    {
        Log.i(TAG, "Received error: " + errorId);
        // The error reaches the caller only when a registerHandler is set; otherwise it is just
        // logged.
        GCMService service = GCMService_.getInstance_(context);
        if ( service.registerHandler != null ) {
            service.registerHandler.onFailure(ApplicationError.pushOnReceiveError("an error is received. errorId is" + errorId));
        }

    }

    /**
     * 復帰可能な、エラー
     */
    @Override
    protected boolean onRecoverableError(Context context, String errorId)
    {
        Log.i(TAG, "Received recoverable error: " + errorId);
        GCMService service = GCMService_.getInstance_(context);
        if ( service.registerHandler != null ) {
            service.registerHandler.onFailure(ApplicationError.pushOnReceiveError("an recoverableError is received. errorId is" + errorId));
        }
        // The handler is told first, then the base class decides the return value.
        return super.onRecoverableError(context, errorId);

    }

    /**
     * Notification生成(音付き)
     * @param context   コンテキスト
     * @param message   本文
     * @param payload   payload
     * @param sound     音ファイル名
     */
    public void generateNotification(Context context, String message, JSONObject payload, String sound)
    {
        // Get a notification manager object
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // make notification object
        Notification notification = createNotification(context, message, payload);
        String packageName = context.getPackageName();
        String uri = "android.resource://" + packageName + "/raw/" + sound;
        // Set custom notification sound from raw resources
        notification.sound = Uri.parse(uri);
        // Notify default vibrate
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        // notify to a notification manager
        manager.notify(0, notification);
    }

    /**
     * Notification生成
     * @param context   コンテキスト
     * @param message   本文
     * @param payload   payload
     */
    public void generateNotification(Context context, String message, JSONObject payload)
    {
        // Get a notification manager object
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // make notification object
        Notification notification = createNotification(context, message, payload);
        // Set default notification.sound
        notification.defaults |= Notification.DEFAULT_SOUND;
        // Notify default vibrate
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        // notify to a notification manager
        manager.notify(0, notification);
    }


    private Notification createNotification(Context context, String message, JSONObject payload){
        // icon file
        Resources res = context.getResources();
        // Icon and title ids come from DynR lookups of the names ic_launcher and app_name.
        int iconId = DynR.drawable(context, "ic_launcher");

        // contents setup
        long when = System.currentTimeMillis();           // 現在時刻
        String title = res.getString(DynR.string(context, "app_name"));   // タイトル

        // intent setup
        String packageName = context.getPackageName();
        // Tapping the notification opens the app's launch activity, with message and payload as
        // string extras.
        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        notificationIntent.putExtra("message", message);
        notificationIntent.putExtra("payload", payload.toString());
        // NEW_TASK is needed because the start comes from a service context. CLEAR_TOP with
        // SINGLE_TOP reuses a running launch activity instead of stacking another.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent. Its extras are overwritten by the latest message.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = null;
        android.app.Notification notification = null;

        // Below API 11 auto-cancel is set by flag after building.
        if(Build.VERSION.SDK_INT < 11){
            // The builder uses this service as its context. Below API 11 there is no ticker or
            // timestamp, and auto-cancel is set on the built flags.
            notificationBuilder = new NotificationCompat.Builder(this);

        // 2.x系
            notification = notificationBuilder
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentTitle(title)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(iconId)
                    .build();

            // 自動でNotificationを消すための処理
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        } else {
            // From API 11 the standard layout also gets ticker text and a timestamp. This result
            // is returned unless the big-picture case below replaces it.
            notificationBuilder = new NotificationCompat.Builder(this);
            Log.v(TAG , "Normal");
            notification = notificationBuilder
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true) // 自動でNotificationを消す
                    .setSmallIcon(iconId)
                    .setTicker(message) // 表示用のmessage
                    .setWhen(when)
                    .build();


            // API 16以上
            if (Build.VERSION.SDK_INT >= 16 && TYPE_BIGPIC.equals(notificationType)) {
                // Needs API 16 and a type equal to big_picture. The subclass's bitmap serves as
                // both the large icon and the expanded picture.
                Log.v(TAG , "BigPicture");
                // 画像を通知に貼り付け
                Bitmap largeImage = getBigpictureImage(payload);


                // The same builder is rebuilt, so earlier settings such as the ticker carry over.
                notification = notificationBuilder
                        .setContentTitle(title)
                        .setContentText(message)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true) // 自動でNotificationを消す
                        .setLargeIcon(largeImage)
                        .setSmallIcon(iconId)
                        .setWhen(when)
                        .setStyle(new NotificationCompat.BigPictureStyle()
                                .bigPicture(largeImage)
                                .setBigContentTitle(title)
                                .setSummaryText(message))
                        .build();
            }
        }
        return notification;
    }

    /**
     * Subclasses decide how the picture is derived from the payload; it is called while the
     * notification is being built.
     */
    protected abstract Bitmap getBigpictureImage(JSONObject payload);
}
