/*
 * Builds and posts the notification when an alarm from LocalNotify fires. It reads content, ticker
 * and tag from the intent extras and titles the notification with the app's label. The app icon
 * serves as both the small and the large icon. The notification is posted under the tag, so a
 * later one with the same tag replaces it.
 */
package jp.cyriria.localnotifyplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver {

    static final String CONTENT_KEY = "notifier_content";
    static final String TICKER_KEY = "notifier_ticker";
    static final String ID_KEY = "notifier_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        String content = intent.getStringExtra(CONTENT_KEY);
        String ticker = intent.getStringExtra(TICKER_KEY);
        // A missing tag falls back to 0.
        int tag = intent.getIntExtra(ID_KEY, 0);
        Log.d(getClass().getSimpleName(), String.format("notfiy fired content: %s, tag: %d", content, tag));
        // A tap opens the game (its launcher activity).
        PendingIntent pending = PendingIntent.getActivity(context, tag, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
        PackageManager pm = context.getPackageManager();
        ApplicationInfo info;
        try {
            // If the package info cannot be read, the broadcast ends without any notification.
            info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        int icon = info.icon;
        // The app icon resource is decoded into a bitmap for the large icon.
        Bitmap ico = BitmapFactory.decodeResource(context.getResources(), icon);
        NotificationCompat.Builder noti = new NotificationCompat.Builder(context);
        noti.setContentIntent(pending);
        noti.setSmallIcon(icon);
        noti.setContentTitle(pm.getApplicationLabel(info));
        noti.setContentText(content);
        noti.setTicker(ticker);
        noti.setLargeIcon(ico);
        noti.setWhen(System.currentTimeMillis());
        // Sound, vibration and lights use the device defaults, and auto-cancel removes the
        // notification once it is tapped.
        noti.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        noti.setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(tag, noti.build());
    }

}
