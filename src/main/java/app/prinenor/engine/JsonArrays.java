/*
 * Builds a JSONArray of the given values in order, storing JSONObject.NULL for each null so that
 * positions are kept.
 */
package app.prinenor.engine;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class JsonArrays {
    public static final JSONArray toJsonArray(Object... values) {
        JSONArray arr = new JSONArray();
        for (Object value : values) {
            arr.put(value != null ? value : JSONObject.NULL);
        }
        return arr;
    }
}
