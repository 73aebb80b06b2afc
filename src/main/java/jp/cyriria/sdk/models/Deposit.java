/*
 * Holds a deposit record read from JSON, with field names that match the response keys exactly.
 * All nine keys are required and read as strings, including ins_date and last_mod_date, which are
 * kept as raw text and not parsed as dates.
 */
package jp.cyriria.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Deposit extends Model {
	public String app_id;
	public String deposit_id;
	public String guid;
	public String managed_type;
	public String platform;
	public String product_id;
	public String status;
	public String ins_date;
	public String last_mod_date;

	public Deposit() {
	}

	public Deposit(JSONObject data) throws JSONException {
		super(data);
		app_id = data.getString("app_id");
		deposit_id = data.getString("deposit_id");
		guid = data.getString("guid");
		managed_type = data.getString("managed_type");
		platform = data.getString("platform");
		product_id = data.getString("product_id");
		status = data.getString("status");
		ins_date = data.getString("ins_date");
		last_mod_date = data.getString("last_mod_date");
	}
}
