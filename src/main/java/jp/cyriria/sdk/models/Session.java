/*
 * Holds a login session read from JSON: session and user ids, expiry, store and locale settings,
 * tokens, a Photon app id, and four integer revision values. Every listed key must be present, or
 * the constructor throws JSONException. Four string fields are then normalized.
 */
package jp.cyriria.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Session extends Model {
	public String sessionId;
	public String guid;
	public String appId;
	public String platform;
	public String expDate;
	public String store;
	public String lang;
	public String storeAppId;
	public String storeKey;
	public String country;
	public String resetToken;
	public String identityToken;
	public int identityTokenDuration;
	public int usepolicyRev;
	public int tradelawRev;
	public int currencyRev;
	public int privacypolicyRev;
	public String photonAppId;

	public Session() {
	}

	public Session(JSONObject data) throws JSONException {
		super(data);
		sessionId = data.getString("session_id");
		guid = data.getString("guid");
		appId = data.getString("app_id");
		platform = data.getString("platform");
		expDate = data.getString("exp_date");
		store = data.getString("store");
		lang = data.getString("lang");
		storeAppId = data.getString("store_app_id");
		storeKey = data.getString("store_key");
		country = data.getString("country");
		resetToken = data.getString("reset_token");
		identityToken = data.getString("identity_token");
		// This value and the four revision values below must be numeric, or JSONException is
		// thrown.
		identityTokenDuration = data.getInt("identity_token_duration");
		usepolicyRev = data.getInt("usepolicy_rev");
		tradelawRev = data.getInt("tradelaw_rev");
		currencyRev = data.getInt("currency_rev");
		privacypolicyRev = data.getInt("privacypolicy_rev");
		photonAppId = data.getString("photon_app_id");

		// The literal text null in storeAppId, storeKey, resetToken or identityToken becomes a
		// Java null. Other string fields, such as expDate, keep that text as it is.
		if (storeAppId.equals("null")) {
			storeAppId = null;
		}

		if (storeKey.equals("null")) {
			storeKey = null;
		}

		if (resetToken.equals("null")) {
			resetToken = null;
		}

		if (identityToken.equals("null")) {
			identityToken = null;
		}
	}
}
