/*
 * Holds a balance read from JSON: owner guid, platform, app id and three integer amounts from
 * currency, paid_currency and free_currency. There is no empty constructor, so every Balance comes
 * from a JSON object that has all six keys.
 */
package jp.cyriria.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Balance extends Model {
	public String guid;
	public String platform;
	public String appId;
	public int currency;
	public int paidCurrency;
	public int freeCurrency;

	public Balance(JSONObject data) throws JSONException {
		super(data);
		guid = data.getString("guid");
		platform = data.getString("platform");
		appId = data.getString("app_id");
		currency = data.getInt("currency");
		paidCurrency = data.getInt("paid_currency");
		freeCurrency = data.getInt("free_currency");
	}
}
