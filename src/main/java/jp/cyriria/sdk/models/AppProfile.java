/*
 * Holds an app-specific profile read from JSON, including a list of Param entries built one at a
 * time from the params array. All seven string keys and the params array are required, and a
 * missing one throws JSONException.
 */
package jp.cyriria.sdk.models;

import java.util.ArrayList;
import java.util.List;

import jp.cyriria.sdk.models.appprofile.Param;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppProfile extends Model {
	public String guid;
	public String appId;
	public String level;
	public String nickname;
	public String url;
	public String avatarUrl;
	public String birthday;
	public List<Param> params;

	public AppProfile() {
	}

	public AppProfile(JSONObject data) throws JSONException {
		super(data);
		guid = data.getString("guid");
		appId = data.getString("app_id");
		level = data.getString("level");
		nickname = data.getString("nickname");
		url = data.getString("url");
		avatarUrl = data.getString("avatar_url");
		birthday = data.getString("birthday");
		// The list is created before the array is read, so params is never null after this
		// constructor. An empty params array gives an empty list, and a bad element throws and
		// aborts construction.
		params = new ArrayList<Param>();

		JSONArray jArr = data.getJSONArray("params");
		if (jArr != null && jArr.length() > 0) {
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject jObj = jArr.getJSONObject(i);
				Param model = new Param(jObj);
				params.add(model);
			}
		}
	}
}
