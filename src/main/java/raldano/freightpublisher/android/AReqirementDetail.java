/*
 * Shows one freight requirement as read-only text. onCreate parses the "data" intent extra as
 * JSON, initOrderInfo binds the detail TextViews, and loadData copies JSON fields into them,
 * putting fallback text in place of a missing price, vehicle type, capacity or description.
 * initOrderInfo must run before loadData, because loadData writes into the fields it assigns.
 * Tapping either contact row opens the dialer with the phone number currently shown, and the back
 * area finishes the activity.
 */
package raldano.freightpublisher.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import raldano.freightpublisher.Constants;
import raldano.freightpublisher.js.JSON;
import raldano.freightpublisher.sundry.CharacterCheck;

public class AReqirementDetail extends MAct implements Constants,View.OnClickListener {
	
	/**
	 * Parsed requirement from the launching intent; loadData is the only method that reads it.
	 */
	JSON mRequireData;
	
	
	//order info
	TextView _tv_sourcetype;//货物类型 
	TextView _tv_weight;//重量
	TextView _tv_price;//货物单价
	View _li_price;
	TextView _tv_depature;//发货地
	TextView _tv_dest;//收货地
	TextView _tv_vehicletype;//要求车型
	TextView _tv_capacity;//要求载重
	TextView _tv_loadaddress;//装货地址
	TextView _tv_deliverytime;//要求装货时间
	TextView _tv_unloadaddress;//卸货地址
	TextView _tv_describe;//货物描述
	TextView _tv_consignername;//发货联系人
	TextView _tv_consignerphone;//发货联系人电话
	TextView _tv_consigneename;//收货联系人
	TextView _tv_consigneephone;//收货联系人电话
	TextView _tv_publish_scope;//发布范围
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_reqirementdetail);
		
		// Parsed before the views are set up so that loadData, which runs last, has its data
		// ready.
		mRequireData = new JSON(getIntent().getStringExtra("data"));
		
		//init actionbar
		initActionBar();		
		//init order info
		initOrderInfo();
		//format act data
		loadData();
		
	}


	/**
	 * Finishes this screen only when a result arrives with request code 128 and result code 129;
	 * any other pair is left to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 128 && resultCode == 129){
			finish();
		}
	}

	/**
	 * Shows the back area and routes its clicks, together with both phone-row containers, to this
	 * activity's onClick.
	 */
	private void initActionBar(){

		View _li_left = findViewById(R.id._li_left);
		_li_left.setVisibility(View.VISIBLE);
		_li_left.setOnClickListener(this);
		ImageView _iv_left = (ImageView)findViewById(R.id._iv_left);
		_iv_left.setImageResource(R.drawable.img_back);
		TextView _tv_center = (TextView)findViewById(R.id._tv_center);
		_tv_center.setVisibility(View.VISIBLE);
		_tv_center.setText("需求详情");
		// onClick maps tel_shlxr_container to the consignee phone and tel_fhlxr_container to the
		// consigner phone.
		findViewById(R.id.tel_shlxr_container).setOnClickListener(this); 
		findViewById(R.id.tel_fhlxr_container).setOnClickListener(this);
		
	}	
	/**
	 * Each view is looked up once here; loadData depends on these fields being assigned.
	 */
	private void initOrderInfo(){
		//order info
		_tv_sourcetype = (TextView)findViewById(R.id._tv_sourcetype);
		_tv_weight = (TextView)findViewById(R.id._tv_weight);
		_tv_price = (TextView)findViewById(R.id._tv_price);
		_li_price = findViewById(R.id._li_price);
		_tv_depature = (TextView)findViewById(R.id._tv_depature);
		_tv_dest = (TextView)findViewById(R.id._tv_dest);
		_tv_vehicletype = (TextView)findViewById(R.id._tv_vehicletype);
		_tv_capacity = (TextView)findViewById(R.id._tv_capacity);
		_tv_loadaddress = (TextView)findViewById(R.id._tv_loadaddress);
		_tv_deliverytime = (TextView)findViewById(R.id._tv_deliverytime);
		_tv_unloadaddress = (TextView)findViewById(R.id._tv_unloadaddress);
		_tv_describe = (TextView)findViewById(R.id._tv_describe);
		_tv_consignername = (TextView)findViewById(R.id._tv_consignername);
		_tv_consignerphone = (TextView)findViewById(R.id._tv_consignerphone);
		_tv_consigneename = (TextView)findViewById(R.id._tv_consigneename);
		_tv_consigneephone = (TextView)findViewById(R.id._tv_consigneephone);
		_tv_publish_scope = (TextView)findViewById(R.id._tv_publish_scope);
	}
	private void loadData(){
		//order data
		_tv_sourcetype.setText(mRequireData.getString("goodsName"));
		_tv_weight.setText(mRequireData.getString("weight"));
		String price = mRequireData.getString("price");
		// When CharacterCheck.isNull treats the price as empty, the negotiable-price text is
		// shown; otherwise the yuan suffix is added, so "350" becomes "350元".
		if(CharacterCheck.isNull(price)) {
			_tv_price.setText("面议");
		} else {
			price = String.format("%s元", price);
			_tv_price.setText(price);
		}
		_tv_depature.setText(mRequireData.getString("startAddress"));
		_tv_dest.setText(mRequireData.getString("arriveAddress"));
		String cartype = mRequireData.getString("carType");
		// A missing carType falls back to "0". The value is used directly as an index into the
		// vehicletypes array, so "0" shows the first entry and "3" shows the fourth.
		if(CharacterCheck.isNull(cartype)) {
			cartype = "0";
		}
		_tv_vehicletype.setText(getResources().getStringArray(R.array.vehicletypes)[Integer.parseInt(cartype)]);
		String carLoad = mRequireData.getString("carLoad");
		// A missing carLoad shows the no-limit text; otherwise the tonne suffix is added, so "10"
		// becomes "10吨".
		if(CharacterCheck.isNull(carLoad)) {
			_tv_capacity.setText("载重不限");
		} else {
			_tv_capacity.setText(carLoad + "吨");
		}
		_tv_loadaddress.setText(mRequireData.getString("startAddressDetail"));
		String time = mRequireData.getString("deliverTime");
		// Keeps only the text before the first space, which drops a time-of-day part; a value with
		// no space is shown whole.
		time = time.split(" ")[0];
		_tv_deliverytime.setText(time);
		_tv_unloadaddress.setText(mRequireData.getString("arriveAddressDetail"));
		String describe = mRequireData.getString("goodsRemark");
		// A missing remark is shown as empty text.
		if(CharacterCheck.isNull(describe)) {
			describe = "";
		}
		_tv_describe.setText(describe);
		_tv_consignername.setText(mRequireData.getString("deliverUsername"));
		_tv_consignerphone.setText(mRequireData.getString("deliverPhone"));
		_tv_consigneename.setText(mRequireData.getString("arriveUsername"));
		_tv_consigneephone.setText(mRequireData.getString("arrivePhone"));
		String scop = mRequireData.getString("publishScope");
		// A publishScope of "0" shows the platform string and "1" shows the team string; any other
		// value leaves the view's text from the layout unchanged.
		if(scop.equals("0")) {
			_tv_publish_scope.setText(R.string.platform);
		} else if(scop.equals("1")) {
			_tv_publish_scope.setText(R.string.myteam);
		}
	}


	@Override
	public void onClick(View v) {
		// ACTION_DIAL only pre-fills the dialer and places no call. The number is read back from
		// the TextView that loadData filled.
		switch(v.getId()){
		case R.id.tel_fhlxr_container:
			Intent telFhlxr=new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+_tv_consignerphone.getText().toString()));
			startActivity(telFhlxr);
			break;
		case R.id.tel_shlxr_container:
			Intent telShlxr=new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+_tv_consigneephone.getText().toString()));
			startActivity(telShlxr);
			break;
		case R.id._li_left:
			finish();
			break;
		}
	}
}
