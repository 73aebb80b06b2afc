/*
 * Holds an age-verification record read from JSON; the JSON constructor needs all four keys and
 * throws JSONException if any is missing, while the empty constructor leaves all fields null.
 */
package jp.cyriria.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

public class AgeVerification extends Model {
	public String platform;
	public String appId;
	public String birthmonth;
	public String monthlyTotalPayment;

	public AgeVerification() {
	}

	public AgeVerification(JSONObject data) throws JSONException {
		super(data);
		platform = data.getString("platform");
		appId = data.getString("app_id");
		birthmonth = data.getString("birthmonth");
		monthlyTotalPayment = data.getString("monthly_total_payment");
	}
}
