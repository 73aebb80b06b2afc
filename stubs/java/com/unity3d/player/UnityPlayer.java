/*
 * Stand-in for the Unity engine's UnityPlayer (the host program, not served by any registry).
 * It holds the activity Unity runs in and records each UnitySendMessage, printing it as
 * "GameObject.Method payload", so the start and the tests can read the replies.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;

    /** Every message sent since the last clear, as {gameObject, method, payload}. */
    public static final List<String[]> messages = new ArrayList<String[]>();

    public static void UnitySendMessage(String gameObject, String method, String payload) {
        synchronized (messages) {
            messages.add(new String[] {gameObject, method, payload});
            messages.notifyAll();
        }
        System.out.println(gameObject + "." + method + " " + payload);
    }
}
