/*
 * Wraps the status string of a generic response; the status key is required.
 */
package jp.cyriria.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Status extends Model {
	public String status;

	public Status(JSONObject data) throws JSONException {
		super(data);
		status = data.getString("status");
	}

}
