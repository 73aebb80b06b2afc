/*
 * Holds agreement flags read from JSON: for each of four agreement types, a boolean and its
 * revision number, where the first boolean is read from the app key. All fields are final, so an
 * instance never changes after it is built.
 */
package jp.cyriria.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Terms extends Model {
	public final boolean app;
	public final int usepolicyRev;
	public final boolean tradelaw;
	public final int tradelawRev;
	public final boolean currency;
	public final int currencyRev;
	public final boolean privacypolicy;
	public final int privacypolicyRev;

	public Terms(JSONObject data) throws JSONException {
		super(data);
		app = data.getBoolean("app");
		usepolicyRev = data.getInt("usepolicy_rev");
		tradelaw = data.getBoolean("tradelaw");
		tradelawRev = data.getInt("tradelaw_rev");
		currency = data.getBoolean("currency");
		currencyRev = data.getInt("currency_rev");
		privacypolicy = data.getBoolean("privacypolicy");
		privacypolicyRev = data.getInt("privacypolicy_rev");
	}

	/**
	 * Gives read access to the app flag, which is also public.
	 */
	public boolean isApp() {
		return app;
	}
}
