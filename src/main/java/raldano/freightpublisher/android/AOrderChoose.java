/*
 * Shows one freight requirement, picked by the requirementId intent extra, with the list of driver
 * bids on it, and lets the publisher cancel or modify the requirement or confirm a bid. onCreate
 * binds the views and calls getRequestData. Its success callback stores the response in
 * mRequirmentData and its bids in mDateSet, attaches or refreshes LVAdapter, and fills the summary
 * views through loadOriginalData. Pull-to-refresh repeats the same fetch without the loading
 * dialog. The cancel, modify-check and bid-confirm requests report their outcome by setting
 * msgInfo and posting a code to handler, which replaces the progress dialog with a state dialog.
 */
package raldano.freightpublisher.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;
import cn.pedant.SweetAlert.SweetAlertDialog.OnSweetClickListener;
import com.android.volley.Request;

import raldano.freightpublisher.Constants;
import raldano.freightpublisher.FreightPublisherApp;
import raldano.freightpublisher.js.JA;
import raldano.freightpublisher.js.JSON;
import raldano.freightpublisher.sundry.CharacterCheck;

import org.json.JSONObject;

public class AOrderChoose extends MAct implements Constants, OnClickListener {
	// data from service
	JSON mRequirmentData;
	/**
	 * Parsed from the response's bids string and replaced on every successful fetch; LVAdapter
	 * reads this field directly for its count and rows, so it has to be set before the adapter is
	 * first attached.
	 */
	JA mDateSet;
	JSON mOriginalData;
	// view
	Button cancelReqBtn, modifyReqBtn;
	/**
	 * Summary views that loadOriginalData fills from requirement fields, adding unit text where
	 * needed.
	 */
	TextView _tv_loadaddress, _tv_unloadaddress, _tv_sourcetype, _tv_weight,
			_tv_carLength, _tv_carLoad, _tv_carType, _tv_price_discusspersonally,
			_tv_deliverytime, _tv_quality, _tv_price, _tv_ordernum;
	/**
	 * llreqirement opens the detail screen; _li_price is hidden when the requirement has no price.
	 */
	View llreqirement, _li_price;
	/**
	 * Its text is replaced only when at least one bid arrives; with zero bids it keeps whatever
	 * the layout or an earlier fetch set.
	 */
	TextView bidtip;

	ListView _lv;
	LVAdapter mAdapter;
	/**
	 * Taken from the intent and sent as a query parameter by every request here; if the extra is
	 * missing, string concatenation puts the text null into the query.
	 */
	String requirementId;
	
	/**
	 * Cancelable loading dialog used only by getRequestData, kept apart from pProgressDialog,
	 * which the bid confirmation and handler use.
	 */
	private SweetAlertDialog progDialog = null; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initActionBar and init, because both look up views in it.
		setContentView(R.layout.act_orderchoose);
		
		requirementId = getIntent().getStringExtra("requirementId");
		initActionBar();
		init();
		
		bidtip = (TextView) findViewById(R.id.bidtip);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
		// Pull-to-refresh repeats the work of getRequestData's success callback but shows no
		// dialog; instead it clears the refreshing indicator in both callbacks, so the spinner
		// stops even when the request fails.
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				String params = "?requirementId=" + requirementId;
				_jsonRequest(Request.Method.GET, "http://203.0.113.10:8080/ylgj/order/fbz/requirement_bid" + params,
						null, "OrderChoose", false, new RequestCallback() {

							@Override
							public void onRequestSuccess(Object result) {
								swipeRefreshLayout.setRefreshing(false);
								mRequirmentData = new JSON(
										(JSONObject) result);
								mDateSet = new JA(
										mRequirmentData.getString("bids"));
								if(mDateSet.length() > 0){
									bidtip.setText("已接单司机");
								}
								// The first successful load creates and attaches the adapter;
								// later loads only notify it, since the adapter already reads the
								// replaced mDateSet field.
								if (mAdapter == null) {
									mAdapter = new LVAdapter();
									_lv.setAdapter(mAdapter);
								} else {
									mAdapter.notifyDataSetChanged();
								}
								loadOriginalData();
							}

							@Override
							public void onRequestFailed(int errorCode, String msg) {
								swipeRefreshLayout.setRefreshing(false);
							}
						});
			}
		});
		// Runs after the refresh listener is installed, so the first load and any later pulls use
		// the same callbacks.
		getRequestData();
	}

	/**
	 * Fetches the requirement and its bids, then updates the list and summary views. It is also
	 * called from onActivityResult, so an edited requirement is shown again.
	 */
	public void getRequestData() {
		// Each call builds a new dialog and overwrites progDialog, so dismissDialog only reaches
		// the most recent one.
		showDialog();
		String params = "?requirementId=" + requirementId;

		_jsonRequest(Request.Method.GET, "http://203.0.113.10:8080/ylgj/order/fbz/requirement_bid" + params,
				null, "OrderChoose", true, new RequestCallback() {

					@Override
					public void onRequestSuccess(Object result) {
						mRequirmentData = new JSON((JSONObject) result);
						mDateSet = new JA(mRequirmentData.getString("bids"));
						if(mDateSet.length() > 0){
							bidtip.setText("已接单司机");
						}
						if (mAdapter == null) {
							mAdapter = new LVAdapter();
							_lv.setAdapter(mAdapter);
						} else {
							mAdapter.notifyDataSetChanged();
						}
						// The summary is filled before the dialog is dismissed, so the user does
						// not see empty fields behind a closed dialog.
						loadOriginalData();
						dismissDialog();
					}

					@Override
					public void onRequestFailed(int errorCode, String msg) {
						dismissDialog();
					}
				});
	}
	
	private void showDialog(){
		progDialog = new SweetAlertDialog(AOrderChoose.this, SweetAlertDialog.PROGRESS_TYPE);
		progDialog.setTitleText("正在获取信息...");
		// Cancelable, so Back can close it while the request is still running; the later cancel
		// call from the callback goes to the same dialog.
		progDialog.setCancelable(true);
		progDialog.show();
	}
	
	private void dismissDialog(){
		// The null check covers a dismiss that arrives before any dialog was shown.
		if(progDialog != null){
			progDialog.cancel();
		}
	}

	/**
	 * Shows the back arrow, whose clicks go to the _li_left case in onClick and finish the
	 * activity, and sets the centered title.
	 */
	private void initActionBar() {
		{
			View view = findViewById(R.id._li_left);
			view.setVisibility(View.VISIBLE);
			view.setOnClickListener(this);
		}
		{
			ImageView iv = (ImageView) findViewById(R.id._iv_left);
			iv.setImageResource(R.drawable.img_back);
		}
		{
			TextView tv = (TextView) findViewById(R.id._tv_center);
			tv.setVisibility(View.VISIBLE);
			tv.setText("接单详情");
		}
	}

	/**
	 * Copies requirement fields onto the summary views; mRequirmentData must already hold a
	 * fetched response.
	 */
	private void loadOriginalData() {
		_tv_loadaddress.setText(mRequirmentData.getString("startAddressDetail"));
		_tv_unloadaddress.setText(mRequirmentData
				.getString("arriveAddressDetail"));
		_tv_sourcetype.setText(mRequirmentData.getString("goodsName"));
		_tv_weight.setText(mRequirmentData.getString("weight") + "吨");
		_tv_carLength.setText("车长" + mRequirmentData.getString("carLength")
				+ "米");
		{
			String carLoad = mRequirmentData.getString("carLoad");
			// An empty load value shows the unlimited-load text; a value such as 10 is shown
			// between a load prefix and a ton suffix.
			if (CharacterCheck.isNull(carLoad)) {
				carLoad = "载重不限";
			} else {
				carLoad = "载重" + carLoad + "吨";
			}
			_tv_carLoad.setText(carLoad);
		}
		{
			String cartype = mRequirmentData.getString("carType");
			// carType is used as an index into the vehicletypes array: "2" selects the third
			// label, while a non-numeric value or an index past the end throws.
			_tv_carType.setText(getResources().getStringArray(
					R.array.vehicletypes)[Integer.parseInt(cartype)]);
		}
		{
			String price = mRequirmentData.getString("price");
			// Both branches set both views, so a refreshed requirement that gains or loses a price
			// switches between the negotiate text and the price row.
			if (CharacterCheck.isNull(price)) {
				_tv_price_discusspersonally.setVisibility(View.VISIBLE);
				_li_price.setVisibility(View.GONE);
			} else {
				_tv_price_discusspersonally.setVisibility(View.GONE);
				_tv_price.setText(price);
				_li_price.setVisibility(View.VISIBLE);
			}
		}
		{
			String time = mRequirmentData.getString("deliverTime");
			// Keeps only the text before the first space: "A B" becomes "A", and a value without
			// spaces stays whole.
			time = time.split(" ")[0];
			_tv_deliverytime.setText(time);
		}
	}

	/**
	 * Looks up the summary views and buttons and registers this activity as their click listener.
	 * _lv must be found here, before any fetch succeeds and attaches the adapter to it.
	 */
	private void init() {
		llreqirement = findViewById(R.id.llreqirement);
		llreqirement.setOnClickListener(this);

		_tv_loadaddress = (TextView) findViewById(R.id._tv_loadaddress);
		_tv_unloadaddress = (TextView) findViewById(R.id._tv_unloadaddress);
		_tv_sourcetype = (TextView) findViewById(R.id._tv_sourcetype);
		_tv_weight = (TextView) findViewById(R.id._tv_weight);
		_tv_carLength = (TextView) findViewById(R.id._tv_carlength);
		_tv_carType = (TextView) findViewById(R.id._tv_vehicletype);
		_tv_carLoad = (TextView) findViewById(R.id._tv_capacity);
		_tv_price_discusspersonally = (TextView) findViewById(R.id._tv_price_discusspersonally);
		_tv_price = (TextView) findViewById(R.id._tv_price);
		_li_price = findViewById(R.id._li_price);
		_tv_deliverytime = (TextView) findViewById(R.id._tv_deliverytime);
		_tv_quality = (TextView) findViewById(R.id._tv_quality);

		cancelReqBtn = (Button) findViewById(R.id._bt_cancel_req);
		modifyReqBtn = (Button) findViewById(R.id._bt_modify_req);
		cancelReqBtn.setOnClickListener(this);
		modifyReqBtn.setOnClickListener(this);
		// 给底部的取消、删除按钮初始化监听器

		findViewById(R.id._bt_delete).setOnClickListener(this);
		findViewById(R.id._bt_cancel).setOnClickListener(this);
		_lv = (ListView) findViewById(R.id._lv);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 128 is the request code used when the modify flow starts AModifyRequire; only a return
		// with result code 129 triggers a reload.
		if (requestCode == 128 && resultCode == 129) {
			getRequestData();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Cancel flow: after the user confirms, the request sends the requirement id and the
		// logged-in publisher id. State "0" posts code 0 (success dialog, then the activity
		// finishes), any other state posts code 3 with the server message, and a network failure
		// posts code 2.
		case R.id._bt_cancel_req: {
			final SweetAlertDialog cancelDialog = new SweetAlertDialog(this,
					SweetAlertDialog.WARNING_TYPE);
			cancelDialog.setTitleText("是否取消需求").setConfirmText("确定")
					.setCancelText("取消")
					.setConfirmClickListener(new OnSweetClickListener() {

						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							cancelDialog.cancel();
							
							String fbzId = ((FreightPublisherApp)getApplication()).getLoginId();
							String params = "?reqId=" + requirementId + "&fbzId=" + fbzId;
							_jsonRequest(Request.Method.GET,
									"http://203.0.113.10:8080/ylgj/user/fbz/cancelReq"
											+ params, null, "cancelReq", true, new RequestCallback() {
												
												@Override
												public void onRequestSuccess(Object result) {
													JSON json = new JSON((JSONObject) result);
													if (json.getString("state").equals("0")) {
														Message m = handler.obtainMessage();
														m.what = 0;
														// msgInfo is written before the message is sent,
														// because handler reads it later when the message is
														// processed.
														msgInfo = json.getString("message");
														handler.sendMessage(m);
													}else{
														Message m = handler.obtainMessage();
														m.what = 3;
														msgInfo = json.getString("message");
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
					}).show();
		}
			break;
		// Modify flow: an edit-check request runs first. State "0" opens AModifyRequire with
		// request code 128, whose result onActivityResult watches; any other state shows the
		// server's message through code 3.
		case R.id._bt_modify_req: {
			final SweetAlertDialog modifyDialog = new SweetAlertDialog(this,
					SweetAlertDialog.WARNING_TYPE);
			modifyDialog.setTitleText("是否修改需求").setConfirmText("确定")
					.setCancelText("取消")
					.setConfirmClickListener(new OnSweetClickListener() {

						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							modifyDialog.cancel();
							String fbzId = ((FreightPublisherApp)getApplication()).getLoginId();
							String params = "?reqId=" + requirementId + "&fbzId=" + fbzId;
							_jsonRequest(Request.Method.GET,
									"http://203.0.113.10:8080/ylgj/user/fbz/checkReqEdit"
											+ params, null, "modifyReq", true, new RequestCallback() {
												
												@Override
												public void onRequestSuccess(Object result) {
													JSON json = new JSON((JSONObject) result);
													if(json.getString("state").equals("0")){
														Intent intent = new Intent();
														intent.setClass(AOrderChoose.this, AModifyRequire.class);
														intent.putExtra("reqId", requirementId);
														startActivityForResult(intent, 128);															
													}else{
														Message m = handler.obtainMessage();
														m.what = 3;
														msgInfo = json.getString("message");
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
					}).show();
		}
			break;
		// Passes the whole response to the detail screen as a JSON string, so a tap only works
		// after a fetch has filled mRequirmentData.
		case R.id.llreqirement: {
			Intent intent = new Intent(this, AReqirementDetail.class);
			intent.putExtra("data", mRequirmentData.toString());
			startActivity(intent);
		}
			break;
		case R.id._li_left:
			finish();
			break;
		}
	}
	
	// show process progress dialog
	private void showProgressDialog(String msg) {
		// Non-cancelable, so the user cannot close it while a bid confirmation is pending; handler
		// or the success path dismisses it.
		pProgressDialog = new SweetAlertDialog(AOrderChoose.this,
				SweetAlertDialog.PROGRESS_TYPE);
		pProgressDialog.setCancelable(false);
		pProgressDialog.setTitleText(msg);
		pProgressDialog.show();
	}

	private void dismissProgressDialog() {
		if (pProgressDialog != null) {
			pProgressDialog.cancel();
		}
	}

	// show state dialog
	private void showStateDialog(String msg, boolean isSuccess, boolean goback) {
		// Picks a success or warning style; the new dialog is kept in pStateDialog so callers can
		// attach listeners after it is shown.
		int type = isSuccess ? SweetAlertDialog.SUCCESS_TYPE
				: SweetAlertDialog.WARNING_TYPE;
		pStateDialog = new SweetAlertDialog(AOrderChoose.this, type);
		pStateDialog.setTitleText(msg);
		pStateDialog.show();
	}

	// bid list
	private class LVAdapter extends BaseAdapter {
		/**
		 * One row per bid; the count follows the current mDateSet, so notifyDataSetChanged after a
		 * reload shows the new bids.
		 */
		@Override
		public int getCount() {
			return mDateSet.length();
		}

		@Override
		public Object getItem(int position) {
			// Both getItem and getItemId return the position; rows read their data from mDateSet
			// by position, not through these methods.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Shared by all rows and reassigned from each row's tag on every getView call.
		 */
		LVViewHolder holder;

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Inflates and looks up child views only for a new row; the holder stored in the tag
			// lets recycled rows skip the lookups.
			if (convertView == null) {
				holder = new LVViewHolder();
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.il_orderchoose, null);
				holder._tv_name = (TextView) convertView
						.findViewById(R.id._tv_name);
				holder._tv_biddate = (TextView) convertView
						.findViewById(R.id._tv_biddate);
				holder._tv_weight = (TextView) convertView
						.findViewById(R.id._tv_weight);
				holder._tv_carlicense = (TextView) convertView
						.findViewById(R.id._tv_carlicense);
				holder._tv_cartype = (TextView) convertView
						.findViewById(R.id._tv_cartype);
				holder._tv_carlength = (TextView) convertView
						.findViewById(R.id._tv_carlength);
				holder._tv_carload = (TextView) convertView
						.findViewById(R.id._tv_carload);
				holder._ra_score = (RatingBar) convertView
						.findViewById(R.id._ra_score);

				holder._tv_tradeNum = (TextView) convertView
						.findViewById(R.id._tv_tradeNum);
				holder._tv_drivertel = (TextView) convertView
						.findViewById(R.id._tv_drivertel);

				holder._tv_collection = (TextView) convertView
						.findViewById(R.id._tv_collection);
				holder._tv_state = (TextView) convertView
						.findViewById(R.id._tv_state);

				holder._bt_confirm = (Button) convertView
						.findViewById(R.id._bt_confirm);

				convertView.setTag(holder);
			}
			holder = (LVViewHolder) convertView.getTag();

			// When getObject gives null, the row is returned unchanged, so a recycled row keeps
			// the content of its earlier bid.
			JSON json = mDateSet.getObject(position);

			if (json != null) {
				holder._tv_carlicense.setText(json.getString("license"));

				String cartype = json.getString("carType");
				holder._tv_cartype.setText(getResources().getStringArray(
						R.array.vehicletypes)[Integer.parseInt(cartype)]);

				String carLength = json.getString("carLength");
				// A missing length leaves only the prefix and the meter suffix.
				if (CharacterCheck.isNull(carLength)) {
					carLength = "";
				}
				holder._tv_carlength.setText("车长" + carLength + "米");
				{
					String carLoad = json.getString("carLoad");
					if (CharacterCheck.isNull(carLoad)) {
						holder._tv_carload.setText("载重不限");
					} else {
						holder._tv_carload.setText("载重"
								+ json.getString("carLoad") + "吨");
					}
				}

				holder._tv_name.setText(json.getString("cyzName"));
				holder._tv_drivertel.setText(json.getString("cyzTel"));

				{
					String tradeNum = json.getString("tradeNum");
					// Missing trade and collection counts are shown as zero times.
					if (CharacterCheck.isNull(tradeNum)) {
						holder._tv_tradeNum.setText("0次");
					} else {
						holder._tv_tradeNum
								.setText(json.getString("tradeNum") + "次");
					}
				}

				{
					String colNum = json.getString("collectionNum");
					if (CharacterCheck.isNull(colNum)) {
						holder._tv_collection.setText("0次");
					} else {
						holder._tv_collection.setText(json
								.getString("collectionNum") + "次");
					}

				}

				{
					String strScore = json.getString("score");
					// A missing score shows zero stars; a value such as 4.5 fills four and a half
					// stars, while a non-numeric value throws.
					if (CharacterCheck.isNull(strScore)) {
						strScore = "0";
					}
					holder._ra_score.setRating(Float.parseFloat(strScore));
				}

				String time = json.getString("bidDate");
				time = time.split(" ")[0];
				holder._tv_biddate.setText(time);
				holder._tv_weight.setText(json.getString("bidWeight"));
				String state = json.getString("state");

				if ("1".equals(state) || "2".equals(state)) {
				} else if ("0".equals(state)) {
				}
				TextView _tv_state = (TextView) convertView
						.findViewById(R.id._tv_state);

				TextView carDetailTv = (TextView) convertView
						.findViewById(R.id._tv_cardetail);
				ImageView carDetailImage = (ImageView) convertView
						.findViewById(R.id._img_cardetail);
				LinearLayout carDetailLayout = (LinearLayout) convertView
						.findViewById(R.id._layout_cardetail);

				// One listener serves the text, the image and the layout. It opens the vehicle
				// info screen with flag "0" and this bid's cyzId, which it reads through the
				// captured final position.
				OnClickListener carDetailListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(),
								AVehicleInfoDetail.class);
						intent.putExtra("flag", "0");
						intent.putExtra("cyzId", mDateSet.getObject(position)
								.getString("cyzId"));
						startActivity(intent);
					}
				};

				carDetailTv.setOnClickListener(carDetailListener);
				carDetailImage.setOnClickListener(carDetailListener);
				carDetailLayout.setOnClickListener(carDetailListener);

				Button btn = (Button) convertView
						.findViewById(R.id._bt_confirm);
				// 状态码为0时显示确认用车，为1时显示已经确认用车

				if ("0".equals(mDateSet.getObject(position).getString("state"))) {
					btn.setVisibility(View.VISIBLE);
					_tv_state.setVisibility(View.GONE);
					// A new listener is set on every bind, replacing the one left on a recycled
					// row, so a click confirms the bid now shown.
					btn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							final SweetAlertDialog dialog = new SweetAlertDialog(
									AOrderChoose.this,
									SweetAlertDialog.WARNING_TYPE);
							dialog.setTitleText("是否确定订单");
							dialog.setConfirmText("确定");
							dialog.setCancelText("取消");
							dialog.setConfirmClickListener(new OnSweetClickListener() {

								@Override
								public void onClick(SweetAlertDialog sweetAlertDialog) {
									// The bid id comes from the captured position, and the
									// progress dialog is shown before the request starts.
									String param = "?bidId=" + mDateSet.getObject(position).getString("bidId");
									showProgressDialog("正在提交...");
									_jsonRequest(Request.Method.GET, "http://203.0.113.10:8080/ylgj/order/fbz/confirm_bid" + param,
											null, "OrderConfirm", true, new RequestCallback() {
												
												@Override
												public void onRequestSuccess(Object result) {
													JSON jresult = new JSON((JSONObject) result);
													// State "0" swaps the progress dialog for a success
													// dialog whose confirm button opens AOrderConfirm
													// with this bid's JSON; any other state goes to code
													// 2. The warning dialog is cancelled on every path.
													if (jresult.getString("state").equals("0")) {
														dismissProgressDialog();
														pStateDialog = new SweetAlertDialog(
																AOrderChoose.this,
																SweetAlertDialog.SUCCESS_TYPE);
														pStateDialog.setTitleText("下单成功！");
														pStateDialog.setConfirmClickListener(new OnSweetClickListener() {
															
															@Override
															public void onClick(SweetAlertDialog sweetAlertDialog) {
																sweetAlertDialog.cancel();
																Intent intent = new Intent(
																		getApplicationContext(),
																		AOrderConfirm.class);
																intent.putExtra(
																		"data",
																		mDateSet.getObject(position).toString());
																startActivity(intent);
															}
														});
														pStateDialog.show();
													} else {
														Message m = handler
																.obtainMessage();
														m.what = 2;
														handler.sendMessage(m);
													}
													dialog.cancel();
												}
												
												@Override
												public void onRequestFailed(int errorCode, String msg) {
													Message m = handler.obtainMessage();
													m.what = 2;
													handler.sendMessage(m);
													dialog.cancel();
												}
											});
								}
							}).show();
						}
					});
				} else if ("1".equals(mDateSet.getObject(position).getString(
						"state"))) {
					btn.setVisibility(View.GONE);
					_tv_state.setVisibility(View.VISIBLE);
				}
			}
			return convertView;
		}
	}

	/**
	 * Shared between network callbacks and handler: callbacks set it, then post codes 0, 1 or 3,
	 * which display it.
	 */
	String msgInfo;
	SweetAlertDialog pStateDialog = null;
	SweetAlertDialog pProgressDialog = null;
	/**
	 * Caches one row's child views so getView can rebind a recycled row without searching it
	 * again.
	 */
	static class LVViewHolder {
		TextView _tv_biddate, _tv_weight, _tv_name, _tv_carlicense, _tv_cartype,
				_tv_carlength, _tv_carload;
		RatingBar _ra_score;

		Button _bt_confirm;

		TextView _tv_tradeNum, _tv_drivertel, _tv_collection;

		TextView _tv_state;
		TextView _tv_cardetail;
		ImageView _img_cardetail;
		LinearLayout _layout_cardetail;
	}
	SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * messages are handled on that thread's looper. Every case first dismisses pProgressDialog,
	 * then shows a state dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				dismissProgressDialog();
				showStateDialog(msgInfo, true, true);
				// Code 0 follows a successful cancel, so the screen closes once the user dismisses
				// the success dialog.
				pStateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						AOrderChoose.this.finish();
					}
				});
				break;
			case 1:
				dismissProgressDialog();
				showStateDialog(msgInfo, false, true);
				break;
			case 2:
				dismissProgressDialog();
				// Code 2 ignores msgInfo and always shows a fixed failure text, because network
				// failures carry no server message.
				showStateDialog("操作失败，请稍后再试", false, true);
				break;
			case 3:
				dismissProgressDialog();
				showStateDialog(msgInfo, false, true);
			default:
				break;
			}
		}
	};
}
