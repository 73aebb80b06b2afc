/*
 * Schedules, cancels and shows local notifications. scheduleLocalNotification builds a broadcast
 * PendingIntent for the nested receiver, keyed by the tag, and registers it with AlarmManager to
 * fire delay seconds later. cancelLocalNotification rebuilds a matching PendingIntent from the
 * same tag to remove that alarm. When the alarm fires, NotificationReceiver reads the tag and
 * extras back out of the intent. It then posts a notification that opens the app's launch
 * activity. setContext must be called first, because scheduling and cancelling both use the stored
 * context.
 */
package jp.cyriria.sdkcore.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;

import jp.cyriria.sdkcore.services.interfaces.IPushService;
import jp.cyriria.sdkcore.utilities.DynR;
import jp.cyriria.sdk.utilities.Tools;

public class PushService implements IPushService {

    private static final String TAG = "PushService";
    

    /**
     * Null until setContext is called. Scheduling or cancelling before then throws a
     * NullPointerException.
     */
    protected Context context;
    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void scheduleLocalNotification (String message, int delay, String sound, int tag) {
        Log.d(TAG, String.format("message: %s, interval: %d, tag: %d", message, delay, tag));
        final PendingIntent sender = getPendingIntent(message, sound, tag);

        // Set caller time with delay of 'delay'
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The delay is in seconds. For example, a delay of 90 fires one and a half minutes from
        // now; a zero or negative delay gives a time that is not in the future, which AlarmManager
        // fires right away.
        calendar.add(Calendar.SECOND, delay);

        // Schedule the intent
        final AlarmManager am = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device. Setting an alarm with an equal
        // PendingIntent replaces the earlier one for that tag.
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);

        Log.d(TAG, "scheduleLocalNotification started");
    }

    private PendingIntent getPendingIntent(String message, String sound, int tag)
    {
        final String packageName = this.context.getPackageName();

        final Intent intent = new Intent(context, NotificationReceiver.class);
        // The tag goes into the intent type because the type takes part in intent matching and
        // extras do not. This keeps each tag's PendingIntent distinct, and the receiver parses the
        // tag back from the type.
        intent.setType(Integer.toString(tag));
        // The extra keys are prefixed with the package name. The receiver builds the same keys
        // from its own context's package name.
        intent.putExtra(packageName + NotificationReceiver.EXTRA_POSTFIX_TICKER_DETAIL, message);
        intent.putExtra(packageName + NotificationReceiver.EXTRA_POSTFIX_SOUND, sound);

        // The tag is also the request code. FLAG_UPDATE_CURRENT replaces the extras of an existing
        // PendingIntent for the tag, so rescheduling a tag overwrites its message and sound.
        return PendingIntent.getBroadcast(
                this.context,
                tag,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void cancelLocalNotification (int tag) {
        // The extras do not affect matching, so passing nulls still finds the alarm scheduled
        // under the same tag.
        final PendingIntent intent = getPendingIntent(null, null, tag);
        final AlarmManager am = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);

        am.cancel(intent);

        Log.d(TAG, String.format("scheduleLocalNotification cancelled tag: %d", tag));
    }


    /*
     * static public class NotificationReceiver
     */
    public static class NotificationReceiver extends BroadcastReceiver {

        /**
         * Postfixes only; the full extra key is the package name followed by one of these.
         */
        static final String EXTRA_POSTFIX_TICKER_DETAIL     = ".extra.localnotification.ticker.DETAIL";
        static final String EXTRA_POSTFIX_SOUND             = ".extra.localnotification.SOUND";

        @Override
        public void onReceive (Context context, Intent receivedIntent ) {

            final String packageName    = context.getPackageName();
            // Integer.valueOf throws NumberFormatException if the type is not numeric. Intents
            // from getPendingIntent always carry the tag there.
            final int tag               = Integer.valueOf(receivedIntent.getType());
            final String tickerDetail   = receivedIntent.getStringExtra(packageName + EXTRA_POSTFIX_TICKER_DETAIL);
            final String sound          = receivedIntent.getStringExtra(packageName + EXTRA_POSTFIX_SOUND);

            Log.d(getClass().getSimpleName(),String.format("notify fired content: %s, tag: %d", tickerDetail, tag));

            final PackageManager pm = context.getPackageManager();

            // get launch intent for the app
            final Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's context.
            // CLEAR_TOP with SINGLE_TOP brings an existing instance of the launch activity to the
            // front instead of stacking a new one.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Using the tag as the request code gives each notification its own content intent.
            final PendingIntent contentintent = PendingIntent.getActivity(
                    context,
                    tag,
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            ApplicationInfo info;
            try {
                // The application info is needed for the title label. If the package cannot be
                // found, the receiver returns without posting anything.
                info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return;
            }
            int appIconResId = DynR.drawable(context, "ic_launcher");
            BitmapFactory.decodeResource(context.getResources(), appIconResId);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentIntent(contentintent)
                    .setSmallIcon(appIconResId)
                    .setContentTitle(pm.getApplicationLabel(info))
                    .setContentText(tickerDetail)
                    .setTicker(tickerDetail)
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                    .setAutoCancel(true);

            // There are three cases: a null sound keeps the silent defaults above, "default"
            // switches to DEFAULT_ALL, which adds the system sound, and any other name becomes a
            // raw resource URI in this package.
            if (sound != null) {
                if ("default".equals(sound)) {
                    builder.setDefaults(Notification.DEFAULT_ALL);
                } else {

                    final String soundPath = "android.resource://" + context.getPackageName() + "/raw/" + Tools.getPreffix(sound);
                    builder.setSound(Uri.parse(soundPath));
                }
                // if sound == null, user wants to silent
            }

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The tag is the notification id, so a later notification with the same tag replaces
            // the one already shown.
            manager.notify(tag, builder.build());

        }

    }

}
