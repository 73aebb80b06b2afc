package jp.cyriria.sdkcore.unity.activities;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Class for Custom Activity extend UnityPlayerActivity
 *
 *
 */
public class CustomActivity extends UnityPlayerActivity {
}
