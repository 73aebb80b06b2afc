/*
 * Holds a linked SNS account read from JSON, including its profile and a credential whose tokens
 * are handed out by getToken.
 */
package jp.cyriria.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSNS extends Model {
	public String guid;
	public String provider;
	public String externalUid;
	public String nickname;
	public JSONObject profile;
	public JSONObject credential_obj;
	public JSONObject credentialTokens;
	public String credentialSignature;

	public UserSNS() {
	}

	public UserSNS(JSONObject data) throws JSONException {
		super(data);
		guid = data.getString("guid");
		provider = data.getString("provider");
		externalUid = data.getString("external_uid");
		nickname = data.getString("nickname");
		profile = data.getJSONObject("profile");
		// The credential arrives as a string that holds JSON, so it is parsed separately, and it
		// must contain tokens and signature.
		credential_obj = new JSONObject(data.getString("credential"));
		credentialTokens = credential_obj.getJSONObject("tokens");
		credentialSignature = credential_obj.getString("signature");
	}

	/**
	 * Returns true after the JSON constructor succeeds and false after the empty constructor,
	 * because only the JSON constructor sets credential_obj.
	 */
	public Boolean hasValidToken() {
		return credential_obj != null;
	}

	public JSONObject getToken() {
		return hasValidToken() ? credentialTokens : null;
	}
}
