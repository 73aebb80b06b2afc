/*
 * Base class for the Unity bridge services. callInThread runs each command on a fresh Looper
 * thread. The did* helpers turn results into strings and send them to a named Unity GameObject
 * with UnitySendMessage. Subclasses pass their own handler name, so every service replies in one
 * format: the model text or {} on success, error JSON under DidFail, or a method name with a Fail
 * suffix.
 */
package jp.cyriria.sdk.unity.services;

import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.cyriria.sdk.models.Model;
import jp.cyriria.sdk.models.ModelList;
import jp.cyriria.sdk.models.SYError;

import org.json.JSONException;
import org.json.JSONObject;

public class Service {
    /**
     * Each call starts its own thread with a Looper, so handlers created inside the command have a
     * queue to post to. Looper.loop() returns only when the command quits the Looper.
     */
    protected static void callInThread(final ServiceCommand command) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                command.execute();
                Looper.loop();
            }
        });
        // No reference to the thread is kept, so the caller returns at once and hears back only
        // through UnitySendMessage.
        thread.start();
    }
    /**
     * A null model is sent as {}; otherwise Unity receives the text of model.toString().
     */
    protected static void didSuccess(String handlerName, String method, Model model) {
        String json = "{}";
        if (model != null) {
            json = model.toString();
        }
        UnityPlayer.UnitySendMessage(handlerName, method, json);
    }

    protected static void didSuccess(String handlerName, String method, ModelList modelList) {
        String json = "{}";
        if (modelList != null) {
            json = modelList.toString();
        }
        UnityPlayer.UnitySendMessage(handlerName, method, json);
    }

    protected static void didCancel(String handlerName) {
        UnityPlayer.UnitySendMessage(handlerName, "DidCancel", "");
    }

    /**
     * A null error sends an empty message under DidFail and skips the log line.
     */
    protected static void didFail(String handlerName, SYError error) {
        String json = "";
        if (error != null) {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("code", error.getCode());
                jsonObject.put("message", error.getMessage());
                jsonObject.put("payload", error.getPayload());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            json = jsonObject.toString();
            Log.v("didFail", json);
        }
        UnityPlayer.UnitySendMessage(handlerName, "DidFail", json);
    }

    /**
     * Appends Fail to the method name, so DidGet becomes DidGetFail, and sends error.toString()
     * rather than the code, message and payload object that the two-argument form builds.
     */
    protected static void didFail(String handlerName, String method, SYError error) {
        String json = "";
        if (error != null) {
            json = error.toString();
        }
        UnityPlayer.UnitySendMessage(handlerName, method + "Fail", json);
    }
}
