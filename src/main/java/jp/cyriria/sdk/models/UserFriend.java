/*
 * Holds a friend link between guid and friend_guid and keeps apps and externals as raw JSON
 * objects; both must be JSON objects, or construction throws.
 */
package jp.cyriria.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFriend extends Model {
	public String guid;
	public String friendGuid;
	public JSONObject apps;
	public JSONObject externals;

	public UserFriend(JSONObject data) throws JSONException {
		super(data);
		guid = data.getString("guid");
		friendGuid = data.getString("friend_guid");
		apps = data.getJSONObject("apps");
		externals = data.getJSONObject("externals");
	}
}
