package raldano.freightpublisher.android;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import org.json.JSONObject;

/**
 * Base of the app's fragments: JSON and image requests through the app's Volley queue. A request
 * made while the fragment has no activity is not sent.
 */
public class MFra extends Fragment {

    public interface RequestCallback extends BaseRequestCallback {
    }

    /**
     * needWaitToast is accepted for the callers' sake and shows nothing; the callback may be null.
     */
    public void _jsonRequest(int method, String url, JSONObject data, Object tag, boolean needWaitToast, RequestCallback requestCallback) {
        Context context = getActivity();
        if (context != null) {
            Requests.jsonRequest(context, method, url, data, tag, requestCallback);
        }
    }

    public void _imgRequest(String url, Object tag, boolean needWaitToast, ImageView imageView, RequestCallback requestCallback) {
        Context context = getActivity();
        if (context != null) {
            Requests.imgRequest(context, url, tag, imageView, requestCallback);
        }
    }
}
