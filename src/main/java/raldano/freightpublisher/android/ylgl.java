/*
 * Lists vehicles under two tabs and lets a user whose state is "2" add a vehicle by phone number.
 * Tab 0 loads the convey list into slot 1 of mDateSet0 and mAdapter0, and tab 1 loads the follow
 * list into slot 0. tabChanged is the only place requests start: tab clicks, swipe-to-refresh,
 * onResume through message 3 and a confirmed successful add all lead there. The add callbacks do
 * not open dialogs themselves; they post codes to the handler, which closes the progress dialog
 * and shows the outcome.
 */
package raldano.freightpublisher.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;

import raldano.freightpublisher.Constants;
import raldano.freightpublisher.FreightPublisherApp;
import raldano.freightpublisher.js.JA;
import raldano.freightpublisher.js.JSON;
import raldano.freightpublisher.js.LoadJSON;
import raldano.freightpublisher.sundry.CharacterCheck;
import raldano.freightpublisher.widget.MPopup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ylgl extends MFra implements Constants,View.OnClickListener{
	private List<TextView> tabtvList = new ArrayList<TextView>();
	private List<ImageView> tabivList = new ArrayList<ImageView>();
	private List<View> tabVList = new ArrayList<View>();
	private int tabdefaulttxcl,tabcheckedtxcl;
	View mLayout;
	private int mLastPage = 0, mCurPage = 0;
	ListView _lv;
	/**
	 * Both arrays are indexed by slot, not by tab: slot 1 holds tab 0 (convey list) and slot 0
	 * holds tab 1 (follow list). An adapter is created only after its slot's data set has been
	 * assigned.
	 */
	LVAdapter0[] mAdapter0 = {null,null};
	JA[] mDateSet0 = {null,null};
	SwipeRefreshLayout swipeRefreshLayout,_refresh_layout;
	Button _bt_add;
	/**
	 * Text for the warning dialog, set in the add callback before message 4 is sent so the handler
	 * shows the matching server message.
	 */
	String msgStr = null;
	
	private int _pageNumber = 1;
	private int _limit = 20;
	
	private SweetAlertDialog progDialog = null;
	/**
	 * Codes are 1 for a successful add (confirming reloads the current tab), 2 for failure, 3 for
	 * a silent reload and 4 for a warning showing msgStr. Codes 1, 2 and 4 first close the
	 * progress dialog opened for the add request.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:{
				dissmissProgressDialog();
				new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
				.setTitleText("操作成功")
	        	.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener(){
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetAlertDialog.cancel();
						tabChanged();
					}
	        	})
	        	.show();
			}break;
			case 2:{
				dissmissProgressDialog();
				new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
				.setTitleText("操作失败")
	        	.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener(){
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetAlertDialog.cancel();
					}
	        	})
	        	.show();
			}break;
			case 3:{
				tabChanged();
			}break;
			case 4:
				dissmissProgressDialog();
				new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
				.setTitleText(msgStr)
	        	.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener(){
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetAlertDialog.cancel();
					}
	        	})
	        	.show();
				break;
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLayout = inflater.inflate(R.layout.activity_ylgl, container, false);
		_bt_add = (Button)mLayout.findViewById(R.id._bt_add);
		_bt_add.setOnClickListener(this);
		// initContent and initTab must run before the first tabChanged, which needs _lv, the tab
		// text views and both colours. That call only comes later, through onResume.
		initContent();
		initTab();
		// This finds the same view as _refresh_layout in initContent, so this listener replaces
		// the one set there; both call tabChanged.
		swipeRefreshLayout = (SwipeRefreshLayout) mLayout.findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1,R.color.refresh_progress_2, R.color.refresh_progress_3);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() { 
			@Override 
			public void onRefresh() {
				tabChanged();
			} 
		});
		return mLayout;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading through the handler makes every return to this fragment refetch the current
		// tab.
		Message m = handler.obtainMessage();
		m.what = 3;
		handler.sendMessage(m);
	}
	
	private void showProgressDialog() {
		// The dialog is created once and reused; later calls only reset its title and show it
		// again.
		if (progDialog == null)
			progDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
		progDialog.setCancelable(false);
		progDialog.setTitleText("正在提交...");
		progDialog.show();
	}

	private void dissmissProgressDialog() {
		if (progDialog != null)
			progDialog.dismiss();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id._bt_add:
			String validateState = ((FreightPublisherApp)getActivity().getApplication()).getUserState();
			// Only user state "2" may add a vehicle. A null or other state shows a prompt whose
			// confirm button opens AIndividualInfo.
			if(validateState != null && validateState.equals("2")){
				MPopup.showEditTextPopup(getActivity().getApplicationContext(), mLayout, 400,
						R.drawable.i_modify,
						"添加车辆", InputType.TYPE_CLASS_PHONE,
						new MPopup.EditTextPopupCallback() {
					@Override
					public void onTextInputed(String s) {						
						// Input that CharacterCheck.isNull rejects is refused locally. Otherwise
						// the login id and entered number are posted, and the progress dialog
						// stays up until the handler receives code 1, 2 or 4.
						if(CharacterCheck.isNull(s)){
							new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE).setTitleText("手机号不能为空")
							.show();
						}else{
							LoadJSON lj = new LoadJSON();
							String id = ((FreightPublisherApp)getActivity().getApplication()).getLoginId();
							lj.put("fbzId", id);
							lj.put("cyzTel", s);
							showProgressDialog();
							_jsonRequest(Request.Method.POST, "http://203.0.113.1:8080/ylgj/user/fbz/add_convey", lj.getJSON(), "ConveryAdd", false, new RequestCallback() {
								@Override
								public void onRequestSuccess(Object result) {
									JSON temp = new JSON((JSONObject) result);
									// State "0" means added, and "2" carries a server message
									// shown as a warning. Any other state, like a request failure,
									// reports a generic failure.
									if(temp.getString("state").equals("0")){
										Message m = handler.obtainMessage();
										m.what = 1;
										handler.sendMessage(m);
									} else if(temp.getString("state").equals("2")){
										Message m = handler.obtainMessage();
										m.what = 4;
										msgStr = temp.getString("message");
										handler.sendMessage(m);
									}else{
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
				});
			}else{
				new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE).setTitleText("请先认证信息")
       	        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener(){
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), AIndividualInfo.class);
						startActivity(intent);
		        		sweetAlertDialog.dismiss();
					}
       	        })
       	        .show();
			}
			break;
		}
	}

	private void initTab() {
		tabtvList.add((TextView) mLayout.findViewById(R.id.tab_0_tv));
		tabtvList.add((TextView) mLayout.findViewById(R.id.tab_1_tv));
		tabtvList.add((TextView) mLayout.findViewById(R.id.tab_2_tv));
		tabivList.add((ImageView) mLayout.findViewById(R.id.tab_0_iv));
		tabivList.add((ImageView) mLayout.findViewById(R.id.tab_1_iv));
		tabivList.add((ImageView) mLayout.findViewById(R.id.tab_2_iv));
		tabVList.add((View) mLayout.findViewById(R.id.tab_0_li));
		tabVList.add((View) mLayout.findViewById(R.id.tab_1_li));
		// Only the two entries of tabVList get listeners, so mCurPage can only become 0 or 1, the
		// loop index i.
		for (int i = 0; i < tabVList.size(); i++) {
			tabVList.get(i).setOnClickListener(new TabOnClickListener(i));
		}
		Resources res = getResources();
		tabdefaulttxcl = res.getColor(R.color.tvcl_content_color);
		tabcheckedtxcl = res.getColor(R.color.txcl_orange);
	}
	
	private void request() {
		String id = ((FreightPublisherApp)getActivity().getApplication()).getLoginId();
		// With the field values as initialized this gives "?id=<login
		// id>&type=1&pageNumber=1&limit=20"; the paging fields are not changed anywhere in this
		// class.
		String param = "?id=" + id + "&type=1&pageNumber=" + this._pageNumber + "&limit=" + this._limit;
		_jsonRequest(Request.Method.GET, "http://203.0.113.1:8080/ylgj/user/follow_list"+param, null, "FreightManage", true, new RequestCallback() {
			@Override
			public void onRequestSuccess(Object result) {
				swipeRefreshLayout.setRefreshing(false);	
				JSON json = new JSON((JSONObject) result);
				// A state other than "0" leaves the previous data and adapter as they were; only
				// the refresh indicator stops.
				if(json.getString("state").equals("0")){
					mDateSet0[0] = new JA(json.getString("follows"));
					if (mAdapter0[0] == null) {
						mAdapter0[0] = new LVAdapter0(0);
						// The new adapter is attached only if tab 1 is still showing, since the
						// user may have switched tabs during the request. If tab 1 is opened
						// later, tabChanged attaches it.
						if (mCurPage == 1) _lv.setAdapter(mAdapter0[0]);
					} else
						mAdapter0[0].notifyDataSetChanged();
				}
			}
			@Override
			public void onRequestFailed(int errorCode, String msg) {
				swipeRefreshLayout.setRefreshing(false);
			}
		});
	}
	
	private void request1() {
		String id = ((FreightPublisherApp)getActivity().getApplication()).getLoginId();
		String param = "?fbzId=" + id;
		_jsonRequest(Request.Method.GET, "http://203.0.113.1:8080/ylgj/user/fbz/convey"+param, null, "Convey", true, new RequestCallback() {
			@Override
			public void onRequestSuccess(Object result) {
				swipeRefreshLayout.setRefreshing(false);	
				JSON json = new JSON((JSONObject) result);
				if(json.getString("state").equals("0")){
					mDateSet0[1] = new JA(json.getString("convey"));
					if (mAdapter0[1] == null) {
						mAdapter0[1] = new LVAdapter0(1);
						// Same guard for tab 0, whose rows live in slot 1.
						if (mCurPage == 0) _lv.setAdapter(mAdapter0[1]);
					} else
						mAdapter0[1].notifyDataSetChanged();
				}
			}
			@Override
			public void onRequestFailed(int errorCode, String msg) {
				swipeRefreshLayout.setRefreshing(false);
			}
		});
	}

	private void tabChanged() {
		// Detaching first keeps the list from showing the other tab's rows while the new request
		// runs.
		_lv.setAdapter(null);
		// The last page is reset before the current one is highlighted, so on the first load, when
		// both are 0, tab 0 still ends up checked.
		tabtvList.get(mLastPage).setTextColor(tabdefaulttxcl);
		tabtvList.get(mCurPage).setTextColor(tabcheckedtxcl);
		String id = ((FreightPublisherApp)getActivity().getApplication()).getLoginId();
		String s = "?fbzId=" + id;
		swipeRefreshLayout.setRefreshing(true);
		switch (mCurPage) {
		case 0:
			mLayout.findViewById(R.id.cars_team_bottom).setBackgroundColor(getResources().getColor(R.color.bg_orange));
			mLayout.findViewById(R.id.driving_managment_bottom).setBackgroundColor(getResources().getColor(R.color.bg_gray));
			mLayout.findViewById(R.id.tab_0_li).setBackgroundColor(getResources().getColor(R.color.bg_orange_sel));
			mLayout.findViewById(R.id.tab_1_li).setBackgroundColor(getResources().getColor(R.color.bg_white));
			mLayout.findViewById(R.id._bt).setVisibility(View.VISIBLE);
			// The request starts before the stored adapter is attached. On the first load
			// mAdapter0[1] is still null, so the list stays empty until request1 builds the
			// adapter.
			request1();
			_lv.setAdapter(mAdapter0[1]);
			break;
		case 1:
			mLayout.findViewById(R.id.cars_team_bottom).setBackgroundColor(getResources().getColor(R.color.bg_gray));
			mLayout.findViewById(R.id.driving_managment_bottom).setBackgroundColor(getResources().getColor(R.color.bg_orange));
			mLayout.findViewById(R.id.tab_0_li).setBackgroundColor(getResources().getColor(R.color.bg_white));
			mLayout.findViewById(R.id.tab_1_li).setBackgroundColor(getResources().getColor(R.color.bg_orange_sel));
			mLayout.findViewById(R.id._bt).setVisibility(View.GONE);
			request();
			_lv.setAdapter(mAdapter0[0]);
			break;
		}
	}

	private void initContent() {
		_refresh_layout = (SwipeRefreshLayout)mLayout.findViewById(R.id.swipe_refresh_layout);
        _refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh() {
				tabChanged();
			}
        });
        _lv = (ListView)mLayout.findViewById(R.id._lv);
        _lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent;
				// The same slot swap applies here: tab 0 reads slot 1 and sends flag "1", tab 1
				// reads slot 0 and sends flag "0". The position is the row index in that JA.
				switch(mCurPage){
				case 0:
					intent = new Intent(getActivity(), AVehicleInfoDetail.class);
					intent.putExtra("cyzId", mDateSet0[1].getObject(position).getString("cyzId"));
					intent.putExtra("flag", "1");
					startActivity(intent);
					break;
				case 1:
					intent = new Intent(getActivity(), AVehicleInfoDetail.class);
					intent.putExtra("cyzId", mDateSet0[0].getObject(position).getString("cyzId"));
					intent.putExtra("flag", "0");
					startActivity(intent);
					break;
				}
			}
		});
	}
	
	private class TabOnClickListener implements View.OnClickListener {
		private int index = 0;
 
		public TabOnClickListener(int i) {
			index = i;
		}
 
		@Override
		public void onClick(View v) {
			// Clicking the tab already shown does nothing. Otherwise the old tab is kept in
			// mLastPage so tabChanged can reset its text colour.
			if (index == mCurPage) {
				return;
			}
			mLastPage = mCurPage;
			mCurPage = index;
			tabChanged();
		}
	}
	
	static class LVViewHolder {
		TextView _tv_license;// 车牌号
		TextView _tv_pos;// 位置
		TextView _tv_distance;// 距离
		TextView _tv_drivername;// 司机名字
		TextView _tv_carType;// 车辆类型
		TextView _tv_carLength;// 车长
		TextView _tv_carLoad;// 载重量
		RatingBar _ra_comprehensiveevaluation;// 评价
		TextView _tv_tradeNum;//交易次数
		TextView _tv_collection;//收藏次数
		ImageView _iv_vehiclepic;//车辆图片
		ProgressBar pb;
	};
	/**
	 * Row adapter for one slot of mDateSet0. getCount and getView read mDateSet0[idx] on every
	 * call, so replacing the slot's JA and calling notifyDataSetChanged shows the new rows.
	 */
	private class LVAdapter0 extends BaseAdapter {
		LVViewHolder holder;
		int idx = 0;
		
		LVAdapter0(int idx){
			this.idx = idx;
		}

		@Override
		public View getView(final int pos, View v, ViewGroup parent) {
			// A row is inflated only when the list offers no view to recycle; the holder kept in
			// its tag saves repeated findViewById calls.
			if (v == null) {
				holder = new LVViewHolder();
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				v = inflater.inflate(R.layout.il_freightmanage, null);
				holder.pb = null;
				holder._tv_license = (TextView) v.findViewById(R.id._tv_license); 
				holder._tv_pos = (TextView) v.findViewById(R.id._tv_pos); 
				holder._tv_distance = (TextView) v.findViewById(R.id._tv_distance); 
				holder._tv_drivername = (TextView) v.findViewById(R.id._tv_drivername); 
				holder._tv_carType = (TextView) v.findViewById(R.id._tv_cartype); 
				holder._tv_carLength = (TextView) v.findViewById(R.id._tv_carlength);
				holder._tv_carLoad = (TextView) v.findViewById(R.id._tv_carload);
				holder._ra_comprehensiveevaluation = (RatingBar) v.findViewById(R.id._ra_comprehensiveevaluation);
				holder._tv_tradeNum = (TextView) v.findViewById(R.id._tv_tradeNum);
				holder._tv_collection = (TextView) v.findViewById(R.id._tv_collection);
				v.setTag(holder);
			}
			holder = (LVViewHolder) v.getTag();
			JSON json = mDateSet0[idx].getObject(pos);
			holder._tv_drivername.setText(json.getString("cyzName"));
			holder._tv_license.setText(json.getString("license"));
			String cartype = json.getString("carType");
			// When CharacterCheck.isNull reports carType missing, index 0 of the vehicletypes
			// array is shown. Any other value is parsed and used directly as the array index.
			if(CharacterCheck.isNull(cartype)) cartype = "0";
			holder._tv_carType.setText(getResources().getStringArray(R.array.vehicletypes)[Integer.parseInt(cartype)]);
			String length = json.getString("vlength");
			holder._tv_carLength.setText("车长"+length+"米");
			holder._tv_carLoad.setText("载重"+json.getString("carLoad")+"吨");
			String strScore = json.getString("commentScore");
			// A missing score shows as zero stars; otherwise the string is parsed as the rating.
			if(CharacterCheck.isNull(strScore)) strScore = "0";
			holder._ra_comprehensiveevaluation.setRating(Float.parseFloat(strScore));
			String address = json.getString("address");
			String location = json.getString("latitude");
			String dis = "暂无数据";
			// Only latitude is tested; without it, position and distance show placeholders.
			// Otherwise gps2km gets the latitude string, and a non-negative result is formatted to
			// one decimal, so 3.46 becomes "距你:3.5 km", while a negative result keeps "暂无数据".
			if(CharacterCheck.isNull(location)){
				holder._tv_pos.setText("暂未获取到位置信息");
				holder._tv_distance.setText(dis);
			}else{
				double temp = ((FreightPublisherApp)getActivity().getApplication()).gps2km(location);
				if(temp >= 0)
					dis = String.format("距你:%.1f km",temp);
				holder._tv_pos.setText(address);
				holder._tv_distance.setText(dis);
			}
			String tradeNum = json.getString("tradeNum");
			// Missing counts set empty text explicitly, because a recycled row would otherwise
			// keep the previous item's count.
			if(!CharacterCheck.isNull(tradeNum))
				holder._tv_tradeNum.setText("交易:"+tradeNum+"次");
			else
				holder._tv_tradeNum.setText("");
			String colNum = json.getString("collectionNum");
			if(!CharacterCheck.isNull(colNum))
				holder._tv_collection.setText("收藏:"+colNum+"次");
			else
				holder._tv_collection.setText("");
			return v;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public Object getItem(int pos) {
			// Returns the position rather than the JSON row; the item click handler reads
			// mDateSet0 directly instead.
			return pos;
		}

		@Override
		public int getCount() {
			// mDateSet0[idx] is assigned before this adapter is constructed, so it is set whenever
			// the list asks for the count.
			return mDateSet0[idx].length();
		}
	}
}
