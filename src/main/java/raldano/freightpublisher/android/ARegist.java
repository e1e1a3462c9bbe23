/*
 * Registers a new account in two steps that share the phone field. The code button posts the
 * number to the verification-code endpoint and starts a countdown on itself; the register button
 * then validates all fields and posts them with the code and the invitation code. The countdown
 * state lives in mCurTime and mIsVerifyButtonCountingDown and is driven by a Runnable on mHandler
 * that re-posts itself. Request callbacks end the countdown early by zeroing mCurTime. A
 * successful registration returns the phone number and password to the caller as RESULT_OK, and
 * every click is dispatched by view id in onClick.
 */
package raldano.freightpublisher.android;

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

/**
 * 注册
 * 
 */
public class ARegist extends MAct implements Constants, View.OnClickListener {
	// tel
	EditText _et_tel;
	// 密码
	EditText _et_password;
	// 验证码
	EditText _et_verificationcode;
	// 确认密码
	EditText _et_confirm;

	// 邀请码
	EditText _et_invaticode;

	// 注册提交
	Button _bt_regist;
	// 获取验证码按钮
	Button _tv_verify;

	// 验证码倒计时总时长180s
	private final int VERIFY_COUNTDOWN_TIME = 180;
	// 验证码一秒钟跳一次
	private final int VERIFY_TICK_TIME = 1000;
	// 获取验证码按钮的状态
	boolean mIsVerifyButtonActive = false;
	// 验证码按钮是否正在倒计时
	boolean mIsVerifyButtonCountingDown = false;
	// 验证码按钮被点击过
	boolean mVerifyBtClicked = false;
	// 获取验证码按钮的背景
	int bg_bt_validate_active;
	int bg_bt_validate_dead;
	// 验证码倒计时
	private int mCurTime;
	// 倒计时handler
	Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_regist);

		_initActionBar();

		initLayout();

		bg_bt_validate_active = this.getResources().getColor(
				R.color.bg_bt_validate_active);
		bg_bt_validate_dead = this.getResources().getColor(
				R.color.bg_bt_validate_dead);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending countdown tick, so the Runnable never updates the button after the
		// activity is destroyed.
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * 设置导航栏
	 */
	private void _initActionBar() {
		TextView tvLeft = (TextView) findViewById(R.id._tv_left);
		ImageView ivLeft = (ImageView) findViewById(R.id._iv_left);
		View liLeft = findViewById(R.id._li_left);

		tvLeft.setVisibility(View.VISIBLE);
		tvLeft.setText(R.string.regist);
		ivLeft.setImageResource(R.drawable.img_cancel);
		liLeft.setVisibility(View.VISIBLE);
		liLeft.setOnClickListener(this);
	}

	/**
	 * 初始化布局
	 */
	private void initLayout() {
		_et_tel = (EditText) findViewById(R.id._et_tel);
		_et_password = (EditText) findViewById(R.id._et_password);
		_et_verificationcode = (EditText) findViewById(R.id._et_verificationcode);
		_et_confirm = (EditText) findViewById(R.id._et_confirm);
		_et_invaticode = (EditText) findViewById(R.id._et_invaticode);
		_bt_regist = (Button) findViewById(R.id._bt_regist);

		// 获取验证码按钮
		_tv_verify = (Button) findViewById(R.id._tv_verify);
		// Starts non-clickable, but Android's setOnClickListener below makes it clickable again,
		// so taps still reach onClick, which does its own checks.
		_tv_verify.setClickable(false);
		_et_tel.addTextChangedListener(new TextWatcher() {
			int curLength = 0;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		_bt_regist.setOnClickListener(this);
		_tv_verify.setOnClickListener(this);
	}

	/**
	 * With true it restores the idle label in black text; the countdown Runnable calls it this way
	 * once the count passes zero. With false it first ends a running countdown, then clears the
	 * clicked flag and shows the idle label in the plain color.
	 */
	private void handleVerifyButton(boolean activate) {
		if (activate) {
			mIsVerifyButtonActive = true;
			if (mVerifyBtClicked)
				_tv_verify.setText("重新获取");
			else
				_tv_verify.setText("获取验证码");
			_tv_verify
					.setTextColor(getResources().getColor(R.color.cl_black));
		} else {
			if (mIsVerifyButtonCountingDown) {

				stopVerifySuddenly();
			}
			mIsVerifyButtonActive = false;
			mVerifyBtClicked = false;
			_tv_verify.setText("获取验证码");
			_tv_verify.setTextColor(getResources().getColor(
					R.color.txcl_plain));
		}
	}

	/**
	 * Leaves the Runnable posted: setting the count to 0 makes the next tick take it to -1, which
	 * ends the countdown and restores the button through handleVerifyButton(true) at most one tick
	 * later.
	 */
	private void stopVerifySuddenly() {
		mCurTime = 0;
	}

	/**
	 * The countdown starts before the request is sent and runs independently of it. Example: the
	 * label shows 180秒 at once, and each 1000 ms tick decrements the count and re-posts. After
	 * about 180 s the label shows 0秒, and the following tick reaches -1 and restores the button,
	 * so the button is blocked for about 181 s unless a callback stops it.
	 */
	private void verify() {
		mIsVerifyButtonCountingDown = true;
		mCurTime = VERIFY_COUNTDOWN_TIME;

		_tv_verify.setText(mCurTime + "秒");
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mCurTime--;

				if (mCurTime < 0) {
					handleVerifyButton(true);
					mIsVerifyButtonCountingDown = false;
				} else {
					_tv_verify.setText(mCurTime + "秒");
					mHandler.postDelayed(this, VERIFY_TICK_TIME);
				}
			}
		}, VERIFY_TICK_TIME);

		LoadJSON lj = new LoadJSON();
		lj.put("tel", _et_tel.getText().toString());

		_jsonRequest(Request.Method.POST, "http://203.0.113.1:8080/ylgj/user/vcode", lj.getJSON(), "verify",
				false, new RequestCallback() {

					@Override
					public void onRequestSuccess(Object result) {
						JSON j = new JSON((JSONObject) result);

						// State "0" only confirms the code was sent. On any other state the
						// countdown is stopped and the password, confirmation and code fields are
						// cleared, while the phone number is kept for a retry.
						if (j.getString("state").equals("0")) {
							new SweetAlertDialog(ARegist.this,
									SweetAlertDialog.WARNING_TYPE).setTitleText(
									"验证码获取成功").show();
						} else {
							stopVerifySuddenly();
							new SweetAlertDialog(ARegist.this,
									SweetAlertDialog.WARNING_TYPE).setTitleText(
									j.getString("message")).show();
							_et_password.setText("");
							_et_confirm.setText("");
							_et_verificationcode.setText("");
							_tv_verify.setText("获取验证码");

						}
					}

					@Override
					public void onRequestFailed(int errorCode, String msg) {
						stopVerifySuddenly();
						new SweetAlertDialog(ARegist.this,
								SweetAlertDialog.ERROR_TYPE).setTitleText(
								"验证码获取失败").show();
					}
				});
	}

	/**
	 * 执行注册
	 */
	private boolean regist() {
		final String tel = _et_tel.getText().toString();
		final String password = _et_password.getText().toString();
		String confirm = _et_confirm.getText().toString();
		String vcode = _et_verificationcode.getText().toString();
		String invatiCode = _et_invaticode.getText().toString();

		// Checks stop at the first failure, in this order: phone empty, code empty, password
		// empty, password confirmation, then phone length. Only a failed confirmation clears the
		// two password fields.
		if (CharacterCheck.isNull(tel)) {
			new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
					.setTitleText(
							this.getResources()
									.getString(R.string.phonecannotbenull))
					.show();
			return false;
		}
		if (CharacterCheck.isNull(vcode)) {
			new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
					.setTitleText("验证码不能为空")
					.show();
			return false;
		}
		if (CharacterCheck.isNull(password)) {
			new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
					.setTitleText(
							this.getResources().getString(
									R.string.passwordcannotbenull)).show();
			return false;
		}
		if (!CharacterCheck.passwordCheck(password, confirm)) {
			new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
					.setTitleText(
							this.getResources().getString(
									R.string.passwordconfirmcheckerror)).show();
			_et_password.setText("");
			_et_confirm.setText("");
			return false;
		}
		// Only the character count is tested, so any 11 characters pass this check.
		if (tel.length() != 11) {
			new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
					.setTitleText("手机号码格式错误")
					.show();
			return false;
		}

		LoadJSON lj = new LoadJSON();
		lj.put("userType", "1");
		lj.put("tel", tel);
		lj.put("password", password);
		lj.put("vcode", vcode);
		lj.put("invatiCode", invatiCode);

		// Non-cancelable, so it blocks input until a callback cancels it; every outcome cancels
		// it.
		final SweetAlertDialog _pDialog = new SweetAlertDialog(this,
				SweetAlertDialog.PROGRESS_TYPE);
		_pDialog.setTitleText("正在注册");
		_pDialog.setCancelable(false);
		_pDialog.show();

		_jsonRequest(Request.Method.POST, "http://203.0.113.1:8080/ylgj/user/register", lj.getJSON(), "regist",
				false, new RequestCallback() {

					@Override
					public void onRequestSuccess(Object result) {
						JSON temp = new JSON((JSONObject) result);
						// On success the caller receives the phone number and password. On a
						// server error every field except the invitation code is cleared.
						if (temp.getString("state").equals("0")) {
							Intent i = new Intent();
							i.putExtra("tel", tel);
							i.putExtra("password", password);
							setResult(RESULT_OK, i);
							_pDialog.cancel();
							finish();
						} else {
							_pDialog.cancel();
							_bt_regist.setClickable(true);
							SweetAlertDialog sAlert = new SweetAlertDialog(
									ARegist.this, SweetAlertDialog.ERROR_TYPE);
							sAlert.setTitleText(temp.getString("message"))
									.show();
							_et_tel.setText("");
							_et_password.setText("");
							_et_confirm.setText("");
							_et_verificationcode.setText("");
						}
					}

					@Override
					public void onRequestFailed(int errorCode, String msg) {
						_pDialog.cancel();
						SweetAlertDialog sAlert = new SweetAlertDialog(
								ARegist.this, SweetAlertDialog.ERROR_TYPE);
						sAlert.setTitleText(msg).show();
						_bt_regist.setClickable(true);
					}
				});
		// Set after the request is issued; both error paths re-enable it, and success closes the
		// screen.
		_bt_regist.setClickable(false);
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 获取验证码
		case R.id._tv_verify:
			// Taps during a countdown are ignored, so a new code cannot be requested until the
			// countdown ends or is stopped. The phone checks that follow match those in regist().
			if (mIsVerifyButtonCountingDown) {
				break;
			}
			String tel = _et_tel.getText().toString();
			if(CharacterCheck.isNull(tel)){
				new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
				.setTitleText(
						this.getResources()
								.getString(R.string.phonecannotbenull))
				.show();
				break;
			}
			if (tel.length() != 11) {
				new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
						.setTitleText("手机号码格式错误")
						.show();
				break;
			}
			verify();
			break;
		// 注册
		case R.id._bt_regist:
			regist();
			break;
		case R.id._li_left:
			finish();
			break;
		}
	}
}
