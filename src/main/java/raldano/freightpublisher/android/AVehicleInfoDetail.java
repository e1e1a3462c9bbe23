/*
 * Shows one carrier's vehicle to the logged-in publisher. onCreate reads the carrier id and a flag
 * from the launching intent and binds the views, then getCarDetail fetches the record, and
 * loadData fills the text fields and downloads the front and side photos into a gallery with two
 * indicator dots. The record is kept in mOrginalData, which every action except back reads, so
 * those clicks do nothing until it has loaded. Following changes through a POST, and the icon
 * flips only on a state "0" reply. Deletion reports through the handler, which finishes the
 * activity on success.
 */
package raldano.freightpublisher.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;

import raldano.freightpublisher.Constants;
import raldano.freightpublisher.FreightPublisherApp;
import raldano.freightpublisher.android.adapter.ImageAdapter;
import raldano.freightpublisher.android.util.GetNetWorkImage;
import raldano.freightpublisher.js.JSON;
import raldano.freightpublisher.js.LoadJSON;
import raldano.freightpublisher.sundry.CharacterCheck;
import raldano.freightpublisher.sundry.EncUtil;
import raldano.freightpublisher.widget.gallery.UGallery;

import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class AVehicleInfoDetail extends MAct implements View.OnClickListener, Constants {
	private UGallery mGallery;
	private Bitmap[] mImageBitmap;
	/**
	 * The two indicator dots under the gallery, filled by findViews; the gallery position modulo
	 * IMAGE_COUNT selects the dot to highlight.
	 */
	private ImageView[] mImageViewIds;

	View _li_map;
	ImageView _iv_follow;
	/**
	 * The "carDetail" object from the detail request; it stays null until that request answers
	 * with state "0".
	 */
	JSON mOrginalData;
	TextView _tv_center;
	TextView _tv_carnum, _tv_vehicletype, _tv_vehiclelength, _tv_vehiclewidth,
			_tv_vehicleheight, _tv_realweight, _tv_drivername, _tv_goodnum,
			_tv_justsosonum, _tv_commonnum, _tv_address, _tv_distance,
			_tv_tradeNum, _tv_collectionNum, _tv_runLineStart, _tv_runLineTarget;

	ProgressBar pb;
	/**
	 * True while the carrier is followed; loadData sets it from "followState" and follow() flips
	 * it after a successful request.
	 */
	boolean mFollowStateFollowed = true;
	ImageView iv, imageViewBack;
	Button _bt_del;
	/**
	 * The "flag" intent extra; initContent hides the delete button when it is "0".
	 */
	String showDel = null;
	/**
	 * One dot for each photo, front and side.
	 */
	private static final int IMAGE_COUNT = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_vehicleinfo_detail);
		_initActionBar();
		initTabs();
		// Identifies the carrier whose vehicle is requested in getCarDetail.
		String cyzId = getIntent().getStringExtra("cyzId");
		showDel = getIntent().getStringExtra("flag");
		// Must run before getCarDetail and before _tv_center is used, because it binds every
		// TextView that those steps write to.
		initContent();
		_tv_center.setVisibility(View.VISIBLE);
		// Replaces the title resource set in _initActionBar.
		_tv_center.setText("车辆详情");
		getCarDetail(cyzId);
	}

	/**
	 * Shows a cancelable loading dialog and sends a GET carrying the login id and the carrier id
	 * as query parameters. A state of "0" parses the nested "carDetail" string and fills the
	 * screen. Any other state loads nothing and leaves mOrginalData null. The dialog closes in
	 * both cases, and a failure also shows the error message.
	 */
	private void getCarDetail(String cyzId) {
		showDialog();
		String fbzId = ((FreightPublisherApp) getApplication()).getLoginId();
		// For example, login id 12 and carrier 34 give "?fbzId=12&cyzId=34".
		String param = "?fbzId=" + fbzId + "&cyzId=" + cyzId;
		_jsonRequest(Request.Method.GET, "http://203.0.113.1:8080/ylgj/user/car/detail" + param,
				null, "cardetail", false, new RequestCallback() {
					@Override
					public void onRequestSuccess(Object result) {
						JSON j = new JSON((JSONObject) result);
						if (j.getString("state").equals("0")) {
							mOrginalData = new JSON(j.getString("carDetail"));
							loadData();
						}
						dismissDialog();
					}

					@Override
					public void onRequestFailed(int errorCode, String msg) {
						dismissDialog();
						new SweetAlertDialog(AVehicleInfoDetail.this, SweetAlertDialog.ERROR_TYPE)
								.setTitleText(msg).show();
					}
				});
	}

	/**
	 * Posts the state the relation should change to, using the coding from loadData ("0" not
	 * followed, "1" followed): a followed carrier sends "0", an unfollowed one sends "1". The flag
	 * and icon flip only when the reply state is "0". On failure an error dialog shows and nothing
	 * changes.
	 */
	void follow() {
		String cyzId = mOrginalData.getString("cyzId");
		String fbzId = ((FreightPublisherApp) getApplication()).getLoginId();
		LoadJSON lj = new LoadJSON();
		lj.put("followId", fbzId);
		lj.put("followedId", cyzId);
		String followState;
		if (mFollowStateFollowed) {
			followState = "0";
		} else {
			followState = "1";
		}
		lj.put("state", followState);
		_jsonRequest(Request.Method.POST, "http://203.0.113.1:8080/ylgj/user/follow",
				lj.getJSON(), "follow", false, new RequestCallback() {
					@Override
					public void onRequestSuccess(Object result) {
						JSON j = new JSON((JSONObject) result);
						if (j.getString("state").equals("0")) {
							if (mFollowStateFollowed) {
								_iv_follow
										.setImageResource(R.drawable.img_unfollow);
								mFollowStateFollowed = false;
							} else {
								_iv_follow
										.setImageResource(R.drawable.img_followed);
								mFollowStateFollowed = true;
							}
						}
					}

					@Override
					public void onRequestFailed(int errorCode, String msg) {
						new SweetAlertDialog(AVehicleInfoDetail.this, SweetAlertDialog.ERROR_TYPE)
								.setTitleText(msg).show();
					}
				});
	}

	/**
	 * Called from the image task's onPostExecute, so it runs on the main thread once both
	 * downloads finish. It binds the gallery and dots first, because the selection listener
	 * indexes mImageViewIds.
	 */
	public void showImage(Bitmap[] mImages) {
		findViews();
		// Resets the first dot; onItemSelected sets the focused dot when the gallery reports its
		// selection.
		mImageViewIds[0].setImageDrawable(getBaseContext().getResources()
				.getDrawable(R.drawable.ic_dot_normal));
		int length = mImages.length;
		mImageBitmap = new Bitmap[length];
		System.arraycopy(mImages, 0, mImageBitmap, 0, length);
		ImageAdapter adapter = new ImageAdapter(this, mImages);
		mGallery.setAdapter(adapter);
		mGallery.setOnItemSelectedListener(onItemSelectedListener);
		mGallery.setOnItemClickListener(onItemClickListener);
	}

	/**
	 * Rebinds the views on each call and builds a fresh two-element dot array.
	 */
	private void findViews() {
		mGallery = (UGallery) findViewById(R.id.gallery);
		mImageViewIds = new ImageView[IMAGE_COUNT];
		mImageViewIds[0] = (ImageView) findViewById(R.id.dot_1);
		mImageViewIds[1] = (ImageView) findViewById(R.id.dot_2);

	}

	/*
	 * auto change image
	 */
	private int index = 0;

	/**
	 * Runs off the main thread, so it only computes the next position and posts message 3; the
	 * handler applies setSelection on the thread that owns the views.
	 */
	private TimerTask task = new TimerTask() {

		@Override
		public void run() {
			Message message = new Message();
			message.what = 3;
			index = mGallery.getSelectedItemPosition();
			index++;
			handler.sendMessage(message);
		}
	};

	/**
	 * Highlights the dot for the selected photo and resets the other one.
	 */
	private AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Position 5 gives dot 1 focused and dot 0 normal; position 4 gives dot 0 focused and
			// dot 1 normal.
			int pos = position % IMAGE_COUNT;
			mImageViewIds[pos].setImageDrawable(getBaseContext()
					.getResources().getDrawable(R.drawable.ic_dot_focused));
			if (pos > 0) {
				mImageViewIds[pos - 1].setImageDrawable(getBaseContext()
						.getResources().getDrawable(R.drawable.ic_dot_normal));
			}
			if (pos < 1) {
				mImageViewIds[pos + 1].setImageDrawable(getBaseContext()
						.getResources().getDrawable(R.drawable.ic_dot_normal));
			}
			if (pos == 0) {
				mImageViewIds[1].setImageDrawable(getBaseContext()
						.getResources().getDrawable(R.drawable.ic_dot_normal));
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
				long arg3) {
			// Whichever image is clicked, both image URLs are handed to the gallery.
			String frontImgUrl = mOrginalData.getString("carFrontImg");
			String backImgUrl = mOrginalData.getString("carSideImg");
			Intent intent = new Intent(AVehicleInfoDetail.this,
					ViewCarPic.class);
			// Image paths in the record are Base64; the decoded path is appended to the server's
			// base and handed to ViewCarPic as urlA and urlB.
			intent.putExtra("urlA", "http://203.0.113.1:8080/ylgj" + EncUtil.decodeBase64(frontImgUrl));
			intent.putExtra("urlB", "http://203.0.113.1:8080/ylgj" + EncUtil.decodeBase64(backImgUrl));
			startActivity(intent);
		}
	};

	/**
	 * Shared by showDialog, which builds a new cancelable loading dialog on each call, and
	 * showProgressDialog, which reuses whatever dialog is here for the non-cancelable submit
	 * state.
	 */
	private SweetAlertDialog progDialog = null;
	// for handler msg
	private Handler handler = new Handler() {

		// Message codes: 1 means deletion succeeded, and its dialog's confirm finishes the
		// activity; 2 means deletion failed, and the screen stays; 3 advances the gallery to
		// index.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// The request callbacks have already dismissed the dialog; this call only
				// dismisses when the field is non-null.
				dissmissProgressDialog();
				SweetAlertDialog pDialog = new SweetAlertDialog(AVehicleInfoDetail.this,
						SweetAlertDialog.SUCCESS_TYPE);
				pDialog.setTitleText("操作成功");
				pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetAlertDialog.cancel();
						finish();
					}
				}).show();
				break;
			case 2:
				dissmissProgressDialog();
				SweetAlertDialog pDialog2 = new SweetAlertDialog(AVehicleInfoDetail.this,
						SweetAlertDialog.ERROR_TYPE);
				pDialog2.setTitleText("操作失败");
				pDialog2.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetAlertDialog.cancel();
					}
				}).show();
				break;
			case 3:
				mGallery.setSelection(index);
				break;
			}

		}
	};

	/**
	 * The left slot becomes a back button handled in onClick's _li_left case, which finishes the
	 * activity.
	 */
	private void _initActionBar() {
		View _li_left = findViewById(R.id._li_left);
		_li_left.setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id._iv_left))
				.setImageResource(R.drawable.img_back);
		_li_left.setOnClickListener(this);
		findViewById(R.id._li_center).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id._tv_center))
				.setText(R.string.vehicleinfodetail);
	}

	/**
	 * tab_0 dials the carrier and tab_2 shares a text summary; both are handled in onClick.
	 */
	private void initTabs() {
		findViewById(R.id.tab_0_li).setOnClickListener(this);
		findViewById(R.id.tab_2_li).setOnClickListener(this);
	}

	/**
	 * With no login id, the follow and delete controls are hidden. Delete is also hidden when the
	 * flag is "0". Visibility is set through findViewById before the fields are bound, and click
	 * listeners are attached even to hidden views.
	 */
	private void initContent() {
		FreightPublisherApp app = ((FreightPublisherApp) getApplication());
		String logId = app.getLoginId();
		if (CharacterCheck.isNull(logId)) {
			findViewById(R.id.follow_container).setVisibility(View.GONE);
		}
		if (CharacterCheck.isNull(logId) || showDel.equals("0")) {
			findViewById(R.id._bt_del).setVisibility(View.GONE);
		}
		_bt_del = (Button) findViewById(R.id._bt_del);
		_bt_del.setOnClickListener(this);
		_iv_follow = (ImageView) findViewById(R.id._iv_follow);
		findViewById(R.id.follow_container).setOnClickListener(this);
		_li_map = findViewById(R.id._li_map);
		_li_map.setOnClickListener(this);
		_tv_center = (TextView) findViewById(R.id._tv_center);
		_tv_carnum = (TextView) findViewById(R.id._tv_carnum);
		_tv_vehicletype = (TextView) findViewById(R.id._tv_vehicletype);
		_tv_vehiclelength = (TextView) findViewById(R.id._tv_vehiclelength);
		_tv_realweight = (TextView) findViewById(R.id._tv_realweight);
		_tv_drivername = (TextView) findViewById(R.id._tv_drivername);
		_tv_goodnum = (TextView) findViewById(R.id._tv_goodnum);
		_tv_justsosonum = (TextView) findViewById(R.id._tv_justsosonum);
		_tv_commonnum = (TextView) findViewById(R.id._tv_commonnum);
		_tv_address = (TextView) findViewById(R.id._tv_address);
		_tv_runLineStart = (TextView) findViewById(R.id._tv_runlineStart);
		_tv_runLineTarget = (TextView) findViewById(R.id._tv_runlineTarget);
		_tv_tradeNum = (TextView) findViewById(R.id._tv_tradeNum);
		_tv_collectionNum = (TextView) findViewById(R.id._tv_collectionNum);
		_tv_distance = (TextView) findViewById(R.id._tv_distance);

	}

	private void initImageView(ImageView imageView, ImageView imageViewBack,
			String frontImgUrl, String backImgUrl, ProgressBar _pb) {
		// The literal "null" in any case, an empty string and null all count as missing. The
		// container is hidden only when both paths are missing; otherwise both are requested into
		// their views with empty callbacks.
		if (("null".equalsIgnoreCase(frontImgUrl) || "".equals(frontImgUrl) || frontImgUrl == null)
				&& ("null".equalsIgnoreCase(backImgUrl) || "".equals(backImgUrl) || backImgUrl == null)) {
			findViewById(R.id.img_conatiner).setVisibility(View.GONE);
		} else {
			_imgRequest(frontImgUrl, "cyzCarImg", false, imageView,
					new RequestCallback() {
						@Override
						public void onRequestSuccess(Object o) {
						}

						@Override
						public void onRequestFailed(int errorCode, String msg) {
						}
					});
			_imgRequest(backImgUrl, "cyzCarImg", false, imageViewBack,
					new RequestCallback() {
						@Override
						public void onRequestSuccess(Object o) {
						}

						@Override
						public void onRequestFailed(int errorCode, String msg) {
						}
					});
		}
	}

	/**
	 * Runs once the record has arrived, so mOrginalData is non-null here. The follow icon is set
	 * first so it matches mFollowStateFollowed before any click.
	 */
	private void loadData() {
		// Tip: 0没有关注，1已关注
		if (mOrginalData.getString("followState").equals("0")) {
			mFollowStateFollowed = false;
			_iv_follow.setImageResource(R.drawable.img_unfollow);
		} else {
			mFollowStateFollowed = true;
			_iv_follow.setImageResource(R.drawable.img_followed);
		}
		String frontImgUrl = mOrginalData.getString("carFrontImg");
		String backImgUrl = mOrginalData.getString("carSideImg");
		// Uses the same Base64 decoding and base path as the gallery click handler.
		String fUrl = "http://203.0.113.1:8080/ylgj" + EncUtil.decodeBase64(frontImgUrl);
		String bUrl = "http://203.0.113.1:8080/ylgj" + EncUtil.decodeBase64(backImgUrl);
		pb = null;
		try {
			// Both images download in the background and show once they have arrived, while the
			// text fields below are filled at once; a failure is only printed.
			new GetNetWorkImage() {
				@Override
				protected void onPostExecute(Bitmap[] m) {
					showImage(m);
				}
			}.execute(fUrl, bUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		_tv_carnum.setText(mOrginalData.getString("license"));
		_tv_address.setText(mOrginalData.getString("address"));
		// A missing type falls back to "0", and the number indexes the vehicletypes resource
		// array; for example, "2" picks its third entry.
		String cartype = mOrginalData.getString("carType");
		if (CharacterCheck.isNull(cartype)) {
			cartype = "0";
		}
		String typestr = getResources().getStringArray(R.array.vehicletypes)[Integer
				.parseInt(cartype)];
		_tv_vehicletype.setText(typestr);
		String length = mOrginalData.getString("vlength");
		String width = mOrginalData.getString("vwidth");
		String height = mOrginalData.getString("vheight");
		// A missing length is shown as "0".
		if (CharacterCheck.isNull(length)) {
			length = "0";
		}
		if (CharacterCheck.isNull(width)) {
		}
		if (CharacterCheck.isNull(height)) {
		}
		_tv_vehiclelength.setText(length);
		_tv_realweight.setText(mOrginalData.getString("carLoad"));
		_tv_drivername.setText(mOrginalData.getString("cyzName"));
		String goodNum = mOrginalData.getString("goodNum");
		String justsoNum = mOrginalData.getString("justsoNum");
		String commNum = mOrginalData.getString("commNum");
		// Missing rating counts are shown as "0", so each field always gets a number.
		if (CharacterCheck.isNull(goodNum)) {
			goodNum = "0";
		}
		if (CharacterCheck.isNull(justsoNum)) {
			justsoNum = "0";
		}
		if (CharacterCheck.isNull(commNum)) {
			commNum = "0";
		}
		_tv_goodnum.setText(goodNum);
		_tv_justsosonum.setText(justsoNum);
		_tv_commonnum.setText(commNum);

		// The count gets the unit suffix, so "5" shows as "5次"; a missing count shows as "0次".
		String tradeNum = mOrginalData.getString("tradeNum");
		if (!CharacterCheck.isNull(tradeNum)) {
			_tv_tradeNum.setText(tradeNum + "次");
		} else {
			_tv_tradeNum.setText("0次");
		}

		String collectionNum = mOrginalData.getString("collectionNum");
		if (!CharacterCheck.isNull(collectionNum)) {
			_tv_collectionNum.setText(collectionNum + "次");
		} else {
			_tv_collectionNum.setText("0次");
		}
		// add run line
		String runLineStart = mOrginalData.getString("startAddress");
		// A missing endpoint of the run line shows as empty text rather than whatever value isNull
		// matched.
		if (CharacterCheck.isNull(runLineStart)) {
			_tv_runLineStart.setText("");
		} else {
			_tv_runLineStart.setText(runLineStart);
		}
		String runLineTarget = mOrginalData.getString("arriveAddress");
		if (CharacterCheck.isNull(runLineTarget)) {
			_tv_runLineTarget.setText("");
		} else {
			_tv_runLineTarget.setText(runLineTarget);
		}
		// Only "latitude" is passed to gps2km, and whether a distance is attempted depends on the
		// address, not on that value.
		String pos = mOrginalData.getString("latitude");
		String address = mOrginalData.getString("address");
		String dis = "暂无数据";
		// Without an address, both the address and distance fields show placeholder text.
		if (CharacterCheck.isNull(address)) {
			_tv_address.setText("暂未获取到位置信息");
			_tv_distance.setText(dis);
		} else {
			double temp = ((FreightPublisherApp) getApplication()).gps2km(pos);
			// A negative result from gps2km means no distance, so the placeholder stays; 12.345
			// shows as "12.3 km".
			if (temp >= 0) {
				dis = String.format("%.1f km", temp);
			}
			_tv_address.setText(address);
			_tv_distance.setText(dis);
		}
	}

	/**
	 * Reuses the existing dialog object, which may be the loading dialog, and overwrites its title
	 * and cancelability for the submit step.
	 */
	private void showProgressDialog() {
		if (progDialog == null) {
			progDialog = new SweetAlertDialog(this,
					SweetAlertDialog.PROGRESS_TYPE);
		}

		progDialog.setCancelable(false);
		progDialog.setTitleText("正在提交...");
		progDialog.show();
	}

	/**
	 * function:try to dismiss the dialog window
	 */
	private void dissmissProgressDialog() {
		if (progDialog != null) {
			progDialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		// Until the details have loaded, only the back button acts.
		if (mOrginalData == null && v.getId() != R.id._li_left) {
			return;
		}
		switch (v.getId()) {
		case R.id.tab_0_li: {
			// ACTION_DIAL opens the dialer with the record's "tel" filled in; the user still
			// places the call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ mOrginalData.getString("tel")));
			startActivity(intent);
		}
			break;
		case R.id.follow_container:
			follow();
			break;
		// A warning dialog asks for confirmation. On confirm, the login id and the carrier's phone
		// are posted to the delete endpoint, and the outcome goes to the handler as code 1 or 2,
		// so the result dialog is shown from there.
		case R.id._bt_del: {
			final SweetAlertDialog delDlg = new SweetAlertDialog(this,
					SweetAlertDialog.WARNING_TYPE);
			delDlg.setTitleText("是否删除车辆");
			delDlg.setConfirmText("确定");
			delDlg.setCancelText("取消");
			delDlg.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					delDlg.cancel();
					LoadJSON lj = new LoadJSON();
					String id = ((FreightPublisherApp) getApplication()).getLoginId();
					lj.put("fbzId", id);
					lj.put("cyzTel", mOrginalData.getString("tel"));
					showProgressDialog();
					_jsonRequest(Request.Method.POST, "http://203.0.113.1:8080/ylgj/user/fbz/del_convey", lj.getJSON(),
							"ConveryDel", false, new RequestCallback() {

								@Override
								public void onRequestSuccess(Object result) {
									dissmissProgressDialog();
									JSON j = new JSON((JSONObject) result);
									// Only state "0" counts as success; any other state, or a
									// failed request, sends code 2.
									if (j.getString("state").equals("0")) {
										Message m = handler.obtainMessage();
										m.what = 1;
										handler.sendMessage(m);
									} else {
										Message m = handler.obtainMessage();
										m.what = 2;
										handler.sendMessage(m);
									}
								}

								@Override
								public void onRequestFailed(int errorCode,
										String msg) {
									dissmissProgressDialog();
									Message m = handler.obtainMessage();
									m.what = 2;
									handler.sendMessage(m);

								}
							});
				}
			}).show();

		}
			break;
		case R.id.tab_2_li: {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
			// The type is resolved the same way as in loadData, with a missing value mapped to
			// "0".
			String cartype = mOrginalData.getString("carType");
			if (CharacterCheck.isNull(cartype)) {
				cartype = "0";
			}
			String typestr = getResources().getStringArray(
					R.array.vehicletypes)[Integer.parseInt(cartype)];
			String text = String
					.format("我在示例货车导航里发现 "
							+ typestr
							+ " "
							+ mOrginalData.getString("license")
							+ " 载重"
							+ mOrginalData.getString("carLoad")
							+ "吨,下载运力管家APP查看货车详情(http://freightapp.example/)",
							mOrginalData.getString("license"),
							mOrginalData.getString("carLoad"));

			intent.putExtra(Intent.EXTRA_TEXT, text);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The chooser is titled with this activity's title.
			startActivity(Intent.createChooser(intent, getTitle()));
		}
			break;
		case R.id._li_left:
			finish();
			break;
		}
	}

	/**
	 * Scans the array in order and returns the first object whose "ID" equals cyzId. It returns
	 * null when nothing matches, when the array is empty, or when reading an element throws, for
	 * example an element without "ID".
	 */
	private JSONObject searchPos(JSONArray array, String cyzId) {
		try {
			for (int i = 0; i < array.length(); i++) {
				if (array.getJSONObject(i).getString("ID").equals(cyzId)) {
					return array.getJSONObject(i);
				}
			}
		} catch (Exception e) {

		}
		return null;
	}

	/**
	 * Replaces progDialog on every call, so a later dismissDialog closes this newest dialog.
	 */
	private void showDialog() {
		progDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
		progDialog.setTitleText("正在获取信息...");
		progDialog.setCancelable(true);
		progDialog.show();
	}

	private void dismissDialog() {
		// The dialog is cancelled rather than dismissed, which also dispatches a cancel event.
		if (progDialog != null) {
			progDialog.cancel();
		}
	}
}
