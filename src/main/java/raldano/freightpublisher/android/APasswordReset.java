/*
 * Sets a new password after a verification step. The intent's "data" extra carries JSON text with
 * the validation code and phone number; onCreate reads both once and they are sent back with the
 * new password. Submitting validates the two fields, posts the reset request and disables the
 * button until an answer arrives. On state "0" the screen returns the phone number and new
 * password to its caller as RESULT_OK and closes. On a server error or a failed request it shows
 * the message, clears both fields and re-enables the button.
 */
package raldano.freightpublisher.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;

import raldano.freightpublisher.Constants;
import raldano.freightpublisher.js.JSON;
import raldano.freightpublisher.js.LoadJSON;
import raldano.freightpublisher.sundry.CharacterCheck;
import raldano.freightpublisher.widget.MToast;

import org.json.JSONObject;

public class APasswordReset extends MAct implements Constants {
	EditText _et_newpassword;
	EditText _et_confirm;
	Button _bt_submit;

	MToast mMToast;

	String _feedbackcode;
	String _tel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_passwordreset);

		// 获得反馈的验证码
		JSON json = new JSON(this.getIntent().getStringExtra("data"));
		// Read before the views are set up, so these values stay fixed for the life of the screen
		// and are reused on every retry.
		_feedbackcode = json.getString("validateCode");
		_tel = json.getString("tel");

		_initActionBar();

		initLayout();
	}

	/**
	 * 设置头部导航栏
	 */
	private void _initActionBar() {
		TextView tvLeft = (TextView) findViewById(R.id._tv_left);
		ImageView ivLeft = (ImageView) findViewById(R.id._iv_left);
		View liLeft = findViewById(R.id._li_left);

		tvLeft.setVisibility(View.VISIBLE);
		tvLeft.setText(R.string.passwordreset);
		ivLeft.setImageResource(R.drawable.img_cancel);
		liLeft.setVisibility(View.VISIBLE);
		liLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initLayout() {
		_et_newpassword = (EditText) findViewById(R.id._et_newpassword);
		_et_confirm = (EditText) findViewById(R.id._et_confirm);
		_bt_submit = (Button) findViewById(R.id._bt_submit);

		_bt_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	/**
	 * Returns false when validation stops the submit and true once the request has been issued;
	 * the click handler ignores the result.
	 */
	private boolean submit() {
		final String password = _et_newpassword.getText().toString();
		String confirm = _et_confirm.getText().toString();

		if (CharacterCheck.isNull(password)) {
			new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
					.setTitleText(this.getResources().getString(
							R.string.passwordcannotbenull)).show();
			return false;
		}

		// Reached only after the non-empty check, so passwordCheck never receives an empty new
		// password.
		if (!CharacterCheck.passwordCheck(password, confirm)) {
			new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
					.setTitleText(
							this.getResources().getString(
									R.string.passwordconfirmcheckerror)).show();
			return false;
		}

		LoadJSON lj = new LoadJSON();
		lj.put("userType","1");
		lj.put("tel", _tel);
		lj.put("password", password);
		lj.put("validateCode", _feedbackcode);

		// userType is always sent as "1", as on the modify and registration screens; the stored
		// phone number identifies the account.
		_jsonRequest(Request.Method.POST, "http://203.0.113.1:8080/ylgj/user/fbz/reset_password",
				lj.getJSON(), "PasswordReset", false, new RequestCallback() {

					@Override
					public void onRequestSuccess(Object result) {
						JSON temp = new JSON((JSONObject) result);
						if (temp.getString("state").equals("0")) {
							Intent i = new Intent();
							i.putExtra("tel", _tel);
							i.putExtra("password", password);
							setResult(RESULT_OK, i);

							finish();
						} else {
							_bt_submit.setClickable(true);
							SweetAlertDialog sAlert = new SweetAlertDialog(
									APasswordReset.this,
									SweetAlertDialog.ERROR_TYPE);
							sAlert.setTitleText(temp.getString("message"))
									.show();
							_et_confirm.setText("");
							_et_newpassword.setText("");
						}
					}

					@Override
					public void onRequestFailed(int errorCode, String msg) {
						SweetAlertDialog sAlert = new SweetAlertDialog(
								APasswordReset.this,
								SweetAlertDialog.ERROR_TYPE);
						sAlert.setTitleText(msg).show();
						_et_confirm.setText("");
						_et_newpassword.setText("");
						_bt_submit.setClickable(true);
					}
				});
		// Disabled after the request call is made. Every path except success makes the button
		// clickable again, and success finishes the activity instead.
		_bt_submit.setClickable(false);
		return true;
	}
}
