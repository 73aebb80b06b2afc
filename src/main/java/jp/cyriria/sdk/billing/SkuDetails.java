package jp.cyriria.sdk.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store describes it; toString() is "SkuDetails:" and the store's JSON.
 */
public class SkuDetails {
    String mSku;
    String mPrice;
    String mJson;

    public SkuDetails(String json) throws JSONException {
        mJson = json;
        JSONObject o = new JSONObject(json);
        // Missing fields become "", not null; products are keyed by this id.
        mSku = o.optString("productId");
        mPrice = o.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
