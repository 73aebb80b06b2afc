/*
 * Builds a typed list from a JSON response by calling each element type's JSONObject constructor
 * through reflection, or wraps a list that already exists. It keeps the source JSON so that
 * getData and toString can return it. A list made from a plain ArrayList has no source JSON.
 */
package jp.cyriria.sdk.models;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelList<T> {
	protected List<T> list;
	protected int totalCount;
	protected JSONObject data;

	public ModelList(Class<? extends T> impl, JSONObject data) throws JSONException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException,
			InvocationTargetException {
		this.data = data;
		list = new ArrayList<T>();
		// This value is taken from total_count and not from the array length, so it can differ
		// from list.size().
		totalCount = data.getInt("total_count");

		JSONArray jArr = data.getJSONArray("list");
		if (jArr != null && jArr.length() > 0) {
			// The constructor is looked up only when the array is non-empty. An impl with no
			// public JSONObject constructor therefore fails with NoSuchMethodException only when
			// there are elements to build.
			Constructor<? extends T> constructor = impl.getConstructor(JSONObject.class);
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject jObj = jArr.getJSONObject(i);
				T model = constructor.newInstance(jObj);
				list.add(model);
			}
		}
	}

	/**
	 * A null list is stored as it is and leaves totalCount at 0, and getList then returns null.
	 */
	public ModelList(ArrayList<T> list) {
		this.data = null;
		this.list = list;
		if (list != null) {
			this.totalCount = list.size();
		}
	}

	public List<T> getList() {
		return list;
	}

	public T getModel(int position) {
		return list.get(position);
	}

	public int getTotalCount() {
		return totalCount;
	}

	public JSONObject getData() {
		return data;
	}

	@Override
	public String toString() {
		return (data != null) ? data.toString() : this.getClass().getName();
	}
}
