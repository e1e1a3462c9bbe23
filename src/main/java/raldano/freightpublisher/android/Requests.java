/*
 * jsonRequest and imgRequest each build a Volley request. Its success listener passes the result
 * to the callback, and its error listener goes through handleRequestError. The request is then
 * handed to add, which sets the retry policy and tag and queues it on SingletonRequestQueue's
 * queue. The queue lookup and the error strings use the application context, not the calling
 * screen's.
 */
package raldano.freightpublisher.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import raldano.freightpublisher.net.SingletonRequestQueue;
import raldano.freightpublisher.sundry.EncUtil;

import org.json.JSONObject;

/**
 * The one implementation of the base screens' requests: Volley through SingletonRequestQueue, a
 * 60 s timeout with Volley's default retry, the request tagged for cancelling, and failures
 * reported with the requesterror_* messages. A null callback drops both outcomes.
 */
final class Requests {
    /**
     * Largest width and height, in pixels, that ImageRequest decodes to; a larger image is scaled
     * down within this box.
     */
    private static final int IMAGE_MAX_SIZE = 1024;

    private Requests() {
    }

    static void jsonRequest(Context context, int method, String url, JSONObject data, Object tag, final BaseRequestCallback requestCallback) {
        // The application context outlives the calling screen, so the queue and the error messages
        // don't depend on that screen still existing.
        final Context appContext = context.getApplicationContext();
        JsonObjectRequest jsonRequest = new JsonObjectRequest(method, url, data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (null != requestCallback) {
                    requestCallback.onRequestSuccess(jsonObject);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The stack trace is logged even when there is no callback to tell.
                volleyError.printStackTrace();
                handleRequestError(appContext, volleyError, requestCallback);
            }
        });
        add(SingletonRequestQueue.getInstance(appContext), jsonRequest, tag);
    }

    /**
     * Loads an image into the view; on success the callback gets the Bitmap. The url is either a
     * full http(s) URL or, as the server sends image paths, a Base64-encoded path under /ylgj.
     */
    static void imgRequest(Context context, String url, Object tag, final ImageView imageView, final BaseRequestCallback requestCallback) {
        final Context appContext = context.getApplicationContext();
        RequestQueue queue = SingletonRequestQueue.getInstance(appContext);
        ImageRequest imageRequest = new ImageRequest(imageUrl(url), new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                // The view is filled before the callback runs, so the callback finds the image
                // already shown.
                if (null != imageView) {
                    imageView.setImageBitmap(bitmap);
                }
                if (null != requestCallback) {
                    requestCallback.onRequestSuccess(bitmap);
                }
            }
        }, IMAGE_MAX_SIZE, IMAGE_MAX_SIZE, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                handleRequestError(appContext, volleyError, requestCallback);
            }
        });
        add(queue, imageRequest, tag);
    }

    private static String imageUrl(String url) {
        // A null url yields an empty string instead of failing here.
        if (url == null) {
            return "";
        }
        String u = url.trim();
        if (u.startsWith("http://") || u.startsWith("https://")) {
            return u;
        }
        return SingletonRequestQueue.getServerUrl() + "/ylgj" + EncUtil.decodeBase64(u);
    }

    private static void add(RequestQueue queue, Request<?> request, Object tag) {
        // Each attempt waits up to 60000 ms, and Volley's default retry count and backoff apply on
        // top, so a slow server can be tried again before a TimeoutError reaches the callback.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag lets the caller cancel everything it started with the queue's cancelAll(tag).
        request.setTag(tag);
        queue.add(request);
    }

    /**
     * NoConnectionError extends NetworkError, so it is tested first.
     */
    static void handleRequestError(Context context, VolleyError error, BaseRequestCallback requestCallback) {
        if (null == requestCallback) {
            return;
        }
        // Each Volley error type maps to one ERROR_* code and its string. An error of none of
        // these types reports ERROR_OTHER with the error's own message, which may be null.
        if (error instanceof TimeoutError) {
            requestCallback.onRequestFailed(BaseRequestCallback.ERROR_TIMEOUT, context.getString(R.string.requesterror_timeout));
        } else if (error instanceof ParseError) {
            requestCallback.onRequestFailed(BaseRequestCallback.ERROR_PARSERESPONSE, context.getString(R.string.requesterror_pasererror));
        } else if (error instanceof NoConnectionError) {
            requestCallback.onRequestFailed(BaseRequestCallback.ERROR_NOCONNECTION, context.getString(R.string.requesterror_noconnection));
        } else if (error instanceof ServerError) {
            requestCallback.onRequestFailed(BaseRequestCallback.ERROR_SERVER, context.getString(R.string.requesterror_servererror));
        } else if ((error instanceof AuthFailureError) || (error instanceof NetworkError)) {
            requestCallback.onRequestFailed(BaseRequestCallback.ERROR_OTHER, context.getString(R.string.requesterror_other));
        } else {
            requestCallback.onRequestFailed(BaseRequestCallback.ERROR_OTHER, error.getMessage());
        }
    }
}
