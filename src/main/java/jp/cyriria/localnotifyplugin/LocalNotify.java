/*
 * Schedules and cancels one-shot local notifications for the Unity activity. schedule sets an
 * RTC_WAKEUP alarm that broadcasts the message and tag to NotificationReceiver when due. cancel
 * rebuilds the matching PendingIntent from the tag and removes the alarm.
 */
package jp.cyriria.localnotifyplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class LocalNotify {
    
    public void schedule(String message, int seconds, int tag) {
        Log.d(getClass().getSimpleName(), String.format("message: %s, interval: %d, tag: %d", message, seconds, tag));
        Activity activity = UnityPlayer.currentActivity;
        PendingIntent pending = getPendingIntent(message, tag);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The alarm time is now plus seconds, so seconds=3600 fires one hour later, and zero gives
        // a time already reached.
        calendar.add(Calendar.SECOND, seconds);
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
        Log.d(getClass().getSimpleName(), "schedule started");
    }

    public void cancel(int tag) {
        Activity activity = UnityPlayer.currentActivity;
        // Intent extras are ignored when PendingIntents are matched, so a null message still finds
        // the alarm scheduled under the same tag.
        PendingIntent pending = getPendingIntent(null, tag);
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pending);
        Log.d(getClass().getSimpleName(), String.format("schedule cancelled tag: %d", tag));
    }

    private static PendingIntent getPendingIntent(String message, int tag) {
        Activity activity = UnityPlayer.currentActivity;
        Intent intent = new Intent(activity.getApplicationContext(), NotificationReceiver.class);
        intent.putExtra(NotificationReceiver.CONTENT_KEY, message);
        intent.putExtra(NotificationReceiver.TICKER_KEY, message);
        intent.putExtra(NotificationReceiver.ID_KEY, tag);
        // tag is the request code, so each tag has its own alarm. Scheduling the same tag again
        // replaces that alarm, and FLAG_UPDATE_CURRENT overwrites its extras with the new message.
        return PendingIntent.getBroadcast(activity, tag, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
