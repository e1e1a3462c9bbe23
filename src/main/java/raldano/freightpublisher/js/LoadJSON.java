package raldano.freightpublisher.js;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a request body. A null value leaves its key out.
 */
public class LoadJSON {
    private JSONObject mObject = new JSONObject();

    public void put(String key, Object value) {
        try {
            mObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getJSON() {
        return mObject;
    }

    public String getJSONString() {
        return mObject.toString();
    }
}
