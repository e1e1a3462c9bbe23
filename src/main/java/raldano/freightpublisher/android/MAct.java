package raldano.freightpublisher.android;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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

    /**
     * The title bar of a screen that only goes back: the title in the middle, back on the left.
     */
    protected void _initBackActionBar(CharSequence title) {
        TextView _tv_center = (TextView) findViewById(R.id._tv_center);
        _tv_center.setVisibility(View.VISIBLE);
        _tv_center.setText(title);

        View _li_left = findViewById(R.id._li_left);
        _li_left.setVisibility(View.VISIBLE);
        _li_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((ImageView) findViewById(R.id._iv_left)).setImageResource(R.drawable.img_back);
    }
}
