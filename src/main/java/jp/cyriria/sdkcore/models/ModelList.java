/*
 * Holds a list of models with a count: the JSON constructor reads total_count and builds one T per
 * entry of the list array by reflectively calling impl's public JSONObject constructor, while the
 * other constructor wraps an existing list. getTotalCount is total_count as sent for JSON input,
 * but the list size for a wrapped list.
 */
package jp.cyriria.sdkcore.models;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelList<T>
{
    protected JSONObject data;
    protected List<T> list;
    protected int totalCount;

    @SuppressWarnings("unchecked")
    public ModelList(Class<? extends T> impl, JSONObject data) throws JSONException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException
    {
        this.data = data;
        list = new ArrayList<T>();
        totalCount = data.getInt("total_count");

        JSONArray jsonArray = data.getJSONArray("list");
        // An empty array returns before the constructor lookup, so impl needs a JSONObject
        // constructor only when entries exist.
        if (jsonArray == null || jsonArray.length() <= 0) return;
        Constructor<? extends T> c = impl.getConstructor(new Class[] { JSONObject.class });

        for(int i = 0; i < jsonArray.length(); i++)
        {
            JSONObject jsonObject = jsonArray.getJSONObject(i);

            // Any element constructor failure surfaces as InvocationTargetException and aborts the
            // whole list.
            T model = c.newInstance(jsonObject);
            list.add(model);
        }
    }

    public ModelList(ArrayList<T> _list) {
        data = null;
        list = _list;
        if( list != null ) totalCount = list.size();
    }

    public List<T> getList()
    {
        return list;
    }

    public T getModel(int index)
    {
        return list.get(index);
    }

    public int getTotalCount()
    {
        return totalCount;
    }

    public JSONObject getData()
    {
        return data;
    }

    public String toString()
    {
        return data != null ? data.toString() : this.getClass().getName();
    }
}
