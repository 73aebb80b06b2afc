/*
 * Maps a temporary AWS credential object, keyed AccessKeyId, SecretAccessKey, SessionToken and
 * Expiration, onto four strings. With no empty constructor, an instance exists only once all four
 * keys were read; a missing one raises JSONException.
 */
package jp.cyriria.sdk.models.internal;

import jp.cyriria.sdk.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

/** AWS を利用する場合に使用する Credential Model */
public class AWSCredential extends Model {

    /** アクセスキー */
    public String accessKey;
    /** セキュレートキー */
    public String secretKey;
    /** セッショントークン */
    public String sessionToken;
    /** キー有効期限 */
    public String keyExpire;

    public AWSCredential(JSONObject jsonObject) throws JSONException {
        super(jsonObject);

        this.accessKey = jsonObject.getString("AccessKeyId");
        this.secretKey = jsonObject.getString("SecretAccessKey");
        this.sessionToken = jsonObject.getString("SessionToken");
        // The expiry is kept as the raw string; nothing here parses it into a time.
        this.keyExpire = jsonObject.getString("Expiration");
    }

}
