/*
 * Sends "true" or "false" to a named Unity game object's OnRootCheckFinished, depending on whether
 * id runs through su; canSU caches its answer, so the logging call is the one that decides it.
 */
package jp.cyriria.plugin.rootcheck;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class RootCheck {

    //root化判別
    public static void isRooted(String gameObjectName_) {

        ShellCommand shell = new ShellCommand();//ShellCommandクラスのインスタンス化
        Log.v("isRooted", "rootCheck: " + shell.canSU());

        UnityPlayer.UnitySendMessage(gameObjectName_, "OnRootCheckFinished", Boolean.valueOf(shell.canSU()).toString());
    }
}
