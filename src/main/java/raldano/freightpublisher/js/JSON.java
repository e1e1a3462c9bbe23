package raldano.freightpublisher.js;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object whose getString never returns null: a missing key or a null value gives "".
 */
public class JSON {
    private JSONObject mObject;

    public JSON(JSONObject object) {
        mObject = object == null ? new JSONObject() : object;
    }

    /**
     * Text that is not a JSON object gives an empty object.
     */
    public JSON(String text) {
        JSONObject object;
        try {
            object = new JSONObject(text);
        } catch (Exception e) {
            object = new JSONObject();
        }
        mObject = object;
    }

    public String getString(String key) {
        Object value = mObject.opt(key);
        if (value == null || value == JSONObject.NULL) {
            return "";
        }
        return String.valueOf(value);
    }

    public void put(String key, Object value) {
        try {
            mObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getJSONObject() {
        return mObject;
    }

    @Override
    public String toString() {
        return mObject.toString();
    }
}
