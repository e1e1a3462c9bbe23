/*
 * Lets the logged-in user see or enter an invitation code. On create, loadData asks the server for
 * the user's current code; an empty answer shows the submit button, otherwise the code is shown in
 * a locked field. Submitting posts the typed code with the login id behind a modal progress
 * dialog. A server reply reaches the handler, which dismisses the progress dialog and shows a
 * success or warning dialog with messageStr. A failed request shows an error dialog directly.
 */
package raldano.freightpublisher.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;

import raldano.freightpublisher.FreightPublisherApp;
import raldano.freightpublisher.js.JSON;
import raldano.freightpublisher.js.LoadJSON;
import raldano.freightpublisher.sundry.CharacterCheck;

import org.json.JSONObject;

public class AInvitationCode extends MAct {

  EditText _et_code;
  Button _bt_submit;

  private JSON mData;
  /**
   * Holds the server's reply text for the handler's dialogs; it is set in the submit callback.
   */
  String messageStr = "";
  /**
   * Created on first use and reused for later submissions.
   */
  private SweetAlertDialog progDialog = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_invitation_code);

    _initActionBar();

    initLayout();

    loadData();
  }

  private void _initActionBar() {
    TextView tvCenter = (TextView) findViewById(R.id._tv_center);
    ImageView ivLeft = (ImageView) findViewById(R.id._iv_left);
    View liLeft = findViewById(R.id._li_left);
    tvCenter.setVisibility(View.VISIBLE);
    tvCenter.setText(R.string.invaticode);
    ivLeft.setImageResource(R.drawable.img_cancel);
    liLeft.setVisibility(View.VISIBLE);
    liLeft.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  private void loadData() {
    LoadJSON lj = new LoadJSON();
    String id = ((FreightPublisherApp) getApplication()).getLoginId();
    // The login id is sent as fbzId; the same key is used for the submit request.
    lj.put("fbzId", id);
    _jsonRequest(Request.Method.POST, "http://203.0.113.10:8080/ylgj/user/getFbzCode", lj.getJSON(), "getCode", false,
        new RequestCallback() {

      @Override
      public void onRequestSuccess(Object result) {
        JSON temp = new JSON((JSONObject) result);
        // When state is not "0", or the request fails, the field and button stay as the layout
        // defines them.
        if (temp.getString("state").equals("0")) {
          String code = temp.getString("invatiCode");
          // No stored code means the user may still enter one; an existing code is shown and
          // cannot be edited.
          if (CharacterCheck.isNull(code))
            _bt_submit.setVisibility(View.VISIBLE);
          else {
            _et_code.setText(code);
            _et_code.setEnabled(false);
          }
        }
      }

      @Override
      public void onRequestFailed(int errorCode, String msg) {
      }

    });
  }

  /**
   * Message 1 shows a success dialog and message 2 a warning dialog. Both dismiss the progress
   * dialog first and read messageStr at the moment the message is handled.
   */
  private Handler handler = new Handler() {
    public void handleMessage(Message msg) {
      super.handleMessage(msg);

      switch (msg.what) {
      case 1:
        dissmissProgressDialog();
        new SweetAlertDialog(AInvitationCode.this, SweetAlertDialog.SUCCESS_TYPE).setTitleText(messageStr)
            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
              @Override
              public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.cancel();
              }
            }).show();
        break;
      case 2:
        dissmissProgressDialog();
        new SweetAlertDialog(AInvitationCode.this, SweetAlertDialog.WARNING_TYPE).setTitleText(messageStr)
            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
              @Override
              public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.cancel();
              }
            }).show();
        break;
      }
    }
  };

  private void showProgressDialog() {
    if (progDialog == null)
      progDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
    // Not cancelable, so the dialog stays up until a callback or the handler dismisses it.
    progDialog.setCancelable(false);
    progDialog.setTitleText("正在提交...");
    progDialog.show();
  }

  private void dissmissProgressDialog() {
    // Does nothing when no submission has created the dialog yet.
    if (progDialog != null)
      progDialog.dismiss();
  }

  private void initLayout() {
    _et_code = (EditText) findViewById(R.id._et_code);
    _bt_submit = (Button) findViewById(R.id._bt_submit);

    _bt_submit.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        LoadJSON lj = new LoadJSON();
        String code = _et_code.getText().toString();
        // Input rejected by CharacterCheck.isNull gets a warning and sends no request.
        if (CharacterCheck.isNull(code))
          new SweetAlertDialog(AInvitationCode.this, SweetAlertDialog.WARNING_TYPE).setTitleText("请输入邀请码").show();
        else {
          lj.put("fbzId", ((FreightPublisherApp) getApplication()).getLoginId());
          lj.put("code", code);
          showProgressDialog();
          _jsonRequest(Request.Method.POST, "http://203.0.113.10:8080/ylgj/user/submitFbzCode", lj.getJSON(), "code", false,
              new RequestCallback() {

            @Override
            public void onRequestSuccess(Object result) {
              JSON temp = new JSON((JSONObject) result);
              if (temp.getString("state").equals("0")) {
                Message m = handler.obtainMessage();
                m.what = 1;
                handler.sendMessage(m);

                messageStr = temp.getString("message");

                // After a successful submit the button is hidden and the field locked, so the same
                // code cannot be sent again.
                _bt_submit.setVisibility(View.GONE);
                _et_code.setEnabled(false);
              } else {
                // A state other than "0" shows the server's message as a warning; the field stays
                // editable for another try.
                Message m = handler.obtainMessage();
                m.what = 2;
                handler.sendMessage(m);

                messageStr = temp.getString("message");
              }
            }

            @Override
            public void onRequestFailed(int errorCode, String msg) {
              // Network or request errors skip the handler and show the callback's msg right away.
              dissmissProgressDialog();
              new SweetAlertDialog(AInvitationCode.this, SweetAlertDialog.ERROR_TYPE).setTitleText(msg).show();
            }
          });
        }
      }
    });

  }
}
