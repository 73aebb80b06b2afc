/*
 * Holds one chat message as a sender guid, a channel id and a params object, built from a JSON
 * string, from separate values or from a parsed JSONObject, and hands the full JSON to the Model
 * base.
 */
package jp.cyriria.chatsdk.models;

import jp.cyriria.sdk.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage extends Model {
	public String guid;
	public String channelId;
	public JSONObject params;
	
	public ChatMessage(){
		
	}
	/**
	 * Requires guid, channel_id and params; if any key is missing, getString or getJSONObject
	 * throws JSONException.
	 */
	public ChatMessage(String jsonstr) throws JSONException{
		JSONObject p = new JSONObject(jsonstr);
		
		this.guid = p.getString("guid");
		this.channelId = p.getString("channel_id");
		this.params = p.getJSONObject("params");
		this.setData(p);
	}
	
	/**
	 * Builds data by hand with the same three keys the JSON constructors read, so a message made
	 * here carries what they expect.
	 */
	public ChatMessage(String guid,String channelId,JSONObject params) throws JSONException{
		this.guid = guid;
		this.channelId = channelId;
		this.params = params;
		this.data = new JSONObject();
		this.data.put("guid", this.guid);
		this.data.put("channel_id", this.channelId);
		this.data.put("params", this.params);
	}
	
	/**
	 * Unlike the string constructor, channel_id is optional here and stays null when absent.
	 */
	public ChatMessage(JSONObject obj) throws JSONException{
		super(obj);
		this.guid = obj.getString("guid");
		if(obj.has("channel_id")){
			this.channelId = obj.getString("channel_id");
		}
		this.params = obj.getJSONObject("params");
	}
	
}
