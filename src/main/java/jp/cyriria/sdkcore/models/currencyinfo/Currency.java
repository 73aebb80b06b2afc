/*
 * Holds a paid and a free currency quantity read from a JSON object after passing it to the base
 * model constructor.
 */
package jp.cyriria.sdkcore.models.currencyinfo;

import jp.cyriria.sdk.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

public class Currency extends Model {
    public int paidQuantity;
    public int freeQuantity;

    public Currency() {
    }

    /**
     * Throws JSONException when either key is missing or not an integer.
     */
    public Currency(JSONObject data) throws JSONException {
        super(data);
        this.paidQuantity = data.getInt("paid_quantity");
        this.freeQuantity = data.getInt("free_quantity");
    }

}
