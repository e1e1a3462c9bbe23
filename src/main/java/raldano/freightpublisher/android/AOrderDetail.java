/*
 * Shows the details of one freight order and lets the user call the contacts, rate the driver or
 * follow the driver. The order summary comes in as a JSON string in the "data" intent extra. It
 * decides whether the evaluate button is shown, and its bidId keys a GET for the requirement and
 * bid details. The success callback stores both detail objects and calls loadData, which fills the
 * views bound earlier in onCreate. The onClick switch then reads the phone numbers back from those
 * views, starts the evaluation with request code 128, and sends follow or unfollow requests that
 * update mFollowStateFollowed.
 */
package raldano.freightpublisher.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.android.volley.Request;

import raldano.freightpublisher.Constants;
import raldano.freightpublisher.FreightPublisherApp;
import raldano.freightpublisher.js.JSON;
import raldano.freightpublisher.js.LoadJSON;
import raldano.freightpublisher.sundry.CharacterCheck;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click listener, so one onClick switch on the view id handles dialing,
 * evaluating, following and going back.
 */
public class AOrderDetail extends MAct implements Constants, View.OnClickListener {

	TextView _tv_ordernum, _tv_orderstate, _tv_sourcetype, _tv_weight, _tv_price_discusspersonally, _tv_price,
			_tv_vehicletype, _tv_carlength, _tv_capacity, _tv_loadaddress, _tv_deliverytime, _tv_unloadaddress,
			_tv_arrivetimelimit, _tv_consignername, _tv_consignerphone, _tv_consigneename, _tv_consigneephone,
			_tv_vehiclecapacity, _tv_vehiclelength, _tv_drivertel, _tv_drivername, _tv_carlicense, _tv_tradeNum,
			_tv_collection, _tv_cartype;
	View _li_price;
	ImageView _iv_follow;
	RatingBar _ra_score;
	Button _bt_evaluate;
	// 出发地、目的地、货源及车辆信息等显示控件
	TextView _tv_depature, _tv_dest, _tv_commonnum, _tv_goodnum, _tv_justsosonum, _tv_realweight,
			_tv_vehicletype_, _tv_vehiclewidth, _tv_vehicleheight, _tv_describe;

	/**
	 * Order summary parsed from the "data" intent extra; it supplies bidId, orderState, isComment,
	 * bidWeight, payTotal and cyzId.
	 */
	JSON mOringinalData;
	/**
	 * The requirementDetail object from the bid-detail response; it stays null until the request
	 * succeeds, so loadData may only run from that callback.
	 */
	JSON mRequireData;
	/**
	 * The bidDetail object from the same response, holding the driver's vehicle, score and contact
	 * fields.
	 */
	JSON mBidData;
	/**
	 * Starts false on every creation and flips only when a follow request answers with state "0";
	 * it decides whether the next tap sends state "0" or "1".
	 */
	boolean mFollowStateFollowed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_orderdetail);
		/* 设置监听器 */
		findViewById(R.id.tel_fhlxr_container).setOnClickListener(this);
		findViewById(R.id.tel_shlxr_container).setOnClickListener(this);
		findViewById(R.id.tel_sj).setOnClickListener(this);
		_iv_follow = (ImageView) findViewById(R.id._iv_follow);
		_iv_follow.setOnClickListener(this);
		// The progress dialog cannot be cancelled by the user; it is closed only by the request
		// callback, on success or on failure.
		final SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
		pDialog.setTitleText("正在获取数据....");
		pDialog.setCancelable(false);
		pDialog.show();
		/* 设置信息显示UI */
		initActionBar();
		initOrderInfo();
		initBiderInfo();
		// 添加评论按钮
		_bt_evaluate = (Button) findViewById(R.id._bt_evaluate);
		_bt_evaluate.setOnClickListener(this);
		/* 加载界面数据 */
		// 请求所需数据---------------------------------
		mOringinalData = new JSON(getIntent().getStringExtra("data"));
		String isComment = mOringinalData.getString("isComment");
		// The evaluate button is shown only for order state "4" (labelled completed) together with
		// isComment "0"; any other combination hides it.
		if (mOringinalData.getString("orderState").equals("4") && "0".equals(isComment)) {
			_bt_evaluate.setOnClickListener(this);
		} else {
			_bt_evaluate.setVisibility(View.GONE);
		}
		mOringinalData = new JSON(getIntent().getStringExtra("data"));
		// Fetch the requirement and bid details for this order's bidId, passed as a query
		// parameter.
		String param = "?bidId=" + mOringinalData.getString("bidId");
		_jsonRequest(Request.Method.GET, "http://203.0.113.10:8080/ylgj/order/fbz/fbz_view_bid_detail" + param, null, "OrderConfirm", true, new RequestCallback() {

			@Override
			public void onRequestSuccess(Object jsonObject) {
				// 处理获取到的数据
				JSON j = new JSON((JSONObject) jsonObject);
				// Each nested detail is read as a string and wrapped in a new JSON.
				mRequireData = new JSON(j.getString("requirementDetail"));
				mBidData = new JSON(j.getString("bidDetail"));
				String tradeNum = j.getString("tradeNum");
				String collectionNum = j.getString("collectionNum");
				// Missing counts fall back to "0", so the labels read "0次" instead of just the
				// unit.
				if (CharacterCheck.isNull(tradeNum))
					tradeNum = "0";
				if (CharacterCheck.isNull(collectionNum))
					collectionNum = "0";
				loadData(tradeNum, collectionNum);
				pDialog.cancel();
			}

			@Override
			public void onRequestFailed(int errorType, String errorString) {
				// On failure only the dialog is closed; the views keep whatever text the layout
				// gave them.
				pDialog.cancel();
			}

		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 128 is the request code used to start ADoEvaluate; a result code of 129 from that screen
		// closes this one as well.
		if (requestCode == 128 && resultCode == 129)
			finish();
	}

	private void initActionBar() {
		View _li_left = findViewById(R.id._li_left);
		_li_left.setVisibility(View.VISIBLE);
		_li_left.setOnClickListener(this);
		ImageView _iv_left = (ImageView) findViewById(R.id._iv_left);
		_iv_left.setImageResource(R.drawable.img_back);
		TextView _tv_center = (TextView) findViewById(R.id._tv_center);
		_tv_center.setVisibility(View.VISIBLE);
		_tv_center.setText(R.string.orderinfo);
	}

	private void initOrderInfo() {
		_tv_ordernum = (TextView) findViewById(R.id._tv_ordernum);
		_tv_orderstate = (TextView) findViewById(R.id._tv_orderstate);
		_tv_sourcetype = (TextView) findViewById(R.id._tv_sourcetype);
		_tv_weight = (TextView) findViewById(R.id._tv_weight);
		_tv_price_discusspersonally = (TextView) findViewById(R.id._tv_price_discusspersonally);
		_tv_price = (TextView) findViewById(R.id._tv_price);
		_li_price = findViewById(R.id._li_price);
		_tv_vehicletype = (TextView) findViewById(R.id._tv_vehicletype);
		_tv_carlength = (TextView) findViewById(R.id._tv_carlength);
		_tv_capacity = (TextView) findViewById(R.id._tv_capacity);
		_tv_loadaddress = (TextView) findViewById(R.id._tv_loadaddress);
		_tv_deliverytime = (TextView) findViewById(R.id._tv_deliverytime);
		_tv_unloadaddress = (TextView) findViewById(R.id._tv_unloadaddress);
		_tv_arrivetimelimit = (TextView) findViewById(R.id._tv_arrivetimelimit);
		_tv_consignername = (TextView) findViewById(R.id._tv_consignername);
		_tv_consignerphone = (TextView) findViewById(R.id._tv_consignerphone);
		_tv_consigneename = (TextView) findViewById(R.id._tv_consigneename);
		_tv_consigneephone = (TextView) findViewById(R.id._tv_consigneephone);
		_tv_drivertel = (TextView) findViewById(R.id._tv_drivertel);
		_tv_drivername = (TextView) findViewById(R.id._tv_drivername);
		_tv_carlicense = (TextView) findViewById(R.id._tv_carlicense);
		_tv_cartype = (TextView) findViewById(R.id._tv_cartype);
		_tv_collection = (TextView) findViewById(R.id._tv_collection);
		_tv_tradeNum = (TextView) findViewById(R.id._tv_tradeNum);
	}

	private void initBiderInfo() {
		_tv_vehiclecapacity = (TextView) findViewById(R.id._tv_vehiclecapacity);
		_tv_vehiclelength = (TextView) findViewById(R.id._tv_vehiclelength);
		_ra_score = (RatingBar) findViewById(R.id._ra_score);
	}

	/**
	 * Fills every bound view from mOringinalData, mRequireData and mBidData; the caller has
	 * already replaced empty tradeNum and collectionNum with "0".
	 */
	private void loadData(String tradeNum, String collectionNum) {
		// init order info
		_tv_ordernum.setText(mOringinalData.getString("bidId"));
		String state = mOringinalData.getString("orderState");
		String orderstateStr = "";
		// Maps orderState codes "0" to "5" to their labels; any other value leaves the state label
		// empty.
		if ("0".equals(state)) {
			orderstateStr = "待支付";
		} else if ("1".equals(state)) {
			orderstateStr = "等待装货";
		} else if ("2".equals(state)) {
			orderstateStr = "运输中";
		} else if ("3".equals(state)) {
			orderstateStr = "已交货";
		} else if ("4".equals(state)) {
			orderstateStr = "已完成";
		} else if ("5".equals(state)) {
			orderstateStr = "已取消";
		}
		_tv_orderstate.setText(orderstateStr);
		_tv_sourcetype.setText(mRequireData.getString("goodsName"));
		_tv_weight.setText(mOringinalData.getString("bidWeight") + "吨");
		String price = mOringinalData.getString("payTotal");
		// An empty payTotal shows the negotiate-in-person label and hides the price row; otherwise
		// the price row is shown with the raw value.
		if (CharacterCheck.isNull(price)) {
			_tv_price_discusspersonally.setVisibility(View.VISIBLE);
			_li_price.setVisibility(View.GONE);
		} else {
			_tv_price_discusspersonally.setVisibility(View.GONE);
			_tv_price.setText(price);
			_li_price.setVisibility(View.VISIBLE);
		}
		String cartype = mRequireData.getString("carType");
		if (CharacterCheck.isNull(cartype))
			cartype = "0";
		// carType is used as an index into the vehicletypes array, so "2" selects the third entry;
		// an empty value uses index 0.
		_tv_vehicletype.setText(getResources().getStringArray(R.array.vehicletypes)[Integer.parseInt(cartype)]);

		_tv_carlength.setText("车长" + mRequireData.getString("carLength") + "米");

		// An empty carLoad shows the no-limit text; otherwise "10", for example, is shown as
		// "载重10吨".
		String carLoad = mRequireData.getString("carLoad");
		if (CharacterCheck.isNull(carLoad)) {
			carLoad = "载重不限";
			_tv_capacity.setText(carLoad);
		} else {
			_tv_capacity.setText("载重" + carLoad + "吨");
		}
		_tv_loadaddress.setText(mRequireData.getString("startAddress") + "." + mRequireData.getString("startAddressDetail"));
		String time = mRequireData.getString("deliverTime");
		// Keeps only the text before the first space, which drops a time part if one follows the
		// date.
		time = time.split(" ")[0];
		_tv_deliverytime.setText(time);

		_tv_unloadaddress.setText(mRequireData.getString("arriveAddress") + "." + mRequireData.getString("arriveAddressDetail"));// 到达详细地址
		String arriveLimit = mRequireData.getString("arriveLimit");
		if (CharacterCheck.isNull(arriveLimit))
			arriveLimit = "0";
		// An empty arriveLimit is shown as "0".
		_tv_arrivetimelimit.setText(arriveLimit);// 到达时效与备注信息

		mRequireData.getString("goodsRemark");

		_tv_consignername.setText(mRequireData.getString("deliverUsername"));
		_tv_consignerphone.setText(mRequireData.getString("deliverPhone"));
		_tv_consigneename.setText(mRequireData.getString("arriveUsername"));
		_tv_consigneephone.setText(mRequireData.getString("arrivePhone"));
		_tv_vehiclecapacity.setText("载重" + mBidData.getString("carLoad") + "吨");
		_tv_vehiclelength.setText("车长" + mBidData.getString("vlength") + "米");

		// score is parsed as a float for the rating bar, so "4.5" sets a rating of 4.5; an empty
		// score becomes 0.
		String score = mBidData.getString("score");
		if (CharacterCheck.isNull(score))
			score = "0";
		_ra_score.setRating(Float.parseFloat(score));

		_tv_drivertel.setText(mBidData.getString("cyzTel"));
		_tv_drivername.setText(mBidData.getString("cyzName"));
		_tv_carlicense.setText(mBidData.getString("carLicense"));
		_tv_tradeNum.setText(tradeNum + "次"); // 交易记录
		_tv_collection.setText(collectionNum + "次"); // 收藏人数
		// The driver's carType uses the same index lookup and the same "0" default as the
		// requirement's carType above.
		String type = mBidData.getString("carType");
		if (CharacterCheck.isNull(type))
			type = "0";
		_tv_cartype.setText(getResources().getStringArray(R.array.vehicletypes)[Integer.parseInt(type)]);

	}

	private JSONObject searchPos(JSONArray array, String cyzId) {
		try {
			JSONObject bidInfo;
			for (int i = 0; i < array.length(); i++) {
				bidInfo = array.getJSONObject(i);
				if (bidInfo.getString("ID").equals(cyzId))
					return array.getJSONObject(i);
			}
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// The dial intents only open the dialer with the number filled in. The numbers are read
		// back from the views loadData filled, so before the response arrives they are whatever
		// the layout shows.
		switch (v.getId()) {
		/* 发货联系人电话、收货联系人电话、司机电话 */
		case R.id.tel_fhlxr_container:
			intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + _tv_consignerphone.getText().toString()));
			startActivity(intent);
			break;
		case R.id.tel_shlxr_container:
			intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + _tv_consigneephone.getText().toString()));
			startActivity(intent);
			break;
		case R.id.tel_sj:
			intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + _tv_drivertel.getText().toString()));
			startActivity(intent);
			break;
		// 添加评论按钮
		case R.id._bt_evaluate:
			// Passes the logged-in publisher id, the driver id and bidId as the order id; request
			// code 128 lets onActivityResult close this screen when the evaluation returns 129.
			String fbzId = ((FreightPublisherApp) getApplication()).getLoginId();
			String cyzId = mOringinalData.getString("cyzId");
			String orderId = mOringinalData.getString("bidId");
			Intent i = new Intent(getApplicationContext(), ADoEvaluate.class);
			i.putExtra("fbzId", fbzId);
			i.putExtra("cyzId", cyzId);
			i.putExtra("orderId", orderId);
			startActivityForResult(i, 128);
			break;
		case R.id._li_map:
			FreightPublisherApp application = (FreightPublisherApp) getApplication();
			break;
		case R.id._iv_follow:// 关注按钮
			String cyzId1 = mOringinalData.getString("cyzId");
			String fbzId1 = ((FreightPublisherApp) getApplication()).getLoginId();
			// Without a login id no follow request is sent; the warning's confirm button opens
			// ALogin instead.
			if (CharacterCheck.isNull(fbzId1)) {
				new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE).setTitleText("请先登录").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

							@Override
							public void onClick(SweetAlertDialog sweetAlertDialog) {
								Intent intent = new Intent();
								intent.setClass(AOrderDetail.this, ALogin.class);
								startActivity(intent);
								sweetAlertDialog.dismiss();
							}
						}).show();
				return;
			}

			LoadJSON lj = new LoadJSON();
			lj.put("followId", fbzId1);
			lj.put("followedId", cyzId1);
			String followState;
			// Sends state "0" to unfollow when currently followed, and "1" to follow otherwise.
			if (mFollowStateFollowed) {
				followState = "0";
			} else {
				followState = "1";
			}
			lj.put("state", followState);
			_jsonRequest(Request.Method.POST, "http://203.0.113.10:8080/ylgj/user/follow", lj.getJSON(), "follow", true, new RequestCallback() {

				@Override
				public void onRequestSuccess(Object jsonObject) {
					JSON j = new JSON((JSONObject) jsonObject);
					// 更新UI
					if (j.getString("state").equals("0")) {
						if (mFollowStateFollowed) {
							_iv_follow.setImageResource(R.drawable.img_unfollow);
							mFollowStateFollowed = false;
						} else {
							_iv_follow.setImageResource(R.drawable.img_followed);
							mFollowStateFollowed = true;
						}

					}
				}

				@Override
				public void onRequestFailed(int errorType, String errorString) {

				}
			});

			break;
		case R.id._li_left:
			finish();
			break;

		}
	}

}
