/*
 * Collects free-text feedback and posts it, with the login id, as a JSON body through
 * _jsonRequest, which it inherits. submit first checks the length, then shows a blocking progress
 * dialog and sends the request. The request callbacks send message 1 (state "0") or 2 (any other
 * state, or a request failure) to the handler. The handler then closes the progress dialog and
 * shows a success or error dialog, and confirming either dialog finishes the activity.
 */
package raldano.freightpublisher.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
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

import org.json.JSONObject;

public class AFeedback extends MAct implements View.OnClickListener{
	Button _bt_submit;
	EditText _et_feedback;
	/**
	 * Stays null until the first valid submit; dismissProgressDialog checks for null before
	 * cancelling.
	 */
	SweetAlertDialog pProgressDialog = null;
	SweetAlertDialog pStateDialog = null;

	/**
	 * Created when the activity is constructed, so it runs on that thread's looper, and the
	 * callbacks reach the dialogs only through messages. Both outcomes pass goback as true, so the
	 * screen closes after either confirmation.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				dismissProgressDialog();
				showStateDialog("提交成功", true, true);
				break;
			case 2:
				dismissProgressDialog();
				showStateDialog("提交失败，请稍后再试", false, true);
				break;
			default:
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_afeedback);
		_initActionBar();
		_et_feedback = (EditText)findViewById(R.id._et_feedback);
		_bt_submit = (Button)findViewById(R.id._bt_submit);
		_bt_submit.setOnClickListener(this);
		
	}
	private void _initActionBar() {
		TextView _tv_center = (TextView)findViewById(R.id._tv_center);
		_tv_center.setVisibility(View.VISIBLE);
		_tv_center.setText("提交建议");
		
		View _li_left = findViewById(R.id._li_left);
		_li_left.setVisibility(View.VISIBLE);
		_li_left.setOnClickListener(this);
		
		((ImageView)findViewById(R.id._iv_left)).setImageResource(R.drawable.img_back);
		
		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The settings item is consumed and does nothing.
		if (item.getItemId() == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	private void showProgressDialog(String title){
		pProgressDialog = new SweetAlertDialog(AFeedback.this,
				SweetAlertDialog.PROGRESS_TYPE);
		pProgressDialog.setCancelable(false);
		pProgressDialog.setTitleText(title);
		pProgressDialog.show();
		
	}
	private void dismissProgressDialog(){
		if(pProgressDialog!=null)
			pProgressDialog.cancel();
		
	}
	/**
	 * goback is final so the confirm listener can capture it; the listener cancels the dialog
	 * before it may finish the activity.
	 */
	private void showStateDialog(String title, boolean success, final boolean goback){
		int type = success?SweetAlertDialog.SUCCESS_TYPE:SweetAlertDialog.ERROR_TYPE;
		pStateDialog = new SweetAlertDialog(this, type);
		pStateDialog.setTitleText(title);
		pStateDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				sweetAlertDialog.cancel();
				if(goback)
					finish();
			}
		});
		pStateDialog.show();
	}
	private void submit(){
		// The check counts UTF-16 characters as typed, spaces included: "abcd" shows the error
		// dialog and nothing is sent, while "abcde" passes.
		if(_et_feedback.getText().toString().length()<5){
			new SweetAlertDialog(AFeedback.this, SweetAlertDialog.ERROR_TYPE)
			.setTitleText("请至少输入5个字符").show();
		}
		else{
			String fbzId = ((FreightPublisherApp)getApplication()).getLoginId();
			LoadJSON lj = new LoadJSON();
			lj.put("userId", fbzId);
			// The user type is always sent as "0".
			lj.put("userType", "0");
			lj.put("content", _et_feedback.getText().toString());

			showProgressDialog("正在提交...");
			_jsonRequest(Request.Method.POST, "http://203.0.113.10:8080/ylgj/user/feed_back", lj.getJSON(),
					"feedback", false, new RequestCallback() {
				@Override
				public void onRequestSuccess(Object result) {							
					JSON j = new JSON((JSONObject)result);
					// Only the exact string "0" counts as success; any other state value goes down
					// the failure path.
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
					Message m = handler.obtainMessage();
					m.what = 2;
					handler.sendMessage(m);
				}
				
			});
		}
		
	}
	@Override
	public void onClick(View v) {
		// Any other view id falls through with no action.
		switch(v.getId()){
		case R.id._bt_submit:
			submit();
			break;
		case R.id._li_left:
			finish();
			break;
		}
	}

}
