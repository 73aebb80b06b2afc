/*
 * Holds the status string of an SNS request result; the JSON constructor requires a status key.
 */
package jp.cyriria.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

public class SNSResult extends Model {
	public String status;

	public SNSResult() {
	}

	public SNSResult(JSONObject data) throws JSONException {
		super(data);
		status = data.getString("status");
	}

}
