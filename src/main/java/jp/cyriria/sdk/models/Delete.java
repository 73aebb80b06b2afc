/*
 * Reads del_date from a deletion response into a protected field exposed by getDelDate; a missing
 * key throws JSONException.
 */
package jp.cyriria.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Delete extends Model {

	protected String delDate;

	public Delete(JSONObject data) throws JSONException {
		super(data);
		delDate = data.getString("del_date");
	}

	public String getDelDate() {
		return delDate;
	}
}
