/*
 * Holds the server's verdict on one text: whether it is valid and which NG words were found;
 * ChatHelper turns an invalid result into a 30002 error carrying those words.
 */
package jp.cyriria.chatsdk.models.internal;

import java.util.ArrayList;

import jp.cyriria.sdk.models.Model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NGwordCheck extends Model{
	public boolean valid;
	public ArrayList<String> ngWords = new ArrayList<String>();
	
	public NGwordCheck(){}
	public NGwordCheck(JSONObject data) throws JSONException{
		super(data);

		// A missing "valid" or "ng_words" key makes the constructor throw JSONException.
		this.valid = data.getBoolean("valid");
		
		JSONArray arr = data.getJSONArray("ng_words");
		if(arr != null){
			for(int i = 0; i < arr.length(); i++){
				this.ngWords.add(arr.getString(i));
			}
		}
	}
}
