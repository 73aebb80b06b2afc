/*
 * Holds four device-identifier strings; both constructors only call Model's constructors, so no
 * field is read from the JSON object here and all four stay null until assigned.
 */
package jp.cyriria.sdk.models.internal;

import jp.cyriria.sdk.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

/** Credential Model */
public class Credential extends Model {

    /** UIID */
    public String uiid;

    /** Android Id */
    public String androidId;

    /** Sim シリアル番号 */
    public String simSerialNumber;

    /** UIID（追加ヘッダ用） */
    public String additionalUiid;

    public Credential() { super(); }

    public Credential(JSONObject jsobObject) throws JSONException { super(jsobObject); }

}
