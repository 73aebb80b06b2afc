/*
 * Holds an agreement document read from JSON, with its type, revision number, title and body text;
 * every key is required, and rev must be readable as an int.
 */
package jp.cyriria.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Agreement extends Model {
	public String type;
	public int rev;
	public String title;
	public String body;

	public Agreement() {
	}

	public Agreement(JSONObject data) throws JSONException {
		super(data);
		type = data.getString("type");
		rev = data.getInt("rev");
		title = data.getString("title");
		body = data.getString("body");
	}

}
