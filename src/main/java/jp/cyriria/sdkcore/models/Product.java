/*
 * Product definition parsed from JSON, with payment and currency as ints; skuDetails is never set
 * here and starts null.
 */
package jp.cyriria.sdkcore.models;

import jp.cyriria.sdk.billing.SkuDetails;
import jp.cyriria.sdk.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

public class Product extends Model
{
    public String productId;
    public String name;
    public String type;
    public int payment;
    public int currency;
    public String purchaseType;
    public SkuDetails skuDetails;

    /**
     * No-arg constructor leaves every field at its default, for code that fills fields directly.
     */
    public Product()
    {
    }

    public Product(JSONObject data) throws JSONException
    {
        super(data);
        productId = data.getString("product_id");
        name = data.getString("name");
        type = data.getString("type");
        payment = data.getInt("payment");
        currency = data.getInt("currency");
        purchaseType = data.getString("purchase_type");
    }
}
