/*
 * Provides synchronous getters that Unity calls to read device and session values from the
 * Platform_ instance for the current Unity activity. Unlike the Service subclasses, these methods
 * return values directly instead of messaging Unity.
 */
package jp.cyriria.sdk.unity.services;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import jp.cyriria.sdk.models.Session;
import jp.cyriria.sdk.services.Platform_;

public class Platform {

    /**
     * Stores the fixed SDK revision string on the Platform_ instance for the current activity.
     */
    public static void init() {
        Activity activity = UnityPlayer.currentActivity;
        Platform_ platform = Platform_.getInstance_(activity);
        platform.setSdkRevision("1.25.1");
    }

    /**
     * Returns the session's string form, or null when Platform_ holds no session, so the Unity
     * caller must handle a missing session.
     */
    public static String getSession() {
        Activity activity = UnityPlayer.currentActivity;
        Platform_ platform = Platform_.getInstance_(activity);
        Session session = platform.getSession();
        if (session == null) {
            return null;
        }
        return session.toString();
    }

    public static String getGuid() {
        Activity activity = UnityPlayer.currentActivity;
        Platform_ platform = Platform_.getInstance_(activity);
        return platform.getGuid();
    }

    public static String getLanguage() {
        Activity activity = UnityPlayer.currentActivity;
        Platform_ platform = Platform_.getInstance_(activity);
        return platform.getLanguage();
    }

    public static String getStore() {
        Activity activity = UnityPlayer.currentActivity;
        Platform_ platform = Platform_.getInstance_(activity);
        return platform.getStore();
    }

    public static String getAppVersion() {
        Activity activity = UnityPlayer.currentActivity;
        Platform_ platform = Platform_.getInstance_(activity);
        return platform.getAppVersion();
    }

    public static String getCountry() {
        Activity activity = UnityPlayer.currentActivity;
        Platform_ platform = Platform_.getInstance_(activity);
        return platform.getCountry();
    }
}
