/*
 * Holds a push token record read from JSON, linking a token to a uiid, a guid and a platform; all
 * four keys are required.
 */
package jp.cyriria.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

public class PushToken extends Model {
	public String uiid;
	public String guid;
	public String platform;
	public String token;

	public PushToken(JSONObject data) throws JSONException {
		super(data);
		uiid = data.getString("uiid");
		guid = data.getString("guid");
		platform = data.getString("platform");
		token = data.getString("token");
	}
}
