/*
 * Shows a freight requirement and one bid on it, and lets the publisher confirm that bid. onCreate
 * parses the intent's "data" JSON string, binds the views, then requests the bid detail by bidId.
 * On success it splits the response into requirement and bid parts, and loadData fills the screen
 * from them. Confirming opens a warning dialog and then sends a confirm request. Its callback
 * posts message 1 or 2 to the handler, which swaps the progress dialog for a result dialog that
 * closes the screen.
 */
package raldano.freightpublisher.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.android.volley.Request;

import raldano.freightpublisher.Constants;
import raldano.freightpublisher.js.JSON;
import raldano.freightpublisher.sundry.CharacterCheck;

import org.json.JSONObject;

/**
 * 接单后确认订单
 * 
 */
public class AOrderConfirm extends MAct implements Constants, View.OnClickListener {
	/**
	 * Built from the intent extra; its "bidId" keys both requests and fills the order number, and
	 * its "state" decides whether confirming is offered.
	 */
	JSON mOringinalData;
	/**
	 * Stays null until the detail request succeeds; loadData reads it together with mBidData.
	 */
	JSON mRequireData;
	JSON mBidData;
	/** 确认提交中的提示对话框 */
	SweetAlertDialog pProgressDialog = null;
	/** 提交后的状态提示对话框 */
	SweetAlertDialog pStateDialog = null;
	/** 线路 */
	LinearLayout _li_frequentroute;
	/** 车辆荷载 */
	TextView _tv_vehiclecapacity;
	/** 车辆类型 */
	TextView _tv_vehicletype_;
	/** 车辆长度 */
	TextView _tv_vehiclelength;
	/** 车辆宽度 */
	TextView _tv_vehiclewidth;
	/** 车辆高度 */
	TextView _tv_vehicleheight;
	/** 实际载入 */
	TextView _tv_realweight;
	/** 响应配合 */
	RatingBar _ra_responsecooperate;
	/** 真实度 */
	RatingBar _ra_truth;
	/** 付款速度 */
	RatingBar _ra_payspeed;
	/** 发布范围 */
	TextView _tv_publish_scope;
	/** 货物种类 */
	TextView _tv_sourcetype;
	/**  货物重量 */
	TextView _tv_weight;
	/** 协商询价 */
	TextView _tv_price_discusspersonally;
	/** 运费价格 */
	TextView _tv_price;
	/** 运费 */
	View _li_price;
	/** 出发地 */
	TextView _tv_depature;
	TextView _tv_dest;
	/** 车辆类型 */
	TextView _tv_vehicletype;
	/** 车辆荷载 */
	TextView _tv_capacity;
	/** 装货地址 */
	TextView _tv_loadaddress;
	/** 装货时间 */
	TextView _tv_deliverytime;
	/** 卸货地址 */
	TextView _tv_unloadaddress;
	/** 达到时限 */
	TextView _tv_arrivetimelimit;
	/** 货单编号 */
	TextView _tv_ordernum;
	TextView _tv_goodnum;
	/** 备注说明 */
	TextView _tv_describe;
	TextView _tv_justsosonum;
	TextView _tv_commonnum;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_orderconfirm);
		// The caller must put a JSON string under "data" carrying at least "bidId" and "state".
		mOringinalData=new JSON(getIntent().getStringExtra("data"));
		initActionBar();
		initOrderInfo();
		initBiderInfo();
		// Any state other than the string "0" hides the confirm button, and no click listener is
		// attached to it.
		if(!"0".equals(mOringinalData.getString("state"))) 
			//状态不为0时隐藏底部确认按钮
			findViewById(R.id._bt_orderconfirm).setVisibility(View.GONE);
		else {
			findViewById(R.id._bt_orderconfirm).setOnClickListener(this);
			// Both this view and the button open the same confirmation dialog in onClick.
			findViewById(R.id._bt_layout).setOnClickListener(this);
		}
		//get data
		String param="?bidId="+mOringinalData.getString("bidId");
		// The failure callback is empty, so on error the fields keep whatever the layout shows by
		// default.
		_jsonRequest(Request.Method.GET, "http://203.0.113.10:8080/ylgj/order/fbz/fbz_view_bid_detail"+param, null, "OrderConfirm", false, new RequestCallback() {
			@Override
			public void onRequestSuccess(Object result) {
				JSON j=new JSON((JSONObject)result);
				// Both detail parts are read as strings and parsed again into their own JSON
				// objects.
				mRequireData=new JSON(j.getString("requirementDetail"));
				mBidData=new JSON(j.getString("bidDetail"));
				// Runs only after both detail objects are assigned, and after initOrderInfo and
				// initBiderInfo have bound the views it writes to.
				loadData();
			}
			@Override
			public void onRequestFailed(int errorCode, String msg) {	}
		});
	}
	/**
	 * The back view on the left and the close view on the right both route to onClick, which
	 * finishes the activity for either.
	 */
	private void initActionBar(){
		View _li_left=findViewById(R.id._li_left);
		_li_left.setVisibility(View.VISIBLE);
		_li_left.setOnClickListener(this);
		((ImageView)findViewById(R.id._iv_left)).setImageResource(R.drawable.img_back);

		TextView _tv_center=((TextView)findViewById(R.id._tv_center));
		_tv_center.setVisibility(View.VISIBLE);
		_tv_center.setText("接单详情");

		View _li_right=findViewById(R.id._li_right);
		_li_right.setVisibility(View.VISIBLE);
		_li_right.setOnClickListener(this);
		((ImageView)findViewById(R.id._iv_right)).setImageResource(R.drawable.img_cancel);
		TextView _tv_right=(TextView)findViewById(R.id._tv_right);
		_tv_right.setVisibility(View.VISIBLE);
		_tv_right.setText("关闭");
	}
	private void initOrderInfo() {
		_tv_publish_scope=(TextView)findViewById(R.id._tv_publish_scope);
		_tv_ordernum=(TextView)findViewById(R.id._tv_ordernum);
		_tv_sourcetype=(TextView)findViewById(R.id._tv_sourcetype);
		_tv_weight=(TextView)findViewById(R.id._tv_weight);
		_tv_price_discusspersonally=(TextView)findViewById(R.id._tv_price_discusspersonally);
		_tv_price=(TextView)findViewById(R.id._tv_price);
		_li_price=(View)findViewById(R.id._li_price);
		_tv_depature=(TextView)findViewById(R.id._tv_depature);
		_tv_dest=(TextView)findViewById(R.id._tv_dest);
		_tv_vehicletype=(TextView)findViewById(R.id._tv_vehicletype);
		_tv_capacity=(TextView)findViewById(R.id._tv_capacity);
		_tv_loadaddress=(TextView)findViewById(R.id._tv_loadaddress);
		_tv_deliverytime=(TextView)findViewById(R.id._tv_deliverytime);
		_tv_unloadaddress=(TextView)findViewById(R.id._tv_unloadaddress);
		_tv_arrivetimelimit=(TextView)findViewById(R.id._tv_arrivetimelimit);
		_tv_describe=(TextView)findViewById(R.id._tv_describe);
	}
	private void initBiderInfo() {
		_li_frequentroute=(LinearLayout)findViewById(R.id._li_frequentroute);
		_tv_vehiclecapacity=(TextView) findViewById(R.id._tv_vehiclecapacity);
		_tv_vehicletype_=(TextView) findViewById(R.id._tv_vehicletype_);
		_tv_vehiclelength=(TextView) findViewById(R.id._tv_vehiclelength);
		_tv_vehiclewidth=(TextView) findViewById(R.id._tv_vehiclewidth);
		_tv_vehicleheight=(TextView) findViewById(R.id._tv_vehicleheight);
		_tv_realweight=(TextView) findViewById(R.id._tv_realweight);
		_ra_responsecooperate=(RatingBar)findViewById(R.id._ra_responsecooperate);
		_ra_truth=(RatingBar)findViewById(R.id._ra_truth);
		_ra_payspeed=(RatingBar)findViewById(R.id._ra_payspeed);
	}
	/** 装载数据 */
	private void loadData(){
		// Maps publishScope: "0" shows 平台车辆, "1" shows 我的车队, and anything else, empty included,
		// shows 未知范围.
		String p=mRequireData.getString("publishScope");
		if("0".equals(p)) p="平台车辆";
		else if("1".equals(p)) p="我的车队";
		else p="未知范围";
		_tv_publish_scope.setText(p);
		_tv_ordernum.setText(mOringinalData.getString("bidId"));
		_tv_sourcetype.setText(mRequireData.getString("goodsName"));
		_tv_weight.setText(mRequireData.getString("weight"));
		String s=mRequireData.getString("price");
		// An empty price shows the negotiate-in-person label and hides the whole price row;
		// otherwise the row is shown with the price text.
		if(CharacterCheck.isNull(s)){//价格
			_tv_price_discusspersonally.setVisibility(View.VISIBLE);
			_li_price.setVisibility(View.GONE);
		}else{
			_tv_price_discusspersonally.setVisibility(View.GONE);
			_tv_price.setText(s);
			_li_price.setVisibility(View.VISIBLE);
		}
		_tv_depature.setText(mRequireData.getString("startAddress"));//出发地/始发地
		_tv_dest.setText(mRequireData.getString("arriveAddress"));//目的地
		String cartype=mRequireData.getString("carType");
		if(CharacterCheck.isNull(cartype)) cartype="0";
		// carType is an index into the vehicletypes array, with empty treated as 0. For example,
		// "2" shows the third entry. It must be numeric and within the array's length.
		_tv_vehicletype.setText(getResources().getStringArray(R.array.vehicletypes)[Integer.parseInt(cartype)]);//车辆类型
		_tv_capacity.setText(mRequireData.getString("carLoad"));//车辆荷载
		_tv_loadaddress.setText(mRequireData.getString("startAddressDetail"));//装货地址
		s=mRequireData.getString("deliverTime");//装货时间
		// Only the text before the first space of deliverTime is shown, all of it when it has none.
		s=s.split(" ")[0];
		_tv_deliverytime.setText(s);
		_tv_unloadaddress.setText(mRequireData.getString("arriveAddressDetail"));//卸货地址
		String time=mRequireData.getString("arriveLimit");//达到时限
		// An empty arrival limit is displayed as "0".
		if(CharacterCheck.isNull(time)) time="0";
		_tv_arrivetimelimit.setText(time);
		s=mRequireData.getString("goodsRemark");//备注说明
		_tv_describe.setText(s);
		_tv_vehiclecapacity.setText(mBidData.getString("carLoad"));//车辆荷载
		cartype=mBidData.getString("carType");
		if(CharacterCheck.isNull(cartype)) cartype="0";
		// The bid's car type uses the same lookup as the requirement's, including the empty-to-0
		// default.
		_tv_vehicletype_.setText(getResources().getStringArray(R.array.vehicletypes)[Integer.parseInt(cartype)]);//车辆类型 
		_tv_vehiclelength.setText(mBidData.getString("vlength"));//车辆长度
		_tv_vehiclewidth.setText(mBidData.getString("vwidth"));//车辆宽度
		_tv_vehicleheight.setText(mBidData.getString("vheight"));//车辆高度
		// Actual load shows the same carLoad value as the vehicle capacity above.
		_tv_realweight.setText(mBidData.getString("carLoad"));//实际载入
		//响应配合
		time=mBidData.getString("responseScore");
		// Each empty score defaults to one star. Scores are parsed as floats, so "3.5" shows three
		// and a half stars.
		if(CharacterCheck.isNull(time)) time="1";
		_ra_responsecooperate.setRating(Float.parseFloat(time));
		//付款速度
		time=mBidData.getString("serviceScore");
		if(CharacterCheck.isNull(time)) time="1";
		_ra_payspeed.setRating(Float.parseFloat(time));
		//真实度
		time=mBidData.getString("truenessScore");
		if(CharacterCheck.isNull(time)) time="1";
		_ra_truth.setRating(Float.parseFloat(time));
	}
	/** 显示确认进度的对话框 */
	private void showProgressDialog(String title){
		// Not cancelable, so the user cannot close it while the request runs; only the handler's
		// dismissProgressDialog removes it.
		pProgressDialog=new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
		pProgressDialog.setCancelable(false);
		pProgressDialog.setTitleText(title);
		pProgressDialog.show();
	}
	/** 取消确认进度的对话框 */
	private void dismissProgressDialog(){
		if(pProgressDialog!=null) pProgressDialog.cancel();
	}
	/** 显示最终结果对话框
	 * @param  isSuccess 是否成功
	 * @param goback 点击确认按钮后是否回退 
	 **/
	private void showStateDialog(String title,boolean isSuccess,final boolean goback){
		// A success icon or an error icon, chosen by isSuccess.
		int type=isSuccess?SweetAlertDialog.SUCCESS_TYPE:SweetAlertDialog.ERROR_TYPE;
		pStateDialog=new SweetAlertDialog(this, type);
		pStateDialog.setTitleText(title);
		pStateDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				sweetAlertDialog.cancel();
				// goback is captured as final so the listener can read it after this method
				// returns.
				if(goback) finish();
			}
		});
		pStateDialog.show();
	}
	/**
	 * Network callbacks post here rather than touching dialogs themselves. what 1 means confirmed
	 * and 2 means any failure. Both cases pass goback true, so the screen closes after either
	 * result dialog.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1://确认成功
				dismissProgressDialog();
				showStateDialog("订单确定成功", true, true);
				break;
			case 2://服务器错误，请稍后再试
				dismissProgressDialog();
				showStateDialog("服务器错误，请稍后再试", false, true);
				break;

			default:
				break;
			}
		};
	};
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The confirm button and the layout view only reach here when state was "0", since their
		// listeners are set only then.
		case R.id._bt_orderconfirm://确认订单
		case R.id._bt_layout:
			SweetAlertDialog dialog=new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
			dialog.setTitleText("是否确定订单");
			dialog.setConfirmText("确定");
			dialog.setCancelText("取消");
			dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					// The warning dialog is closed before the progress dialog opens, so only one
					// is shown at a time.
					sweetAlertDialog.cancel();
					String param="?bidId="+mOringinalData.getString("bidId");
					showProgressDialog("正在提交...");
					// Reuses the bidId from the intent rather than the fetched detail, so
					// confirming works even if the detail request failed.
					_jsonRequest(Request.Method.GET, "http://203.0.113.10:8080/ylgj/order/fbz/confirm_bid"+param, null, "OrderConfirm", true, new RequestCallback() {
						@Override
						public void onRequestSuccess(Object result) {
							JSON j=new JSON((JSONObject)result);
							// A response state of "0" counts as confirmed; any other value is
							// reported as a server error.
							if(j.getString("state").equals("0")){//确认成功
								Message m=handler.obtainMessage();
								m.what=1;
								handler.sendMessage(m);
							}else {
								Message m=handler.obtainMessage();
								m.what=2;
								handler.sendMessage(m);
							}
						}
						@Override
						public void onRequestFailed(int errorCode, String msg) {
							// A failed request shows the same server-error dialog as a non-zero
							// state.
							Message m=handler.obtainMessage();
							m.what=2;
							handler.sendMessage(m);
						}
					});
				}
			});
			dialog.show();
			break;
		// Back and close simply end the activity without confirming.
		case R.id._li_left:
		case R.id._li_right:
			finish();
			break;
		default:
			break;
		}
	}
}
