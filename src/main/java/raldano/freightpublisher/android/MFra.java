package raldano.freightpublisher.android;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import org.json.JSONObject;

/**
 * Base of the app's fragments: JSON and image requests through the app's Volley queue. A request
 * made while the fragment has no activity is not sent, and an answer that arrives after the
 * fragment has left its activity is dropped.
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
            Requests.jsonRequest(context, method, url, data, tag, whileAdded(requestCallback));
        }
    }

    public void _imgRequest(String url, Object tag, boolean needWaitToast, ImageView imageView, RequestCallback requestCallback) {
        Context context = getActivity();
        if (context != null) {
            Requests.imgRequest(context, url, tag, imageView, whileAdded(requestCallback));
        }
    }

    private BaseRequestCallback whileAdded(final RequestCallback callback) {
        return callback == null ? null : new BaseRequestCallback() {
            @Override
            public void onRequestSuccess(Object response) {
                if (isAdded()) {
                    callback.onRequestSuccess(response);
                }
            }

            @Override
            public void onRequestFailed(int responseCode, String message) {
                if (isAdded()) {
                    callback.onRequestFailed(responseCode, message);
                }
            }
        };
    }
}
