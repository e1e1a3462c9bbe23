/*
 * Lets the user rate an order with a star score, four yes/no flags and a free-text comment, then
 * posts them as one JSON request. onCreate reads three ids from the launching intent and then
 * calls init. init wires the views and keeps four string flags in step with their checkboxes. On
 * submit, submit gathers the form into a body and doRequest sends it, showing a dialog for the
 * outcome. On success the activity sets result code 129 and closes once the dialog is confirmed.
 */
package raldano.freightpublisher.android;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;

import raldano.freightpublisher.js.JSON;
import raldano.freightpublisher.js.LoadJSON;

import org.json.JSONObject;

public class ADoEvaluate extends MAct implements View.OnClickListener {
    Button _bt_submit;
    EditText _et_comment;
    RatingBar _ra_score;
    CheckBox _ck_carDescripe;
    CheckBox _ck_response;
    CheckBox _ck_service;
    CheckBox _ck_deliveryTime;
    /**
     * Read once in onCreate from the intent extras and copied unchanged into every submission.
     */
    String fbzId, cyzId, orderId;
    /**
     * Each flag holds the text "0" or "1", the form the request body carries; only the checkbox
     * listeners in init change them.
     */
    String isCarChecked;
    String isResponseChecked;
    String isServiceChecked;
    String isDeliveryTimeChecked;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_doevaluate);
        fbzId = getIntent().getStringExtra("fbzId");
        cyzId = getIntent().getStringExtra("cyzId");
        orderId = getIntent().getStringExtra("orderId");
        init();
    }

    private void init() {
        _initActionBar();

        _ra_score = (RatingBar) findViewById(R.id._ra_score);
        // Starts at five stars, so a user who never touches the bar submits the top score.
        _ra_score.setRating(5);
        _ck_carDescripe = (CheckBox) findViewById(R.id._ck_carDescripe);
        _ck_response = (CheckBox) findViewById(R.id._ck_response);
        _ck_service = (CheckBox) findViewById(R.id._ck_service);
        _ck_deliveryTime = (CheckBox) findViewById(R.id._ck_deliveryTime);
        _et_comment = (EditText) findViewById(R.id._et_comment);
        _bt_submit = (Button) findViewById(R.id._bt_submit);
        _bt_submit.setOnClickListener(this);


        // The flag starts at "0" and changes only when the box is toggled, so it matches the box
        // only if the box starts unchecked; submit then reads the flag instead of querying the
        // view.
        isCarChecked = "0";
        _ck_carDescripe.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    isCarChecked = "1";
                } else {
                    isCarChecked = "0";
                }
            }
        });

        isResponseChecked = "0";
        _ck_response.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    isResponseChecked = "1";
                } else {
                    isResponseChecked = "0";
                }
            }
        });

        isServiceChecked = "0";
        _ck_service.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    isServiceChecked = "1";
                } else {
                    isServiceChecked = "0";
                }
            }
        });

        isDeliveryTimeChecked = "0";
        _ck_deliveryTime.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    isDeliveryTimeChecked = "1";
                } else {
                    isDeliveryTimeChecked = "0";
                }
            }
        });

    }

    /**
     * Reuses the shared action bar: the left slot gets a cancel icon and routes to onClick, which
     * finishes without sending, and the centre shows the screen title.
     */
    private void _initActionBar() {
        ImageView ivLeft = (ImageView) findViewById(R.id._iv_left);
        View liLeft = findViewById(R.id._li_left);
        ivLeft.setImageResource(R.drawable.img_cancel);
        liLeft.setVisibility(View.VISIBLE);
        liLeft.setOnClickListener(this);
        TextView _tv_center = (TextView) findViewById(R.id._tv_center);
        _tv_center.setVisibility(View.VISIBLE);
        _tv_center.setText(R.string.evaluate);
    }


    private void submit() {
        String content = _et_comment.getText().toString();
        // The float rating is cast to int, truncating a partial star, so 4.5 is sent as "4".
        String score = (int) _ra_score.getRating() + "";
        LoadJSON lj = new LoadJSON();
        // The vehicle-description box is sent under the key "trueness"; the other keys match the
        // flag names, and AEvaluate reads the same four keys back for its second tab.
        lj.put("trueness", isCarChecked);
        lj.put("response", isResponseChecked);
        lj.put("service", isServiceChecked);
        lj.put("onTime", isDeliveryTimeChecked);
        lj.put("fbzId", fbzId);
        lj.put("cyzId", cyzId);
        lj.put("orderId", orderId);
        lj.put("score", score);
        lj.put("content", content);
        doRequest(lj.getJSON());
    }


    private void doRequest(JSONObject data) {
        String url = "http://203.0.113.10:8080/ylgj/comment/fbz/comment";
        // The callback receives a JSONObject whose "state" field decides between the success and
        // error dialogs.
        _jsonRequest(Request.Method.POST, url, data, "evaluate", true, new RequestCallback() {

            @Override
            public void onRequestSuccess(Object result) {
                JSON j = new JSON((JSONObject) result);
                // Any state other than "0" shows the server's "message" and leaves the form
                // filled, so the user can edit and submit again.
                if (j.getString("state").equals("0")) {
                    final SweetAlertDialog sad = new SweetAlertDialog(ADoEvaluate.this, SweetAlertDialog.SUCCESS_TYPE);
                    sad.setTitleText("评价提交成功");
                    sad.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // Closes the dialog before finishing so it is not left attached to a
                            // finishing activity.
                            sad.cancel();
                            ADoEvaluate.this.finish();
                        }
                    });
                    sad.show();
                    // The result is set while the dialog is showing, so the caller receives 129
                    // when the confirm click finishes the activity.
                    setResult(129);
                } else {
                    new SweetAlertDialog(ADoEvaluate.this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(j.getString("message")).show();
                }
            }

            @Override
            public void onRequestFailed(int errorCode, String msg) {
                // A failed request shows the message passed to the callback and keeps the screen
                // open.
                new SweetAlertDialog(ADoEvaluate.this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(msg).show();
            }
        });
    }


    @Override
    public void onClick(View view) {
        // Two views share this listener: the submit button sends the form and the left action-bar
        // slot closes the screen.
        switch (view.getId()) {
            case R.id._bt_submit:
                submit();
                break;
            case R.id._li_left:
                finish();
                break;
        }
    }
}
