package jp.cyriria.sdkcore.services.interfaces;

import android.content.Context;

public interface IPushService {
    public abstract void setContext(Context context);
    /**
     * Schedules a local notification after the given number of minutes.
     */
    public abstract void scheduleLocalNotification(String title, int intervalMinute, String text, int repeatCount);
    /**
     * Cancels notifications scheduled with the matching repeat count.
     */
    public abstract void cancelLocalNotification(int repeatCount);
}
