/*
 * Holds paid and free currency counts parsed from the paid_quantity and free_quantity keys; the
 * JSON constructor calls Model first, and a missing or non-numeric value raises JSONException.
 */
package jp.cyriria.sdk.models.currencyinfo;

import jp.cyriria.sdk.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

/** Currency Model */
public class Currency extends Model {

    /** 有料通貨数 */
    public int paidQuantity;

    /** 無料通貨数 */
    public int freeQuantity;

    public Currency() {
        super();
    }

    public Currency(JSONObject jsonObject) throws JSONException {
        super(jsonObject);

        this.paidQuantity = jsonObject.getInt("paid_quantity");
        this.freeQuantity = jsonObject.getInt("free_quantity");
    }

}
