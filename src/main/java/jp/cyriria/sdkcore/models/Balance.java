/*
 * Holds one currency balance parsed from JSON, with separate paid and free counts beside the total
 * currency.
 */
package jp.cyriria.sdkcore.models;

import jp.cyriria.sdk.models.Model;
import org.json.JSONException;
import org.json.JSONObject;

public class Balance  extends Model
{
    public String guid;
    public String platform;
    public String appId;
    public int currency;
    public int paidCurrency;
    public int freeCurrency;

    public Balance(JSONObject data) throws JSONException
    {
        super(data);
        // Every key is required: a missing or mistyped one makes getString or getInt throw
        // JSONException out of the constructor.
        guid = data.getString("guid");
        platform = data.getString("platform");
        appId = data.getString("app_id");
        currency = data.getInt("currency");
        paidCurrency = data.getInt("paid_currency");
        freeCurrency = data.getInt("free_currency");
    }
}
