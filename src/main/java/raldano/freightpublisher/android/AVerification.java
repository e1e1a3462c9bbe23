/*
 * Collects identity details for either a person or a company, sends them to a server, then uploads
 * two pictures and closes with a result code once both uploads report back. A SwitchView chooses
 * which of two form pages is visible, and submit() sends the form of the visible page. Each submit
 * first posts a JSON body of text fields, and only that request's success callback starts the two
 * picture uploads. The upload callbacks share cnt, uploadLock and uploadFail. The last one to
 * report posts message 0 to the handler, which either shows an error or finishes the activity.
 */
package raldano.freightpublisher.android;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;

import raldano.freightpublisher.Constants;
import raldano.freightpublisher.FreightPublisherApp;
import raldano.freightpublisher.SwitchView;
import raldano.freightpublisher.img.PicUpload;
import raldano.freightpublisher.js.JSON;
import raldano.freightpublisher.js.LoadJSON;
import raldano.freightpublisher.sundry.CharacterCheck;
import raldano.freightpublisher.widget.picselect.PicSelect;

public class AVerification extends MAct implements View.OnClickListener,
		Constants {

	TextView _tv_center;

	View companyPage;
	View personPage;

	View _pv_page0;
	View _pv_page1;

	EditText _et_name;
	EditText _et_idnum;
	EditText _et_firmname;
	EditText _et_qycontact;

	ImageView _iv_idpic;
	ImageView _iv_idpic_backside;
	ImageView _iv_zzjjpic;
	ImageView _iv_businesslicensepic;

	Button _bt_submit0;
	Button _bt_submit1;

	/**
	 * Set only by the handler after both uploads succeed. Once true, result 129 is also set by
	 * onDestroy and by the cancel button.
	 */
	private boolean mVerified = false;

	SwitchView switch_btn;
	SweetAlertDialog progDialog = null;

	/**
	 * Created during activity construction on the main thread, so handleMessage runs there
	 * whatever thread the upload callbacks use. That makes the dialog and finish calls below
	 * UI-thread calls.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				dismissDialog();
				if (uploadFail) {
					// a picture did not go up: stay for another try
					uploadFail = false;
					// Restores the pending count so a later submit's two uploads again need two
					// reports, for example 2 then 1 then 0, before message 0 is posted.
					cnt = 2;
					new SweetAlertDialog(AVerification.this,
							SweetAlertDialog.ERROR_TYPE).setTitleText("上传失败").show();
					break;
				}
				// Reached only when both uploads reported success. Result 129 tells the caller
				// that verification data went through.
				mVerified = true;
				setResult(129);
				finish();
				break;
			case 1:
				dismissDialog();
				setResult(RESULT_OK);
				finish();
				break;
			default:
				break;
			}
		}
	};

	// number of picture uploads still pending before the page is closed
	int cnt = 2;
	/**
	 * Guards the decrement and zero check of cnt, so exactly one callback of a pair sees 0 and
	 * posts the message.
	 */
	Object uploadLock = new Object();
	/**
	 * Set by any upload callback whose transfer failed or whose reply state is not "0". The
	 * handler reads and clears it.
	 */
	boolean uploadFail = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_verification);

		switch_btn = (SwitchView) findViewById(R.id.switch_btn);
		personPage = findViewById(R.id._pv_page0);
		companyPage = findViewById(R.id._pv_page1);

		init();

		// Off shows the person page (_pv_page0) and on shows the company page (_pv_page1).
		// submit() uses the same state to pick the form.
		switch_btn.setState(false);
		switch_btn.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {

			@Override
			public void toggleToOn() {
				personPage.setVisibility(View.GONE);
				companyPage.setVisibility(View.VISIBLE);
				switch_btn.toggleSwitch(true);
			}

			@Override
			public void toggleToOff() {
				personPage.setVisibility(View.VISIBLE);
				companyPage.setVisibility(View.GONE);
				switch_btn.toggleSwitch(false);
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Keeps the 129 result when the activity is closed some other way after a successful
		// verification.
		if (mVerified)
			setResult(129);
	}

	private void init() {
		_initActionBar();
		initContentLayout();
	}

	private void _initActionBar() {
		ImageView ivLeft = (ImageView) findViewById(R.id._iv_left);
		View liLeft = findViewById(R.id._li_left);
		ivLeft.setImageResource(R.drawable.img_cancel);
		liLeft.setVisibility(View.VISIBLE);
		liLeft.setOnClickListener(this);

		_tv_center = (TextView) findViewById(R.id._tv_center);
		_tv_center.setVisibility(View.VISIBLE);
		_tv_center.setText(R.string.infoverify);

	}

	/**
	 * Builds a new dialog on each call and overwrites progDialog, so dismissDialog cancels only
	 * the latest one.
	 */
	public void showDialog() {
		progDialog = new SweetAlertDialog(this,
				SweetAlertDialog.PROGRESS_TYPE);
		progDialog.setTitleText("正在上传信息...");
		// Cancelling only hides the dialog. Requests and uploads already started keep running and
		// still reach the handler.
		progDialog.setCancelable(true);
		progDialog.show();

	}

	public void dismissDialog() {
		if (progDialog != null) {
			progDialog.cancel();
		}
	}

	private void initContentLayout() {
		_pv_page0 = findViewById(R.id._pv_page0);
		_pv_page1 = findViewById(R.id._pv_page1);

		_et_name = (EditText) findViewById(R.id._et_name);
		_et_idnum = (EditText) findViewById(R.id._et_idnum);
		_et_firmname = (EditText) findViewById(R.id._et_firmname);
		_et_qycontact = (EditText) findViewById(R.id._et_qycontact);

		_iv_idpic = (ImageView) findViewById(R.id._iv_idpic);
		_iv_idpic_backside = (ImageView) findViewById(R.id._iv_idpic_backside);
		_iv_zzjjpic = (ImageView) findViewById(R.id._iv_zjjgpic);
		_iv_businesslicensepic = (ImageView) findViewById(R.id._iv_businesslicensepic);

		_bt_submit0 = (Button) findViewById(R.id._bt_submit0);
		_bt_submit1 = (Button) findViewById(R.id._bt_submit1);

		_iv_idpic.setOnClickListener(this);
		_iv_idpic_backside.setOnClickListener(this);
		_iv_zzjjpic.setOnClickListener(this);
		_iv_businesslicensepic.setOnClickListener(this);
		_bt_submit0.setOnClickListener(this);
		_bt_submit1.setOnClickListener(this);
	}

	/**
	 * Checks name, ID number, front picture and back picture in that order. The first empty one
	 * shows its error and returns false. True means only that the request was sent; its outcome
	 * arrives in the callback.
	 */
	private boolean submitPage0() {
		String name = _et_name.getText().toString();
		String idnum = _et_idnum.getText().toString();
		String idpic = PicSelect.getPath(_iv_idpic);
		String idpicBackside = PicSelect.getPath(_iv_idpic_backside);

		if (CharacterCheck.isNull(name)) {
			new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
					.setTitleText("请填写姓名").show();
			return false;
		} else if (CharacterCheck.isNull(idnum)) {
			new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
					.setTitleText("请填写身份证号").show();
			return false;
		} else if (CharacterCheck.isNull(idpic)) {
			new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
					.setTitleText("请上传身份证正面照片").show();
			return false;
		} else if (CharacterCheck.isNull(idpicBackside)) {
			new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
					.setTitleText("请上传身份证反面照片").show();
			return false;
		} else {
			LoadJSON lj = new LoadJSON();
			String id = ((FreightPublisherApp) getApplication()).getLoginId();
			// Without a login id, nothing is sent and no dialog is shown.
			if (id == null) {
				return false;
			}
			lj.put("fbzId", id);
			lj.put("name", name);
			lj.put("idCard", idnum);
			showDialog();
			// On success the two ID pictures go up next. On failure the progress dialog closes,
			// the server message is shown, and no picture is uploaded.
			_jsonRequest(Request.Method.POST,
					"http://203.0.113.10:8080/ylgj/user/fbz/identity_baseInfo",
					lj.getJSON(), "personinfoverify", true,
					new RequestCallback() {

						@Override
						public void onRequestSuccess(Object result) {
							personPicUpload();
						}

						@Override
						public void onRequestFailed(int errorCode,
								String message) {
							dismissDialog();
							new SweetAlertDialog(AVerification.this,
									SweetAlertDialog.ERROR_TYPE).setTitleText(
									message).show();
						}
					});

		}

		return true;
	}

	/**
	 * Same flow as submitPage0 for the company form. Both text fields are checked before the two
	 * picture paths.
	 */
	private boolean submitPage1() {
		String firmname = _et_firmname.getText().toString();
		String qyContact = _et_qycontact.getText().toString();

		if (CharacterCheck.isNull(firmname)) {
			new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
					.setTitleText("请填写企业名称").show();
			return false;
		} else if (CharacterCheck.isNull(qyContact)) {
			new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
					.setTitleText("请填写企业联系人").show();
			return false;
		} else {
			String businesslicensepic = PicSelect.getPath(_iv_businesslicensepic);
			String zzjgpic = PicSelect.getPath(_iv_zzjjpic);

			if (CharacterCheck.isNull(businesslicensepic)) {
				new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
				.setTitleText("请上传营业执照照片").show();
				return false;
			} else if (CharacterCheck.isNull(zzjgpic)) {
				new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
						.setTitleText("请上传组织机构照片").show();
				return false;
			} else {
				LoadJSON lj = new LoadJSON();
				String id = ((FreightPublisherApp) getApplication())
						.getLoginId();
				lj.put("fbzId", id);
				lj.put("businessName", firmname);
				lj.put("qyContact", qyContact);
				showDialog();
				// Success starts the business-licence and organisation picture uploads. Failure
				// shows the server message instead.
				_jsonRequest(Request.Method.POST,
						"http://203.0.113.10:8080/ylgj/user/fbz/identity_businessInfo",
						lj.getJSON(), "businessinfoverify", true,
						new RequestCallback() {

							@Override
							public void onRequestSuccess(Object result) {
								companyPicUpload();
							}

							@Override
							public void onRequestFailed(int errorCode,
									String message) {
								dismissDialog();
								new SweetAlertDialog(AVerification.this,
										SweetAlertDialog.ERROR_TYPE)
										.setTitleText(message).show();
							}
						});
			}
		}
		return true;
	}

	/**
	 * Both uploads start at once and finish in any order. Each one decrements cnt when it reports.
	 */
	private void companyPicUpload() {
		businesslicensepicUpload();
		zzjgpicUpload();
	}

	void submit() {
		// The visible page follows the switch state, so the state alone decides which form is
		// validated and sent.
		if (switch_btn.getState() == SwitchView.STATE_SWITCH_ON) {
			submitPage1();
		} else {
			submitPage0();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id._iv_idpic:
		case R.id._iv_idpic_backside:
		case R.id._iv_businesslicensepic:
		case R.id._iv_zjjgpic:
			// Hands the tapped ImageView to PicSelect. PicSelect.getPath on that same view later
			// yields the chosen picture's path for validation and upload.
			PicSelect.execute(getApplicationContext(), (ImageView) v);
			break;
		case R.id._bt_submit0:
		case R.id._bt_submit1:
			submit();
			break;
		case R.id._li_left:
			// The left action-bar button closes the page, keeping result 129 if verification
			// already succeeded.
			if (mVerified)
				setResult(129);
			finish();
			break;
		}
	}

	/**
	 * Uploads the organisation picture tagged "zzjgImg" with the login id. When the path is empty,
	 * no upload starts and cnt is not decremented for it.
	 */
	private void zzjgpicUpload() {
		String licensepic = PicSelect.getPath(_iv_zzjjpic);
		if (!CharacterCheck.isNull(licensepic)) {
			ContentValues cv = new ContentValues();
			cv.put("flag", "zzjgImg");
			cv.put("fbzId",
					((FreightPublisherApp) getApplication()).getLoginId());
			PicUpload.execute(
					"http://203.0.113.10:8080/ylgj/user/upload/fbz/upload_pic",
					cv, licensepic, new PicUpload.OnProcessListener() {

						@Override
						public void msg(int responseCode, String message) {
							switch (responseCode) {
							case PicUpload.UPLOAD_SUCCESS:
								JSON json = new JSON(message);
								// A transfer counts as successful only when the reply's "state"
								// field is "0". Any other state, or any other response code, marks
								// the whole pair as failed.
								if (!json.getString("state").equals("0")) {
									uploadFail = true;
								}
								break;
							default:
								uploadFail = true;
							}
							// Decrements even on failure, so the handler always learns the outcome
							// once both uploads have reported.
							synchronized (uploadLock) {
								cnt--;
								if (cnt == 0) {
									Message m = handler.obtainMessage();
									m.what = 0;
									handler.sendMessage(m);
								}
							}
						}
					});
		}
	}

	/**
	 * Same upload and counting pattern as zzjgpicUpload, tagged "businessLicense", for the
	 * business-licence picture.
	 */
	private void businesslicensepicUpload() {
		String licensepic = PicSelect.getPath(_iv_businesslicensepic);
		if (!CharacterCheck.isNull(licensepic)) {
			ContentValues cv = new ContentValues();
			cv.put("flag", "businessLicense");
			cv.put("fbzId",
					((FreightPublisherApp) getApplication()).getLoginId());
			PicUpload.execute(
					"http://203.0.113.10:8080/ylgj/user/upload/fbz/upload_pic",
					cv, licensepic, new PicUpload.OnProcessListener() {

						@Override
						public void msg(int responseCode, String message) {
							switch (responseCode) {
							case PicUpload.UPLOAD_SUCCESS:
								JSON json = new JSON(message);
								if (!json.getString("state").equals("0")) {
									uploadFail = true;
								}
								break;
							default:
								uploadFail = true;
							}
							synchronized (uploadLock) {
								cnt--;
								if (cnt == 0) {
									Message m = handler.obtainMessage();
									m.what = 0;
									handler.sendMessage(m);
								}
							}
						}
					});
		}
	}

	/**
	 * Starts the front and back ID uploads together. Their callbacks share the same cnt countdown
	 * as the company uploads.
	 */
	private void personPicUpload() {
		idpicUpload();
		idBacksidePicUpload();
	}

	/**
	 * Uploads the back of the ID card tagged "identityCardBackside", with the same success test
	 * and countdown as the other uploads.
	 */
	private void idBacksidePicUpload() {
		String idpic = PicSelect.getPath(_iv_idpic_backside);
		if (!CharacterCheck.isNull(idpic)) {
			ContentValues cv = new ContentValues();
			cv.put("flag", "identityCardBackside");
			cv.put("fbzId",
					((FreightPublisherApp) getApplication()).getLoginId());
			PicUpload.execute(
					"http://203.0.113.10:8080/ylgj/user/upload/fbz/upload_pic",
					cv, idpic, new PicUpload.OnProcessListener() {

						@Override
						public void msg(int responseCode, String message) {
							switch (responseCode) {
							case PicUpload.UPLOAD_SUCCESS:
								JSON json = new JSON(message);
								if (!json.getString("state").equals("0")) {
									uploadFail = true;
								}
								break;
							default:
								uploadFail = true;
							}
							synchronized (uploadLock) {
								cnt--;
								if (cnt == 0) {
									Message m = handler.obtainMessage();
									m.what = 0;
									handler.sendMessage(m);
								}
							}
						}
					});
		}
	}

	/**
	 * Uploads the front of the ID card tagged "identityCard". Its report counts toward the same
	 * two-step cnt countdown.
	 */
	private void idpicUpload() {
		String idpic = PicSelect.getPath(_iv_idpic);
		if (!CharacterCheck.isNull(idpic)) {
			ContentValues cv = new ContentValues();
			cv.put("flag", "identityCard");
			cv.put("fbzId",
					((FreightPublisherApp) getApplication()).getLoginId());
			PicUpload.execute(
					"http://203.0.113.10:8080/ylgj/user/upload/fbz/upload_pic",
					cv, idpic, new PicUpload.OnProcessListener() {

						@Override
						public void msg(int responseCode, String message) {
							switch (responseCode) {
							case PicUpload.UPLOAD_SUCCESS:
								JSON json = new JSON(message);
								if (!json.getString("state").equals("0")) {
									uploadFail = true;
								}
								break;
							default:
								uploadFail = true;
							}
							synchronized (uploadLock) {
								cnt--;
								if (cnt == 0) {
									Message m = handler.obtainMessage();
									m.what = 0;
									handler.sendMessage(m);
								}
							}
						}
					});
		}
	}

}
