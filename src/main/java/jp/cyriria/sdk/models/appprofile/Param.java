/*
 * Holds a key, value and label read from a JSON object; the JSON constructor passes the object to
 * Model first, and a missing key raises JSONException.
 */
package jp.cyriria.sdk.models.appprofile;

import jp.cyriria.sdk.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

public class Param extends Model {

    //---- Properties
    public String key;
    public String value;
    public String label;

    public Param(){
        super();
    }
    public Param(JSONObject jsonObject) throws JSONException {
        super(jsonObject);

        this.key = jsonObject.getString("key");
        this.value = jsonObject.getString("value");
        this.label = jsonObject.getString("label");
    }

}
