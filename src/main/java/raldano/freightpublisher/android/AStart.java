/*
 * Splash screen. After LAUNCH_MAIN_WAIT milliseconds, init records the network state on the
 * application and, when a stored login ID exists, logs in again with the stored telephone and
 * password. Every branch ends by starting FAMain and finishing this activity.
 */
package raldano.freightpublisher.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.android.volley.Request;

import raldano.freightpublisher.Constants;
import raldano.freightpublisher.FreightPublisherApp;
import raldano.freightpublisher.dao.FileUtils;
import raldano.freightpublisher.js.LoadJSON;
import raldano.freightpublisher.net.NetCheck;

public class AStart extends MAct implements Constants {
	/**
	 * 2500 ms delay before init runs, posted on a Handler created in onCreate.
	 */
	private final int LAUNCH_MAIN_WAIT = 2500;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_start);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				init();
			}
		}, LAUNCH_MAIN_WAIT);
	}
	private void init() { //检测网络
		FreightPublisherApp app = (FreightPublisherApp) getApplication();
		if (NetCheck.isNetActive(this)) {
			app.setNetState(true);
			FileUtils fu = FileUtils.getInstance(this);
			String loginId = fu.getLoginID();
			String password = fu.getLoginPassword();
			// Only the login ID decides whether a login is attempted; the request itself sends the
			// stored tel and password.
			if(loginId==null) {
				launchMainActDirectly();
			}else {
				LoadJSON lj = new LoadJSON();
				lj.put("userType", "1");
				lj.put("tel", fu.getLoginTel());
				lj.put("password", password);
				_jsonRequest(Request.Method.POST, 
						"http://203.0.113.10:8080/ylgj/user/login", 
						lj.getJSON(), "login", false, new RequestCallback() {
							// Success and failure both go on to FAMain, so a failed login never
							// blocks startup.
							@Override
							public void onRequestSuccess(Object result) {
								startActivity(new Intent(getApplicationContext(), FAMain.class));
								AStart.this.finish();
							}
							@Override
							public void onRequestFailed(int errorCode, String msg) {
								startActivity(new Intent(getApplicationContext(), FAMain.class));
								AStart.this.finish();
							}
						});
			}
		} else {
			app.setNetState(false);
			launchMainActDirectly();
		}
	}
	private void launchMainActDirectly() {
		startActivity(new Intent(getApplicationContext(), FAMain.class));
		finish();
	}
}
