/*
 * Lets Unity join and leave messaging channels and subscribe to channel events through
 * RmsService_, with each call running on its own worker thread from Service.callInThread. Each
 * command reports its Boolean outcome through didExecute. didExecute sends JSON to the RmsHandler
 * GameObject and then quits the worker's Looper. Events that arrive for a registered channel are
 * sent to RmsHandler's CallBack method, each as its own JSON message.
 */
package jp.cyriria.sdk.unity.services;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.cyriria.sdk.services.RmsService_;
import jp.cyriria.socketio.rms.Callback;

import org.json.JSONException;
import org.json.JSONObject;

public class RmsService extends Service {
    private static final String TAG = "UnityAppProfilesService";
    private static final String HANDLER = "RmsHandler";


    public static void joinTo(final String channel) {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                // The Activity is read when the worker thread runs the command, not when joinTo is
                // called, so the service is looked up against whatever Activity Unity shows at
                // that moment.
                Activity activity = UnityPlayer.currentActivity;
                RmsService_ service = RmsService_.getInstance_(activity);
                didExecute("DidJoinTo", service.joinTo(channel));
            }
        });
    }

    public static void leaveFrom(final String channel) {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                RmsService_ service = RmsService_.getInstance_(activity);
                didExecute("DidLeaveFrom", service.leaveFrom(channel));
            }
        });
    }

    public static void registerEvent(final String channel, final String eventName) {
        callInThread(new ServiceCommand() {
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;
                RmsService_ service = RmsService_.getInstance_(activity);
                // The Callback is separate from the DidRegisterEvent reply: the reply only states
                // whether registration returned true, while each event the Callback receives is
                // sent to Unity on its own.
                didExecute("DidRegisterEvent", service.registerEvent(channel, eventName, new Callback() {
                    @Override
                    public void onEvent(JSONObject data) {
                        // If building the object throws, the message falls back to {}; for example
                        // channel lobby, event chat and data {"n":1} give
                        // {"channel":"lobby","event":"chat","params":{"n":1}}.
                        String json = "{}";
                        JSONObject callBackObject = new JSONObject();
                        try {
                            callBackObject.put("channel", channel);
                            callBackObject.put("event", eventName);
                            callBackObject.put("params", data);
                            json = callBackObject.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        UnityPlayer.UnitySendMessage(HANDLER, "CallBack", json);
                    }
                }));
            }
        });
    }

    // protected
    protected static void didExecute(String method, Boolean result) {
        // A true result gives {"result":true}, while a null Boolean puts no result key, so Unity
        // receives {}.
        JSONObject obj = new JSONObject();
        try {
            obj.put("result", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String json = obj.toString();
        Log.v(TAG, "didExecute:" + json);
        UnityPlayer.UnitySendMessage(HANDLER, method, json);
        // the command is done and nothing posts to its thread: the thread's Looper ends
        Looper.myLooper().quit();
    }

}
