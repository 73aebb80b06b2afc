/*
 * Checks and requests Android runtime permissions for Unity, running each step on the UI thread of
 * the current Unity activity. Check results go back to the Unity object PermissionHandler as
 * DidCheck. Requests use code 256, so their answers arrive in the activity's permission result
 * callback, not here.
 */
package jp.cyriria.sdkcore.unity.services;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PermissionService
 */

public class PermissionService {
    public static final String HANDLER = "PermissionHandler";
    /**
     * Request code passed to requestPermissions so the result callback can tell these requests
     * apart from others.
     */
    public static final int PermissionRequestCode = 256;

    /**
     * has Permission
     *
     * @param permissions
     */
    public static void hasPermission(final String[] permissions){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = UnityPlayer.currentActivity;
                JSONArray list = new JSONArray();
                for (String permission : permissions) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("permission", permission);
                        // The result is true only when the permission is granted. For example, a
                        // granted ["android.permission.CAMERA"] gives
                        // [{"permission":"android.permission.CAMERA","result":true}].
                        object.put("result", (PermissionChecker.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED));
                        // An entry whose JSON fails to build is skipped, so the array can be
                        // shorter than the input.
                        list.put(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Sent once with all entries together; an empty input sends "[]".
                UnityPlayer.UnitySendMessage(HANDLER, "DidCheck", list.toString());
            }
        });
    }

    /**
     * Request Permission
     *
     * @param permissions
     */
    public static void requestPermission(final String[] permissions){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = UnityPlayer.currentActivity;
                // An empty list sends no request at all.
                if (permissions.length > 0) {
                    ActivityCompat.requestPermissions(activity, permissions, PermissionRequestCode);
                }
            }
        });
    }

}
