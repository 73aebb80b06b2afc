/*
 * Checks and requests Android runtime permissions for Unity, running each operation as a Service
 * command against the current Unity activity.
 */
package jp.cyriria.sdk.unity.services;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PermissionService extends Service {
    public static final String HANDLER = "PermissionHandler";
    /**
     * Request code passed to ActivityCompat.requestPermissions. The user's answer comes back to
     * the activity's onRequestPermissionsResult with this code, not to this class.
     */
    public static final int PermissionRequestCode = 256;

    /**
     * Sends DidCheck with a JSON array holding one {"permission", "result"} object per input, in
     * input order; result is true only for PERMISSION_GRANTED. An empty input sends "[]".
     */
    public static void hasPermission(final String[] permissions) {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;

                JSONArray results = new JSONArray();
                for (String permission : permissions) {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("permission", permission);
                        result.put("result", PermissionChecker.checkSelfPermission(activity, permission) == PermissionChecker.PERMISSION_GRANTED);
                        results.put(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                UnityPlayer.UnitySendMessage(HANDLER, "DidCheck", results.toString());
            }
        });
    }

    public static void requestPermission(final String[] permissions) {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;

                // An empty array asks for nothing and produces no message.
                if (permissions.length > 0) {
                    ActivityCompat.requestPermissions(activity, permissions, PermissionRequestCode);
                }
            }
        });
    }
}
