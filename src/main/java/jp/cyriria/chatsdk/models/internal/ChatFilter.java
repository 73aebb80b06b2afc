/*
 * Parses one server filter entry; ChatHelper treats type "guid" as blocking a whole sender and any
 * other type as blocking one message id from that sender.
 */
package jp.cyriria.chatsdk.models.internal;

import jp.cyriria.sdk.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatFilter extends Model {
	public String type;
	public String guid;
	public String messageId;
	
	public ChatFilter(){
		
	}
	
	public ChatFilter(JSONObject data) throws JSONException{
		super(data);
		this.type = data.getString("type");
		this.guid = data.getString("guid");
		if(data.has("message_id")){
			this.messageId = data.getString("message_id");
		}
	}
}
