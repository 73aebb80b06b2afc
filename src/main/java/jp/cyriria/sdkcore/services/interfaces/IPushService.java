package jp.cyriria.sdkcore.services.interfaces;

import android.content.Context;

public interface IPushService {
    public abstract void setContext(Context context);
    /**
     * Schedules a local notification after the given number of seconds.
     */
    public abstract void scheduleLocalNotification(String message, int delay, String sound, int tag);
    /**
     * Cancels the notification scheduled with the matching tag.
     */
    public abstract void cancelLocalNotification(int tag);
}
