/*
 * Holds a payment's paid and free quantities read from a JSON object after passing it to the base
 * model constructor.
 */
package jp.cyriria.sdkcore.models.currencyinfo;

import jp.cyriria.sdk.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

public class Payment  extends Model {
    public int paidQuantity;
    public int freeQuantity;

    public Payment() {
    }

    /**
     * Throws JSONException when either key is missing or not an integer.
     */
    public Payment(JSONObject data) throws JSONException {
        super(data);
        this.paidQuantity = data.getInt("paid_quantity");
        this.freeQuantity = data.getInt("free_quantity");
    }
}
