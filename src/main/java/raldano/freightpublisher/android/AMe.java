/*
 * Shows the "Me" menu. Its rows open personal info, the info center, evaluation management and
 * about, the left item goes back, and the right item opens settings. A red dot marks unread
 * messages: the unread count is fetched in onCreate and again on every onResume, and is stored on
 * the application object. A single onClick switch on the view id handles all the navigation
 * clicks.
 */
package raldano.freightpublisher.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;

import raldano.freightpublisher.FreightPublisherApp;
import raldano.freightpublisher.js.JSON;
import raldano.freightpublisher.js.LoadJSON;
import raldano.freightpublisher.sundry.CharacterCheck;

import org.json.JSONObject;

public class AMe extends MAct implements View.OnClickListener {
    /**
     * Found before showReddot runs, because the request callbacks set its visibility.
     */
    ImageView _iv_me_reddot;

    /**
     * Reused for every navigation target in onClick; each click overwrites it.
     */
    private Intent mIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_me);

        _iv_me_reddot = (ImageView) findViewById(R.id._iv_me_reddot);
        _initActionBar();
        initLayout();
        showReddot();
    }

    /**
     * Posts userType "1" and the login id, then stores whatever unReadMsgCnt comes back on the
     * application, even when it is empty. For example "3" shows the dot, while "0" or an empty
     * value hides it; a failed request also hides it.
     */
    private void showReddot() {
        final String id = ((FreightPublisherApp) getApplication()).getLoginId();
        LoadJSON lj = new LoadJSON();

        lj.put("userType", "1");
        lj.put("id", id);
        _jsonRequest(Request.Method.POST, "http://203.0.113.10:8080/ylgj/user/getUnreadMsgCnt", lj.getJSON(), "isShowReddot", true, new RequestCallback() {
            @Override
            public void onRequestSuccess(Object result) {
                FreightPublisherApp app = (FreightPublisherApp) getApplication();
                String msgCnt = new JSON((JSONObject) result).getString("unReadMsgCnt");
                app.setUnreadMsgCnt(msgCnt);

                if ("0".equals(msgCnt) || CharacterCheck.isNull(msgCnt)) {
                    _iv_me_reddot.setVisibility(View.INVISIBLE);
                } else {
                    _iv_me_reddot.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onRequestFailed(int errorCode, String msg) {
                _iv_me_reddot.setVisibility(View.INVISIBLE);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        showReddot();
    }

    private void _initActionBar() {
        TextView _tv_center = (TextView) findViewById(R.id._tv_center);
        _tv_center.setVisibility(View.VISIBLE);
        _tv_center.setText(R.string.me);
        View _li_left = findViewById(R.id._li_left);
        _li_left.setVisibility(View.VISIBLE);
        _li_left.setOnClickListener(this);
        final ImageView iv = (ImageView) findViewById(R.id._iv_left);
        // Shows the pressed back image on touch-down and restores the normal image on up or
        // cancel. Returning false lets the click listener still get the event, so onClick can
        // finish the activity.
        _li_left.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        iv.setImageDrawable(getResources().getDrawable(R.drawable.img_back_chk));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        iv.setImageDrawable(getResources().getDrawable(R.drawable.img_back));
                        break;
                }
                return false;
            }
        });

        ((ImageView) findViewById(R.id._iv_left)).setImageResource(R.drawable.img_back);

        View _li_right = findViewById(R.id._li_right);
        _li_right.setVisibility(View.VISIBLE);
        _li_right.setOnClickListener(this);
        ((ImageView) findViewById(R.id._iv_right)).setImageResource(R.drawable.me_setting_icon);
        TextView _tv_right = (TextView) findViewById(R.id._tv_right);
        _tv_right.setVisibility(View.VISIBLE);
        _tv_right.setText("设置");
    }

    private void initLayout() {
        findViewById(R.id._li_individualinfo).setOnClickListener(this);
        findViewById(R.id._li_infocenter).setOnClickListener(this);
        findViewById(R.id._li_evaluatemanage).setOnClickListener(this);
        findViewById(R.id._li_aboutus).setOnClickListener(this);
    }

    /**
     * Every registered view, including the action-bar items, sends its click here; an unmatched id
     * does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id._li_individualinfo:
                mIntent = new Intent(AMe.this, AIndividualInfo.class);
                startActivity(mIntent);
                break;

            case R.id._li_evaluatemanage:
                mIntent = new Intent(AMe.this, AEvaluate.class);
                startActivity(mIntent);
                break;

            case R.id._li_infocenter:
                mIntent = new Intent(AMe.this, AInfoCenter.class);
                startActivity(mIntent);
                break;

            case R.id._li_aboutus:
                mIntent = new Intent(AMe.this, AAbout.class);
                startActivity(mIntent);
                break;
            case R.id._li_left:
                finish();
                break;
            case R.id._li_right:
                mIntent = new Intent(AMe.this, ASettings.class);
                startActivity(mIntent);
                break;
        }
    }
}
