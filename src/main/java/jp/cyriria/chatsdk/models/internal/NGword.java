/*
 * Holds the NG word list read from the "ng_words" array of a server response; ChatHelper matches
 * outgoing text against it locally before asking the server.
 */
package jp.cyriria.chatsdk.models.internal;

import java.util.ArrayList;
import java.util.List;

import jp.cyriria.sdk.models.Model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NGword extends Model {
	/**
	 * Starts empty, so a model built with the no-argument constructor reports no words.
	 */
	public List<String> ngWords = new ArrayList<String>();

	public NGword() {
		super();
	}
	
	public NGword(JSONObject data) throws JSONException{
		super(data);
		
		JSONArray arr = data.getJSONArray("ng_words");
		if(arr != null){
			for(int i = 0; i < arr.length(); i++){
				this.ngWords.add(arr.getString(i));
			}
		}
	}
}
