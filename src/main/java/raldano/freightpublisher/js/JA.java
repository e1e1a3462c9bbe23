package raldano.freightpublisher.js;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON array of objects. getObject shares the stored object, so a put on it shows in the list.
 */
public class JA {
    private JSONArray mArray;

    public JA() {
        mArray = new JSONArray();
    }

    /**
     * Text that is not a JSON array gives an empty list.
     */
    public JA(String text) {
        JSONArray array;
        try {
            array = new JSONArray(text);
        } catch (Exception e) {
            array = new JSONArray();
        }
        mArray = array;
    }

    public int length() {
        return mArray.length();
    }

    /**
     * An element that is not an object gives an empty JSON.
     */
    public JSON getObject(int index) {
        return new JSON(mArray.optJSONObject(index));
    }

    public void add(JSON json) {
        mArray.put(json.getJSONObject());
    }

    public void clear() {
        mArray = new JSONArray();
    }

    @Override
    public String toString() {
        return mArray.toString();
    }
}
