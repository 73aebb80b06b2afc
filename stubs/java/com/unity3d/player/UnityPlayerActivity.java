/*
 * Stand-in for the Unity engine's UnityPlayerActivity: the activity the Unity player runs in.
 * It makes itself UnityPlayer.currentActivity, as Unity does; the engine's view is not rebuilt.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
