/*
 * Reads an identity id, token and token duration from snake_case JSON keys; as with AWSCredential
 * there is no empty constructor, and a missing key or non-numeric duration raises JSONException.
 */
package jp.cyriria.sdk.models.internal;

import jp.cyriria.sdk.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

/** AWS を利用する場合に使用する Identity Model */
public class AWSIdentity extends Model {

    public String identityId;
    public String identityToken;
    public int identityTokenDuration;

    public AWSIdentity(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        this.identityId = jsonObject.getString("identity_id");
        this.identityToken = jsonObject.getString("identity_token");
        this.identityTokenDuration = jsonObject.getInt("identity_token_duration");
    }

}
