/*
 * Settings screen that opens other activities, logs out and checks for app updates. The update
 * path runs in order: checkNewestVersionAsyncTask fetches the server version off the main thread
 * into versionData, m_newVerName and m_newVerCode. onPostExecute then shows an update prompt, an
 * error dialog or an up-to-date dialog. Confirming the prompt starts downFile on a worker thread,
 * which writes the package to external storage and posts down or downFailed back to the main
 * thread through m_mainHandler. initUpdateVariable must run in onCreate, because the download path
 * uses its handler, dialog and file name.
 */
package raldano.freightpublisher.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;

import raldano.freightpublisher.FreightPublisherApp;
import raldano.freightpublisher.android.autoUpdate.UpdateHelper;
import raldano.freightpublisher.android.util.G;
import raldano.freightpublisher.dao.FileUtils;
import raldano.freightpublisher.js.JSON;
import raldano.freightpublisher.js.LoadJSON;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * @describe 设置页面
 * 
 */
public class ASettings extends MAct implements View.OnClickListener {

	private TextView _tv_versionname;

	// update variable
	ProgressDialog m_progressDlg;
	/**
	 * Created on the main thread in initUpdateVariable, so that Runnables posted from the download
	 * thread run on the UI thread.
	 */
	Handler m_mainHandler;
	/**
	 * Holds the server version code, or -1 after a failed check; onPostExecute uses -1 to tell a
	 * failure apart from a version that is not newer.
	 */
	long m_newVerCode;
	String m_newVerName;
	/**
	 * File name under the external storage root; downFile writes to this name and update reads
	 * from the same name.
	 */
	String m_appNameStr; // 下载的安装包文件名
	
	/**
	 * Last version response from the server; it stays null until a check succeeds, and the
	 * download URL is read from it.
	 */
	private JSON versionData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_settings);
		_initActionBar();
		initLayout();
		
		initUpdateVariable();
		
	}

	private void _initActionBar() {
		TextView _tv_center = (TextView) findViewById(R.id._tv_center);
		_tv_center.setVisibility(View.VISIBLE);
		_tv_center.setText("设置");

		View _li_left = findViewById(R.id._li_left);
		_li_left.setVisibility(View.VISIBLE);
		_li_left.setOnClickListener(this);

		findViewById(R.id._li_logout).setOnClickListener(this);
		findViewById(R.id._li_checkUpdate).setOnClickListener(this);

		final ImageView iv = (ImageView) findViewById(R.id._iv_left);
		// Shows the checked back icon while pressed and restores it on release or cancel.
		// Returning false leaves the event unconsumed, so the click listener still gets the click.
		_li_left.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				 case MotionEvent.ACTION_DOWN:  
					 iv.setImageDrawable(getResources().getDrawable(R.drawable.img_back_chk));
                     break;  
				 case MotionEvent.ACTION_UP:  
				 case MotionEvent.ACTION_CANCEL:
					 iv.setImageDrawable(getResources().getDrawable(R.drawable.img_back));
                     break;  
				}
				return false;   
			}
		});
		ImageView _iv_left = (ImageView) findViewById(R.id._iv_left);
		_iv_left.setImageResource(R.drawable.img_back);
	}

	private void initLayout() {
		findViewById(R.id._li_modify_pwd).setOnClickListener(this);
		findViewById(R.id._li_invitation_code).setOnClickListener(this);
		_tv_versionname = (TextView) findViewById(R.id._tv_versionname);
		_tv_versionname.setText("V" + G.getVersionName(getApplicationContext()));
		findViewById(R.id._li_feedback).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id._li_left:
			finish();
			break;
		case R.id._li_invitation_code:
			Intent intentCode = new Intent(this, AInvitationCode.class);
			startActivity(intentCode);
			break;
		case R.id._li_modify_pwd:
			Intent i = new Intent(this, APasswordModify.class);
			startActivity(i);
			break;
		case R.id._li_feedback:
			Intent mIntent = new Intent(this, AFeedback.class);
			startActivity(mIntent);
			break;
		case R.id._li_checkUpdate:
			// Each tap creates a new task, because an AsyncTask instance can be executed only
			// once.
			new checkNewestVersionAsyncTask().execute();
			break;
		case R.id._li_logout:
			// fu.freshLoginInfo is called right after logout issues its request, without waiting
			// for the server's reply.
			FileUtils fu = FileUtils.getInstance(this);
			logout();
			fu.freshLoginInfo();
			break;

		default:
			break;
		}
	}

	/**
	 * Posts user type "1" and the stored telephone. On success it clears the unread count and
	 * opens FAMain; on failure it only closes this screen.
	 */
	private void logout() {
		String tel = ((FreightPublisherApp) getApplication()).getTelephone();
		LoadJSON lj = new LoadJSON();
		lj.put("userType", "1");
		lj.put("tel", tel);
		_jsonRequest(Request.Method.POST, "http://203.0.113.10:8080/ylgj/user/logout", lj.getJSON(), "Logout",
				true, new RequestCallback() {
					@Override
					public void onRequestSuccess(Object result) {
						((FreightPublisherApp) getApplication())
								.setUnreadMsgCnt(null);
						Intent intent = new Intent(ASettings.this, FAMain.class);
						startActivity(intent);
					}

					@Override
					public void onRequestFailed(int errorCode, String msg) {
						finish();
					}
				});
	}

	/**
	 * Opens the launcher home screen; isCheckUpdate's cancel button calls it.
	 */
	public void goHome() {
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		home.addCategory(Intent.CATEGORY_HOME);
		startActivity(home);
	}

	/* 检查更新 */
	public void isCheckUpdate() {
		// Needs versionData from a completed check. The dialog appears only when the server code
		// is strictly greater than the value from G.getVersionCode.
		int versionCode = G.getVersionCode(getApplicationContext());
		int serviceCode = Integer.parseInt(versionData.getString("freightPublishVersion"));
		if (serviceCode > versionCode) {
			final SweetAlertDialog pDialog = new SweetAlertDialog(this,
					SweetAlertDialog.WARNING_TYPE);
			pDialog.setTitleText("版本更新");
			pDialog.setConfirmText("立即更新");
			pDialog.setCancelText("以后再说");
			pDialog.show();
			pDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {

				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					goHome();
				}
			});
			// This confirm path hands the URL to an ACTION_VIEW intent instead of downloading it
			// through downFile.
			pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					String url = versionData.getString("freightPublishUrl");
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(intent);
				}
			});

		}
	}
	
	private void initUpdateVariable() {
		m_mainHandler = new Handler();
		m_progressDlg = new ProgressDialog(this);
		m_progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		m_progressDlg.setIndeterminate(false);
		// The same name is used for every download, so each new download overwrites the previous
		// file.
		m_appNameStr = "hcdh_update.apk";
	}
	
	/**
	 * Runs on the AsyncTask's background thread. Any exception (network, parsing or a missing
	 * field) resets the name to "" and the code to -1, and returns false.
	 */
	private Boolean postCheckNewestVersionCommand2Server() {

		try {
			StringBuilder sb = UpdateHelper.post_to_server("http://203.0.113.10:8080/ylgj/user/getFreightPublishVersion");
			versionData = new JSON(sb.toString());

			m_newVerName = versionData.getString("freightPublishName");
			m_newVerCode = Long.parseLong(versionData.getString("freightPublishVersion"));

			return true;
		} catch (Exception e) {
			m_newVerName = "";
			m_newVerCode = -1;

			return false;
		}
	}
	/**
	 * Confirm sets the progress dialog's text and starts downFile with the URL from versionData;
	 * cancel only dismisses the prompt.
	 */
	private void doNewVersionUpdate() {
		G.getVersionCode(getApplicationContext());
		G.getVersionName(getApplicationContext());
		String str = "发现新版本:V" + m_newVerName +" ,是否更新？";

		final SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
		pDialog.setTitleText(str);
		pDialog.setConfirmText("立即更新");
		pDialog.setCancelText("暂不更新");
		pDialog.show();
		pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				m_progressDlg.setTitle("正在下载");
				m_progressDlg.setMessage("请稍候...");
				downFile(versionData.getString("freightPublishUrl"));
			}
		});
		pDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener(){
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				sweetAlertDialog.dismiss();
			}
		});

	}
	/**
	 * Shown when the check succeeded but the server code was not higher than the installed one.
	 */
	private void notNewVersionDlgShow() {
       G.getVersionCode(this);
       String verName = G.getVersionName(this);
       String str = "当前版本:V" +verName +" 已是最新版!";
           new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
       .setTitleText(str)
       .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
       		@Override
    		public void onClick(SweetAlertDialog sweetAlertDialog) {
       			sweetAlertDialog.dismiss();
       			
       		}
       })
       .show();
    }

	/**
	 * Shows the progress dialog, then downloads on a new thread in 1024-byte chunks, with count
	 * holding the running byte total. The content length sets the dialog maximum, and progress is
	 * updated only when that length is positive. A 3000-byte package is read as 1024, 1024 and 952
	 * bytes, so the progress goes 1024, 2048, 3000.
	 */
	private void downFile(final String url) {
		m_progressDlg.show();
		new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					m_progressDlg.setMax((int) length);
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {

						File file = new File(Environment.getExternalStorageDirectory(), m_appNameStr);

						fileOutputStream = new FileOutputStream(file);

						byte[] buf = new byte[1024];
						int ch = -1;
						int count = 0;
						while ((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
							count += ch;
							if (length > 0) {
								m_progressDlg.setProgress(count);
							}
						}

					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					// UI work cannot run on this worker thread, so down and downFailed post it
					// through m_mainHandler.
					down();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					downFailed();
				} catch (IOException e) {
					e.printStackTrace();
					downFailed();
				}
			}
		}.start();
	}

	/**
	 * Closes the progress dialog and shows the generic request-error dialog on the main thread.
	 */
	private void downFailed() {
		m_mainHandler.post(new Runnable() {
			public void run() {
				m_progressDlg.cancel();
				new SweetAlertDialog(ASettings.this, SweetAlertDialog.ERROR_TYPE).setTitleText(getString(R.string.requesterror_other)).show();
			}
		});
	}

	private void down() {
		m_mainHandler.post(new Runnable() {
			public void run() {
				m_progressDlg.cancel();
				update(); // 安装下载的APK
				
			}
		});
	}

	/* 只安装包名和签名与本应用相同的安装包(同 FAMain)，否则删除 */
	void update() {
		// Uses the same path that downFile wrote to. If FAMain.hasSameSignatures rejects the file,
		// it is deleted and no installer is started.
		File apk = new File(Environment.getExternalStorageDirectory(), m_appNameStr);
		if (!FAMain.hasSameSignatures(this, apk)) {
			apk.delete();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}
	/**
	 * doInBackground returns true only when the check succeeded and the server code is higher than
	 * the installed one, so 12 against 11 gives true and 11 against 11 gives false. False
	 * therefore covers both failure and no newer version, and onPostExecute tells them apart
	 * through m_newVerCode.
	 */
	class checkNewestVersionAsyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... agr0) {
			Boolean b = false;
			if (postCheckNewestVersionCommand2Server()) { // 版本号
				int vercode = G.getVersionCode(getApplicationContext());
				if (m_newVerCode > vercode) {
					b = true;
				} else {
					b = false;
				}
			}

			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) { // 提示更新或是已是最新版本
			if (result) {
				doNewVersionUpdate();
			} else if (m_newVerCode == -1) { // 检查失败
				new SweetAlertDialog(ASettings.this, SweetAlertDialog.ERROR_TYPE).setTitleText(getString(R.string.requesterror_other)).show();
			} else {
				notNewVersionDlgShow();
			}

			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}
	}

}
