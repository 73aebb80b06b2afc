/*
 * Bridges Unity to the chat helper. Unity calls these static methods, each of which takes the
 * activity from UnityPlayer.currentActivity, gets a ChatHelper_ instance for it and forwards the
 * call. Every method except setKeyForNgword first moves to the UI thread. Results go back through
 * UnityPlayer.UnitySendMessage, which names a receiving object and a method. Connect and filter
 * results go to ChatHelperHandler, send results go to ChatSendHelperHandler, and failures arrive
 * as DidFail with the error's string form.
 */
package jp.cyriria.chatsdk.unity.services;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.cyriria.chatsdk.services.ChatHelper_;
import jp.cyriria.chatsdk.services.interfaces.IChatHelper;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.unity.services.Service;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatHelper extends Service {

    public static void prepareToConnect() {
    final Activity activity = com.unity3d.player.UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChatHelper_ chathelper = ChatHelper_.getInstance_(activity);
                chathelper.prepareToConnect(new IChatHelper.prepareToConnectHandler() {
                    @Override
                    public void onPrepare() {
                        // Unity messages carry a string argument, so success sends an empty JSON
                        // object as the payload.
                        String jsonData = "{}";
                        UnityPlayer.UnitySendMessage("ChatHelperHandler", "DidPrepareToConnect",jsonData);
                    }

                    @Override
                    public void onFailure(SYError error) {
                        UnityPlayer.UnitySendMessage("ChatHelperHandler", "DidFail", error.toString());
                    }

                  
                });
            }
        });
    }

  /**
   * message must be JSON object text, and it is parsed on the UI thread. If parsing or the call
   * throws JSONException, the trace is printed and Unity gets neither DidPrepareToSend nor
   * DidFail.
   */
  public static void prepareToSend(final String channelId,final String targetGuid,final String message,final boolean isEmojiNg) {
    final Activity activity = com.unity3d.player.UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    JSONObject object = new JSONObject(message);
                ChatHelper_ chatHelper = ChatHelper_.getInstance_(activity);
                    Log.d("ChatHelper","call prepareToSend");
                    chatHelper.prepareToSend(channelId,targetGuid,  object,isEmojiNg,new IChatHelper.prepareToSendHandler() {
                    @Override
                    public void onPrepare(String base64String) {
                            Log.d("ChatHelper","prepareToSend success");
                            // The prepared payload reaches Unity as the base64 text handed to
                            // onPrepare.
                            UnityPlayer.UnitySendMessage("ChatSendHelperHandler", "DidPrepareToSend", base64String);
                    }

                    @Override
                    public void onFailure(SYError error) {
                        Log.d("ChatHelper","prepareToSend failure");
                        UnityPlayer.UnitySendMessage("ChatSendHelperHandler", "DidFail", error.toString());
                    }
                    });
                }catch (JSONException e){ e.printStackTrace();}
            }
        });
    }

  /**
   * The messages arrive as raw JSON text and are passed on unparsed, and the filtered array comes
   * back to Unity serialized with toString.
   */
  public static void filterMessages(final String channelId,final String messagesJsonString,final String[] senders) {
    final Activity activity = com.unity3d.player.UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChatHelper_ chathelper = ChatHelper_.getInstance_(activity);
                try{
                chathelper.filterMessages(channelId,messagesJsonString,senders,new IChatHelper.filterMessageHandler(){
                     public void onMessage(JSONArray array){
                        UnityPlayer.UnitySendMessage("ChatHelperHandler", "DidFilteredMessage", array.toString());
                     }
                });
                }catch(JSONException e){
                    // A JSONException only prints its trace, so Unity receives no
                    // DidFilteredMessage for that call.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on the calling thread, with no hop to the UI thread, and sends nothing back to Unity.
     */
    public static void setKeyForNgword(final String keyForNgword) {
        final Activity activity = com.unity3d.player.UnityPlayer.currentActivity;
        ChatHelper_ chathelper = ChatHelper_.getInstance_(activity);
        chathelper.setNgwordCheck(keyForNgword);
    }
}
