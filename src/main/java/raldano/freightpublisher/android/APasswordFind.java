/*
 * Recovers a password in two steps: requesting a verification code for a phone number, then
 * submitting that code. The verify button is enabled when the phone field holds exactly 11
 * characters. Pressing it starts a Handler-driven countdown of 180 one-second ticks and posts the
 * number to request a code. Three shared flags keep the text watcher, the countdown and onRestart
 * in step. A successful submit opens APasswordReset with the phone and the returned validateCode,
 * and its RESULT_OK is passed back to this screen's caller.
 */
package raldano.freightpublisher.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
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

import org.json.JSONObject;

public class APasswordFind extends MAct implements Constants {
	EditText _et_phone, _et_verificationcode;
	Button _bt_submit, _tv_verify;
	private final int VERIFY_COUNTDOWN_TIME = 180;
	private final int VERIFY_TICK_TIME = 1000; // 每次减1用时1s，180秒
	/**
	 * Seconds left in the running countdown; stopVerifySuddenly sets it to 0 so that the next tick
	 * ends the countdown.
	 */
	private int mCurTime;
	int bg_bt_validate_active, bg_bt_validate_dead;
	/**
	 * True while the phone field holds 11 characters, or after onRestart; taps on the verify
	 * button are ignored while it is false.
	 */
	boolean mIsVerifyButtonActive = false;
	/**
	 * Set once a code has been requested, so that re-enabling the button shows the retry text
	 * instead of the get-code text; cleared when the number becomes invalid.
	 */
	boolean mVerifyBtClicked = false;
	/**
	 * True from verify() until the tick that takes mCurTime below 0; it prevents a second
	 * countdown and a second code request from starting.
	 */
	boolean mIsVerifyButtonCountingDown = false;
	Handler mHandler = new Handler(); // 倒计时用的

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_passwordfind);
		_initActionBar();
		initLayout();
		bg_bt_validate_active = getResources().getColor(R.color.bg_bt_validate_active);
		bg_bt_validate_dead = getResources().getColor(R.color.bg_bt_validate_dead);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 136 is the request code for APasswordReset; its RESULT_OK and data are forwarded to this
		// screen's caller before this screen finishes.
		if (requestCode == 136 && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When the user comes back to the screen, an idle button is re-enabled whatever the phone
		// length is; a running countdown is left to finish.
		if (mIsVerifyButtonCountingDown) {
			return;
		}
		mIsVerifyButtonActive = true;
		mIsVerifyButtonCountingDown = false;
		handleVerifyButton(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes any pending countdown tick so that the Runnable does not touch views after the
		// activity is destroyed.
		mHandler.removeCallbacksAndMessages(null);
	}

	private void _initActionBar() {
		TextView tvLeft = (TextView) findViewById(R.id._tv_left);
		ImageView ivLeft = (ImageView) findViewById(R.id._iv_left);
		View liLeft = findViewById(R.id._li_left);
		tvLeft.setVisibility(View.VISIBLE);
		tvLeft.setText(R.string.passwrodfind);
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
		_et_phone = (EditText) findViewById(R.id._et_tel);
		_et_verificationcode = (EditText) findViewById(R.id._et_verificationcode);
		_bt_submit = (Button) findViewById(R.id._bt_submit);
		_tv_verify = (Button) findViewById(R.id._tv_verify);

		_bt_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		_tv_verify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsVerifyButtonActive) {
					mVerifyBtClicked = true;
					verify();
				}
			}
		});
		_et_phone.addTextChangedListener(new TextWatcher() {
			// 目前文本框的长度
			int curLength = 0;
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				curLength = s.length();
				// Exactly 11 characters enables the verify button; any other length disables it
				// and cuts a running countdown short.
				if (curLength == 11) {
					handleVerifyButton(true);
				} else {
					handleVerifyButton(false);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	private void handleVerifyButton(boolean activate) {
		if (activate) {
			mIsVerifyButtonActive = true;
			if (mVerifyBtClicked) {
				_tv_verify.setText("重新获取");
			} else {
				_tv_verify.setText("获取验证码");
			}
			_tv_verify.setTextColor(getResources().getColor(R.color.cl_black));
		} else {
			// Zeroing mCurTime makes the next tick go below 0 and end the countdown; the posted
			// Runnable itself is not removed.
			if (mIsVerifyButtonCountingDown) {
				stopVerifySuddenly();
			}
			mIsVerifyButtonActive = false;
			mVerifyBtClicked = false;
			_tv_verify.setText("获取验证码");
			_tv_verify.setTextColor(getResources().getColor(R.color.txcl_plain));
		}
	}

	private void stopVerifySuddenly() {
		mCurTime = 0;
	}

	private void verify() {
		if (!mIsVerifyButtonCountingDown) {
			mIsVerifyButtonCountingDown = true;
			mCurTime = VERIFY_COUNTDOWN_TIME;
			_tv_verify.setText(VERIFY_COUNTDOWN_TIME + "秒");
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Trace: the counter starts at 180 and tick 1 shows "179秒". Tick 180 shows
					// "0秒", and tick 181 makes it -1. The button is then reset according to
					// whether the phone field still has 11 characters.
					if (--mCurTime < 0) {
						handleVerifyButton(_et_phone.length() == 11);
						mIsVerifyButtonCountingDown = false;
					} else {
						_tv_verify.setText(mCurTime + "秒");
						mHandler.postDelayed(this, VERIFY_TICK_TIME);
					}
				}
			}, VERIFY_TICK_TIME);
			// The code request is sent just after the countdown starts, so a failed request still
			// leaves the button locked until the countdown ends.
			LoadJSON lj = new LoadJSON();
			lj.put("tel", _et_phone.getText().toString());
			_jsonRequest(Request.Method.POST, "http://203.0.113.10:8080/ylgj/user/forgot_password/vcode", lj.getJSON(), "verify", false, new RequestCallback() {
				@Override
				public void onRequestSuccess(Object jsonObject) {
					JSON j = new JSON((JSONObject) jsonObject);
					// Any state other than "0" is shown as a failure with the server's message,
					// and the code field is cleared.
					if (!j.getString("state").equals("0")) {
						new SweetAlertDialog(APasswordFind.this, SweetAlertDialog.ERROR_TYPE).setTitleText("获取失败").setContentText(j.getString("message")).show();
						_et_verificationcode.setText("");
					}
				}
				@Override
				public void onRequestFailed(int errorType, String errorString) {
					new SweetAlertDialog(APasswordFind.this, SweetAlertDialog.ERROR_TYPE).setTitleText(errorString).show();
				}
			});
		}
	}

	private boolean submit() {
		final String tel = _et_phone.getText().toString();
		String vcode = _et_verificationcode.getText().toString();
		// 检查各输入框，验证码是否是空
		if (CharacterCheck.isNull(vcode)) {
			new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE).setTitleText(getResources().getString(R.string.hasyetinputvcode)).show();
			return false;
		}
		LoadJSON lj = new LoadJSON();
		// userType "1" is sent along with the phone and the code; a reply with state "0" carries a
		// validateCode that is forwarded to APasswordReset.
		lj.put("userType", "1");
		lj.put("tel", tel);
		lj.put("vcode", vcode);
		_jsonRequest(Request.Method.POST, "http://203.0.113.10:8080/ylgj/user/fbz/forgot_password", lj.getJSON(), "PasswordFind", false, new RequestCallback() {
			@Override
			public void onRequestSuccess(Object jsonObject) {
				_bt_submit.setClickable(true);
				JSON temp = new JSON((JSONObject) jsonObject);
				if (temp.getString("state").equals("0")) {
					Intent intent = new Intent(getApplicationContext(), APasswordReset.class);
					LoadJSON lj = new LoadJSON();
					lj.put("tel", tel);
					lj.put("validateCode", temp.getString("validateCode"));
					intent.putExtra("data", lj.getJSONString());
					startActivityForResult(intent, 136);
				} else {
					{
						_bt_submit.setClickable(true);
						new SweetAlertDialog(APasswordFind.this, SweetAlertDialog.ERROR_TYPE).setTitleText(temp.getString("message")).show();
						_et_phone.setText("");
						_et_verificationcode.setText("");
					}
				}
			}
			@Override
			public void onRequestFailed(int errorType, String errorString) {
				new SweetAlertDialog(APasswordFind.this, SweetAlertDialog.ERROR_TYPE).setTitleText(errorString).show();
				_et_phone.setText("");
				_et_verificationcode.setText("");
				_bt_submit.setClickable(true);
			}
		});
		// Submit is made unclickable once the request is queued and clickable again in both
		// callbacks, which blocks double submits while the reply is pending.
		_bt_submit.setClickable(false);
		return true;
	}
}
