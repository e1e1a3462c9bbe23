package raldano.freightpublisher.android;

import android.app.Activity;
import android.widget.ImageView;

import org.json.JSONObject;

/**
 * Base of the app's screens: JSON and image requests through the app's Volley queue.
 */
public class MAct extends Activity {

    public interface RequestCallback extends BaseRequestCallback {
    }

    /**
     * needWaitToast is accepted for the callers' sake and shows nothing; the callback may be null.
     */
    public void _jsonRequest(int method, String url, JSONObject data, Object tag, boolean needWaitToast, RequestCallback requestCallback) {
        Requests.jsonRequest(this, method, url, data, tag, requestCallback);
    }

    public void _imgRequest(String url, Object tag, boolean needWaitToast, ImageView imageView, RequestCallback requestCallback) {
        Requests.imgRequest(this, url, tag, imageView, requestCallback);
    }
}
