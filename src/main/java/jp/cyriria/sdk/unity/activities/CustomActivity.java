/*
 * Main Unity activity that adds push-launch detection, back-key forwarding and a file-chooser
 * result relay to AbstractUnityActivity. Each resume reads message and payload extras from the
 * current intent, which onNewIntent replaces. A message is passed to CyririaUnityGCMIntentService
 * as a launch-from-notification event, and the extras are then removed so later resumes count as
 * normal. Back-key presses notify the static listener before normal dispatch, and a file-chooser
 * result is delivered once to the pending ValueCallback.
 */
package jp.cyriria.sdk.unity.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ValueCallback;

import jp.cyriria.sdk.unity.services.CyririaUnityGCMIntentService;
import jp.cyriria.unity.plugin.OnClickBackKeyListener;

public class CustomActivity extends AbstractUnityActivity implements MediaPlayer.OnCompletionListener {
    private static String TAG = "jp.cyriria.sdk.unity.CustomActivity";

    IntentFilter gcmFilter;

    public ValueCallback<Uri> mUploadMessage;
    public final static int FILECHOOSER_RESULTCODE = 1;

    private boolean isPushLaunch = false;

    public static OnClickBackKeyListener onClickBackKeyListener;

    public static Activity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("Java", "onCreate called with currentActivity = " + this);
        // Static reference to the latest created activity, overwritten on each onCreate.
        instance = this;
    }
    
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d("Unity", "onCompletion");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        // Only key-down events reach the listener, so one press fires it once rather than on both
        // down and up.
        if(event.getAction() == KeyEvent.ACTION_DOWN){
            switch (event.getKeyCode()){
                case KeyEvent.KEYCODE_BACK:
                    Log.d("Unity", "ClickBackKey");
                    if(onClickBackKeyListener != null){
                        onClickBackKeyListener.OnClickBackKey();
                    }
                    break;
            }
        }
        // The event always continues to default handling, so the listener cannot consume it.
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Without setIntent, getIntent in onResume would still return the launching intent and
        // miss a push delivered to the running activity.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.w(TAG, "CustomActivity.onResume");

        // Intentの取得.
        Intent i = getIntent();
        String message = i.getStringExtra("message");
        String payload = i.getStringExtra("payload");

        Log.i(TAG, "message: " + message);
        Log.i(TAG, "payload: " + payload);

        // Intentにプッシュ情報が入っていればEnishUnityGCMIntentServiceを通して
        // プッシュハンドラを呼び出す.
        if (null != message && !isPushLaunch) {
            Log.i(TAG, "Resume via Push Notification");
            CyririaUnityGCMIntentService.callPushHandler(message, payload, "DidLaunchFromRemoteNotification");
            // Removing the extras stops the same notification from firing again on the next
            // resume.
            i.removeExtra("message");
            i.removeExtra("payload");
        } else { // プッシュ情報が無い場合、普通の起動として処理する.
            isPushLaunch = false;
            Log.i(TAG, "Normal Application Resume");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.i("Java", "onActivityResult called with currentActivity = " + this);
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) return;
            // A cancelled chooser or a missing intent yields null, which still releases the
            // waiting callback.
            Uri result = intent == null || resultCode != RESULT_OK ? null
                    : intent.getData();
            mUploadMessage.onReceiveValue(result);
            // Cleared so the callback receives exactly one value.
            mUploadMessage = null;
        }
    }
}
