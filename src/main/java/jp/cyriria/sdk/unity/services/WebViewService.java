/*
 * Opens and closes web views by numeric id for Unity through WebViewService_, with each call on
 * its own callInThread worker; this class sends no reply to a handler itself.
 */
package jp.cyriria.sdk.unity.services;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import jp.cyriria.sdk.services.WebViewService_;

public class WebViewService extends Service {
    private static final String HANDLER = "WebViewHandler";

    public static void open(final String id, final String url) {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                WebViewService_ service = WebViewService_.getInstance_(activity);
                // The id arrives as a string and is parsed here, so "3" opens view 3, while a
                // non-numeric id throws NumberFormatException on the worker thread before open
                // runs.
                service.open(Integer.parseInt(id), url, null);
            }
        });
    }

    public static void close(final String id) {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                WebViewService_ service = WebViewService_.getInstance_(activity);
                service.close(Integer.parseInt(id));
            }
        });
    }
}
