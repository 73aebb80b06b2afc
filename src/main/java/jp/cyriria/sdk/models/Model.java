package jp.cyriria.sdk.models;

import org.json.JSONObject;

/**
 * Base of the server models: keeps the JSON it was read from, which is what goes to Unity.
 */
public class Model {
	/** transient: Gson must not write it into request parameters. */
	protected transient JSONObject data;

	public Model() {
	}

	public Model(JSONObject data) {
		this.data = data;
	}

	public JSONObject getData() {
		return data;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	@Override
	public String toString() {
		// Falls back to the class name when there is no JSON, e.g. for a model built empty.
		return (data != null) ? data.toString() : this.getClass().getName();
	}
}
