/*
 * Holds an inherit code read from JSON, together with its app id, owner guid and an availability
 * flag.
 */
package jp.cyriria.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

public class InheritCode extends Model {
	public String appId;
	public String guid;
	public String code;
	public boolean available;

	public InheritCode() {
	}

	public InheritCode(JSONObject data) throws JSONException {
		super(data);
		appId = data.getString("app_id");
		guid = data.getString("guid");
		code = data.getString("code");
		// The flag comes from the is_available key, and that value must be a boolean.
		available = data.getBoolean("is_available");
	}
}
