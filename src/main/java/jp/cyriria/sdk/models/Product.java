/*
 * Holds a product entry read from JSON: id, name, type and two integer amounts, payment and
 * currency. Neither constructor sets skuDetails, so it stays null here.
 */
package jp.cyriria.sdk.models;

import jp.cyriria.sdk.billing.SkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class Product extends Model {
	public String productId;
	public String name;
	public String type;
	public int payment;
	public int currency;
	public SkuDetails skuDetails;

	public Product() {
	}

	public Product(JSONObject data) throws JSONException {
		super(data);
		productId = data.getString("product_id");
		name = data.getString("name");
		type = data.getString("type");
		payment = data.getInt("payment");
		currency = data.getInt("currency");
	}
}
