package jp.cyriria.chatsdk.services.interfaces;

import jp.cyriria.sdk.models.SYError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback contract between the chat helper implementation and its callers; results arrive through
 * the nested handler interfaces rather than return values.
 */
public interface IChatHelper {

    public void prepareToConnect(IChatHelper.prepareToConnectHandler handler);
    public void prepareToSend(String chatToken,String authToken, JSONObject message, boolean useEmoji,IChatHelper.prepareToSendHandler handler) throws JSONException;
    public void filterMessages(String chatToken, String data, String[] signs, IChatHelper.filterMessageHandler handler) throws JSONException;
    public void setNgwordCheck(String word);
    public static interface prepareToConnectHandler {
        public void onPrepare();
        public void onFailure(SYError error);
    }

    public static interface prepareToSendHandler {
        public void onPrepare(String encoded);
        public void onFailure(SYError error);
    }
    /**
     * Has no failure callback, so a caller hears nothing back when filtering fails.
     */
    public static interface filterMessageHandler {
        public void onMessage(JSONArray marray);
       
    }
}
