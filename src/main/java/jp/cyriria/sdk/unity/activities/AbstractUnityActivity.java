/*
 * Base Unity player activity that ties its lifecycle to session logging and to the application's
 * pause and resume tracking. Each pause ends an ActionLogService session and each resume starts
 * one. Pauses and resumes are reported to an AbstractApplication, except a pause while finishing
 * and the first resume. Launches through startActivity or startActivityForResult record whether
 * the target lies in this app's package, which isAbstractActivityOpened exposes until a reported
 * resume clears it. Permission results for PermissionService's request code are relayed to Unity.
 */
package jp.cyriria.sdk.unity.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import jp.cyriria.sdk.activities.IAbstractActivity;
import jp.cyriria.sdk.application.AbstractApplication;
import org.json.JSONObject;
import jp.cyriria.sdk.unity.services.ActionLogService;
import jp.cyriria.sdk.unity.services.PermissionService;

import org.json.JSONException;

public class AbstractUnityActivity extends UnityPlayerActivity implements IAbstractActivity {

    private boolean mAbstractActivityOpened = false;

    private boolean hasStarted = false;

    @Override
    public void onPause() {
        super.onPause();

        // セッション終了.
        ActionLogService.endSession();

        // A finishing activity is not reported, so the application hears only of pauses this
        // activity may return from.
        if (!isFinishing()
                && getApplication() instanceof AbstractApplication) {
            ((AbstractApplication) getApplication()).onActivityPause(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // セッション開始.
        ActionLogService.startSession();

        // The first resume follows creation rather than a return, so it only sets hasStarted.
        // Later resumes are reported and clear the in-app launch flag.
        if (hasStarted
                && getApplication() instanceof AbstractApplication) {
            ((AbstractApplication) getApplication()).onActivityResume(this);
            mAbstractActivityOpened = false;
        } else {
            hasStarted = true;
        }
    }

    @Override
    public void startActivity(Intent intent) {
        checkIfAbstractActivity(intent);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        checkIfAbstractActivity(intent);
        super.startActivityForResult(intent, requestCode);
    }

    private void checkIfAbstractActivity(Intent intent) {
        ComponentName componentName = intent.getComponent();
        // Reset first, so an implicit intent or a component from another package leaves the flag
        // false.
        mAbstractActivityOpened = false;
        if (componentName != null && componentName.getPackageName() != null
                && componentName.getPackageName().equals(getPackageName()))
            mAbstractActivityOpened = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only PermissionService's request code is forwarded; each permission is sent to Unity as
        // its own JSON message with a granted flag.
        if(requestCode == PermissionService.PermissionRequestCode){
            // Relies on grantResults holding one entry per permission, at the same index.
            for(int i=0; i<permissions.length; i++){
                JSONObject json = new JSONObject();
                try {
                    json.put("permission", permissions[i]);
                    json.put("result", (grantResults[i]==PackageManager.PERMISSION_GRANTED));
                    UnityPlayer.UnitySendMessage("PermissionHandler", "DidRequest", json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean isAbstractActivityOpened() {
        // 同じパッケージ内のActivityを開いた場合にtrue. onResumeでリセットされる.
        return mAbstractActivityOpened;
    }

    /**
     * Casts without the instanceof check used above, so the application must be an
     * AbstractApplication here.
     */
    public boolean isApplicationInBackground() {
        return ((AbstractApplication) getApplication()).isApplicationInBackground();
    }
}
