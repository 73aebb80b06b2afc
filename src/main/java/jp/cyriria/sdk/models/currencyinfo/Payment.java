/*
 * Reads the same two keys as Currency into the same two int fields; the no-argument constructor
 * leaves both counts at 0, and a missing or non-numeric value raises JSONException.
 */
package jp.cyriria.sdk.models.currencyinfo;

import jp.cyriria.sdk.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

/** Payment Model */
public class Payment extends Model {

    /** 有料通貨数 */
    public int paidQuantity;

    /** 無料通貨数 */
    public int freeQuantity;

    public Payment() {
        super();
    }

    public Payment(JSONObject jsonObject) throws JSONException {
        super(jsonObject);

        this.paidQuantity = jsonObject.getInt("paid_quantity");
        this.freeQuantity = jsonObject.getInt("free_quantity");
    }

}
