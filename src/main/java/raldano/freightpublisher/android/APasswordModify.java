/*
 * Lets a logged-in user change their password. The submit handler checks the three fields in
 * order, then posts the old and new passwords to the modify-password endpoint together with the
 * phone number held by the application object, while a blocking progress dialog is shown. A reply
 * whose state is "0" goes to the Handler as message 1, and any other reply as message 2. The
 * Handler dismisses the progress dialog and shows a success or failure alert whose confirm button
 * closes the screen. A failed request instead dismisses the dialog directly from the callback and
 * leaves the screen open for another try.
 */
package raldano.freightpublisher.android;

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

import raldano.freightpublisher.FreightPublisherApp;
import raldano.freightpublisher.js.JSON;
import raldano.freightpublisher.js.LoadJSON;
import raldano.freightpublisher.sundry.CharacterCheck;

import org.json.JSONObject;

public class APasswordModify extends MAct {
	EditText _et_oldpassword;
	EditText _et_newpassword;
	EditText _et_confirm;
	
	Button _bt_submit;
	
	/**
	 * Created on the first submit and reused afterwards; it stays null until then, which is why
	 * the dismiss method checks it.
	 */
	private SweetAlertDialog progDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_modify_pwd);
		_initActionBar();
		
		initLayout();
		
		
	}

	private void _initActionBar() {
		TextView tvCenter = (TextView) findViewById(R.id._tv_center);
		ImageView ivLeft = (ImageView) findViewById(R.id._iv_left);
		View liLeft = findViewById(R.id._li_left);

		tvCenter.setVisibility(View.VISIBLE);
		tvCenter.setText(R.string.passwordmodify);
		ivLeft.setImageResource(R.drawable.img_cancel);
		liLeft.setVisibility(View.VISIBLE);
		liLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();				
			}
		});
	}
	
	/**
	 * Non-cancelable, so the user cannot close it and submit again while the request is pending;
	 * only one of the result paths dismisses it.
	 */
	private void showProgressDialog(){
		if(progDialog==null){
			progDialog = new SweetAlertDialog(this,SweetAlertDialog.PROGRESS_TYPE);
		}
		progDialog.setCancelable(false);
		progDialog.setTitleText("正在提交...");
		progDialog.show();
	}
	
	private void dissmissProgressDialog(){
		if(progDialog!=null){
			progDialog.dismiss();
		}
	}

	private void initLayout(){
		_et_oldpassword=(EditText)findViewById(R.id._et_oldpassword);
		_et_newpassword=(EditText)findViewById(R.id._et_newpassword);
		_et_confirm=(EditText)findViewById(R.id._et_confirm);
		_bt_submit=(Button)findViewById(R.id._bt_submit);
		
		_bt_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LoadJSON lj=new LoadJSON();
				String oldpwd=_et_oldpassword.getText().toString();
				String newpwd=_et_newpassword.getText().toString();
				String confirmpwd=_et_confirm.getText().toString();
				// Checks stop at the first failure, so only one alert appears: old, new and
				// confirmation must each be non-empty, then new and confirmation must be equal.
				// The old password is not compared with anything here; only the server checks it.
				if(CharacterCheck.isNull(oldpwd)){
					SweetAlertDialog dialog=new SweetAlertDialog(APasswordModify.this,SweetAlertDialog.ERROR_TYPE);
					dialog.setTitleText("请输入旧密码").show();
					return;
				}
				if(CharacterCheck.isNull(newpwd)){
					SweetAlertDialog dialog=new SweetAlertDialog(APasswordModify.this,SweetAlertDialog.ERROR_TYPE);
					dialog.setTitleText("请输入新密码").show();
					return;
				}
				if(CharacterCheck.isNull(confirmpwd)){
					SweetAlertDialog dialog=new SweetAlertDialog(APasswordModify.this,SweetAlertDialog.ERROR_TYPE);
					dialog.setTitleText("请确认新密码").show();
					return;
				}
				else if(!newpwd.equals(confirmpwd)){
					SweetAlertDialog dialog=new SweetAlertDialog(APasswordModify.this,SweetAlertDialog.ERROR_TYPE);
					dialog.setTitleText("密码不一致").show();
					return;
				}
				
				lj.put("userType", "1");
				lj.put("tel", ((FreightPublisherApp)getApplication()).getTelephone());
				lj.put("oldPassword", oldpwd);
				lj.put("newPassword", newpwd);
				showProgressDialog();
				_jsonRequest(Request.Method.POST, "http://203.0.113.1:8080/ylgj/user/modify_password", lj.getJSON(),
						"modifyPwd", false, new RequestCallback() {
							
							@Override
							public void onRequestSuccess(Object result) {
								// Only a state of "0" counts as success; any other reply is shown
								// as a generic failure, without the server's message.
								JSON j=new JSON((JSONObject)result);
								if(j.getString("state").equals("0")){
									Message m = handler.obtainMessage();
									m.what = 1;
									handler.sendMessage(m);
								}
								else{
									Message m = handler.obtainMessage();
									m.what = 2;
									handler.sendMessage(m);
								}
							}
							
							@Override
							public void onRequestFailed(int errorCode, String msg) {
								dissmissProgressDialog();
								SweetAlertDialog sDialog = new SweetAlertDialog(APasswordModify.this,SweetAlertDialog.ERROR_TYPE);
								sDialog.setTitleText(msg).show();
							}
						});
			}
		});
	}
	/**
	 * Created during construction on the UI thread, so it handles messages there and can show
	 * dialogs. Both outcomes close the screen once the alert is confirmed.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {	
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				dissmissProgressDialog();
				SweetAlertDialog sDialog = new SweetAlertDialog(APasswordModify.this,SweetAlertDialog.SUCCESS_TYPE);
				sDialog.setTitleText("操作成功").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetAlertDialog.cancel();
						finish();						
					}
				}).show();
				break;
			case 2:
				dissmissProgressDialog();
				SweetAlertDialog sDialog1 = new SweetAlertDialog(APasswordModify.this,SweetAlertDialog.ERROR_TYPE);
				sDialog1.setTitleText("操作失败").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetAlertDialog.cancel();
						finish();						
					}
				}).show();
				break;
			}
			
		}
	};
}
