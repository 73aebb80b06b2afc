/*
 * Copies a string to the system clipboard for a Unity caller, posting the work to the current
 * activity's UI thread.
 */
package jp.cyriria.plugin.clipboardmanager;

import android.content.Context;
import android.text.ClipboardManager;

import com.unity3d.player.UnityPlayer;

public class ClipBoardManager {

    /**
     * コピー
     */
    public static void textCopy(final String value) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @SuppressWarnings("deprecation")
            public void run() {
                // This is the older android.text clipboard type, which is why run suppresses
                // deprecation warnings.
                ClipboardManager clipBoardManager =  (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipBoardManager.setText(value);
            }
        });
    }
}
