/*
 * Declares the contract for chat helpers, in which each operation returns nothing and reports
 * later through a callback object: onPrepare, onFailure or onMessage. prepareToSend and
 * filterMessages may throw JSONException.
 */
package jp.cyriria.chatsdk.services.interfaces;

import jp.cyriria.sdk.models.SYError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface IChatHelper {

    public void prepareToConnect(IChatHelper.prepareToConnectHandler handler);
    public void prepareToSend(String channelId,String targetGuid, JSONObject message, boolean isEmojiNg,IChatHelper.prepareToSendHandler handler) throws JSONException;
    public void filterMessages(String channelId, String messageJson, String[] senders, IChatHelper.filterMessageHandler handler) throws JSONException;
    public void setNgwordCheck(String key);
    public static interface prepareToConnectHandler {
        public void onPrepare();
        public void onFailure(SYError error);
    }

    public static interface prepareToSendHandler {
        public void onPrepare(String base64String);
        public void onFailure(SYError error);
    }
    /**
     * Has no failure method, so filtering reports only through onMessage.
     */
    public static interface filterMessageHandler {
        public void onMessage(JSONArray messages);
       
    }
}
