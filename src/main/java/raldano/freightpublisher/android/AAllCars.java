/*
 * Shows a pull-to-refresh list of vehicles for the logged-in user's city. Each resume, pull
 * gesture or searchCity call runs request(). request() sends a GET with the login id and the
 * hosting FAMain activity's city. A success with state "0" replaces the car array, tags every car
 * with a distance under "dis", sorts by it, and then either creates the list adapter or tells it
 * to redraw. The adapter and the item click handler both read the shared dataList, so list
 * positions always match the sorted order.
 */
package raldano.freightpublisher.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Request;

import raldano.freightpublisher.Constants;
import raldano.freightpublisher.FreightPublisherApp;
import raldano.freightpublisher.js.JA;
import raldano.freightpublisher.js.JSON;
import raldano.freightpublisher.sundry.CharacterCheck;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

// 全部车辆列表
public class AAllCars extends MFra implements Constants {
	
	View mLayout;
	SwipeRefreshLayout swipeRefreshLayout;
	List<JSON> dataList;
	/**
	 * Only slot 0 is filled in this class. Its adapter is built on the first successful response
	 * and reused after that.
	 */
	LVAdapter0[] mAdapter0 = { null,null };
	/**
	 * Slot 0 holds the raw "cars" array of the latest successful response, and setDistance copies
	 * its objects into dataList.
	 */
	JA[] mDateSet0 = { null,null };
	
	private int _pageNumber = 1;
	private int _limit = 20;
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    } 
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.activity_allcars, container, false);
        mLayout = layout;
		initContent();
		// This is the same view initContent already bound to _refresh_layout, so the listener set
		// here replaces that one; both listeners run request().
		swipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.swipe_refresh_layout);  
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);  
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {  
            @Override  
            public void onRefresh() {
            	request();
            }  
        });
        return layout;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        // Posting through the handler defers the load until the main thread's queue reaches it,
        // after onResume has returned and the views from onCreateView exist.
        Message m = handler.obtainMessage();
        m.what = 1;
        handler.sendMessage(m);
    }
    
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// Code 1 is the only message handled; any other what value is ignored.
				case 1:
					request();
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * Reloads the list, using whatever city FAMain.getCity() returns at request time.
	 */
	public void searchCity(String city) {
		request();
	}
	
	private void request() {
		String id = ((FreightPublisherApp)getActivity().getApplication()).getLoginId();
		// The cast requires the fragment to be hosted by FAMain.
		FAMain main = (FAMain)getActivity();
		String city = main.getCity();
		try {
			// Encoding keeps spaces, & and non-ASCII city names from breaking the query string. If
			// anything in this block throws, the catch below only logs it and no request is sent.
			String param = "?fbzId=" + id + "&city=" + URLEncoder.encode(city, "UTF-8");
			// This shows the spinner for triggers that are not a pull gesture, such as resume or
			// search. The success and failure callbacks below both clear it.
			swipeRefreshLayout.setRefreshing(true);
			_jsonRequest(Request.Method.GET,"http://203.0.113.10:8080/ylgj/user/allcars" + param, null, "AllCars", true, new RequestCallback() {

				@Override
				public void onRequestSuccess(Object object) {
					swipeRefreshLayout.setRefreshing(false);
					JSON json = new JSON((JSONObject)object);
					String state = json.getString("state");
					// Any other state leaves the previous list and adapter as they were, apart
					// from stopping the spinner.
					if(state.equals("0")){
						mDateSet0[0] = new JA(json.getString("cars"));
						// The order matters: setDistance rebuilds dataList, setSorter sorts it,
						// and the adapter draws from it.
						setDistance();
						setSorter();
						// Later successes only notify, because dataList has been reassigned and
						// the adapter reads the field afresh on every call.
						if(mAdapter0[0]==null){
							mAdapter0[0] = new LVAdapter0(0);
							_lv.setAdapter(mAdapter0[0]);
						}
						else{
							mAdapter0[0].notifyDataSetChanged();
						}
					}
				}
				
				@Override
				public void onRequestFailed(int errorString, String err) {
					swipeRefreshLayout.setRefreshing(false);
				}
				
			});

		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	// 刷新和列表区域
	SwipeRefreshLayout _refresh_layout;
	ListView _lv;
	
	private void initContent() {
		
		// 下拉刷新动作 ______________________________
		
		_refresh_layout = (SwipeRefreshLayout) mLayout.findViewById(R.id.swipe_refresh_layout);
		_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				request();
			}
		});
		
		// 车辆列表 _____________________________
		
		_lv = (ListView)mLayout.findViewById(R.id._lv);
		_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(),AVehicleInfoDetail.class);
				// position indexes the sorted dataList, which is the same list the adapter draws,
				// so the tapped row's cyzId is the one sent.
				intent.putExtra("cyzId", dataList.get(position).getString("cyzId"));
				intent.putExtra("flag", "0");
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Builds a new dataList in server order. A car with a non-empty "latitude" gets the result of
	 * app.gps2km, and one without gets 0.0, so position-less cars sort to the front beside the
	 * nearest ones.
	 */
	private void setDistance(){
		dataList = new ArrayList<JSON>();
		for(int i = 0 ; i < mDateSet0[0].length() ;i++){
			JSON json = mDateSet0[0].getObject(i);
			String pos = json.getString("latitude");
			double dis = 0.0;
			if(!CharacterCheck.isNull(pos)){
				FreightPublisherApp app = (FreightPublisherApp)getActivity().getApplication();
				dis = app.gps2km(pos);
			}
			json.put("dis", dis);
			dataList.add(json);
		}
	}
	
	
	private void setSorter(){
	        // Sorts ascending by "dis". Ties return 0, and Collections.sort is stable, so tied
	        // cars keep their server order.
	        Collections.sort(dataList, new Comparator<JSON>() {

	            public int compare(JSON sd1, JSON sd2) { 
		            // This reads back the number setDistance stored and parses it to compare.
		            double distance1 = new  Double(sd1.getString("dis"));
		            double distance2 = new  Double(sd2.getString("dis"));
		            
	                if (distance1 > distance2) { 
	                    return 1; 
	                } else if (distance1 < distance2) { 
	                    return -1; 
	                } else { 
	                    return 0; 
	                } 
	            } 
	        });
	    }
	
	/**
	 * Caches a row's child views in its tag so that recycled rows skip the findViewById lookups.
	 */
	static class LVViewHolder {
		ImageView _iv_vehiclepic;
		TextView _tv_drivername;
		TextView _tv_license;
		TextView _tv_pos;
		TextView _tv_distance;
		TextView _tv_carType;
		TextView _tv_carLength;
		TextView _tv_carLoad;
		RatingBar _ra_comprehensiveevaluation;
		TextView _tv_tradeNum;
		TextView _tv_collection;
		ProgressBar pb;
	}
	
	private class LVAdapter0 extends BaseAdapter{

		LVViewHolder holder;
		int idx = 0;
		
		LVAdapter0(int _idx){
			idx = _idx;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only brand-new rows are inflated and wired up; a recycled row already carries its
			// holder in its tag.
			if (convertView == null) {
				holder = new LVViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.il_freightmanage, null);
				holder.pb = null;
				holder._iv_vehiclepic = (ImageView)convertView.findViewById(R.id._iv_vehiclepic);
				holder._tv_drivername = (TextView)convertView.findViewById(R.id._tv_drivername);
				holder._tv_license = (TextView)convertView.findViewById(R.id._tv_license);
				holder._tv_pos = (TextView)convertView.findViewById(R.id._tv_pos);
				holder._tv_distance = (TextView)convertView.findViewById(R.id._tv_distance);
				holder._tv_carType = (TextView)convertView.findViewById(R.id._tv_cartype);
				holder._tv_carLength = (TextView)convertView.findViewById(R.id._tv_carlength);
				holder._tv_carLoad = (TextView)convertView.findViewById(R.id._tv_carload);
				holder._ra_comprehensiveevaluation = (RatingBar)convertView.findViewById(R.id._ra_comprehensiveevaluation);
				holder._tv_tradeNum = (TextView)convertView.findViewById(R.id._tv_tradeNum);
				holder._tv_collection = (TextView)convertView.findViewById(R.id._tv_collection);
				convertView.setTag(holder);
			}
			holder = (LVViewHolder) convertView.getTag();
			JSON json = dataList.get(position);
			
			holder._tv_drivername.setText(json.getString("cyzName"));
			holder._tv_carLoad.setText("载重"+json.getString("carLoad") + "吨");
			
			// carType is an index into the vehicletypes string array. An empty value falls back to
			// index 0, and "2", for example, shows the third entry.
			String cartype = json.getString("carType");
			if(CharacterCheck.isNull(cartype)){
				cartype = "0";
			}
			holder._tv_carType.setText(getResources().getStringArray(R.array.vehicletypes)[Integer.parseInt(cartype)]);
			holder._tv_carLength.setText("车长" + json.getString("vlength") + "米");
			holder._tv_license.setText(json.getString("license"));
			// A missing score is shown as zero stars rather than failing to parse.
			String strScore = json.getString("commentScore");
			if(CharacterCheck.isNull(strScore)){
				strScore = "0";
			}
			holder._ra_comprehensiveevaluation.setRating(Float.parseFloat(strScore));
			String pos = json.getString("latitude");
		
			String address = json.getString("address");
			
			String dis = "暂无数据";
			// A distance is shown only when an address exists; otherwise both fields get
			// placeholder text. With an address and "dis" 3.456 the text is "距你:3.5 km", while a
			// negative value keeps the placeholder.
			if(CharacterCheck.isNull(address)){
				holder._tv_pos.setText("暂未获取到位置信息");
				holder._tv_distance.setText(dis);
			}
			else{
				double temp = new Double(json.getString("dis"));
				if(temp >= 0){
					dis = String.format("距你:%.1f km", temp);
				}
				
				holder._tv_pos.setText(address);
				holder._tv_distance.setText(dis);
			}
			
			String tradeNum = json.getString("tradeNum");
			// Empty counts set blank text so that a recycled row doesn't keep the previous car's
			// numbers.
			if(!CharacterCheck.isNull(tradeNum)){
				holder._tv_tradeNum.setText("交易:" + tradeNum + "次");
			}
			else{
				holder._tv_tradeNum.setText("");
			}
			String collNum = json.getString("collectionNum");
			if(!CharacterCheck.isNull(collNum)){
				holder._tv_collection.setText("收藏:" + collNum + "次");
			}
			else{
				holder._tv_collection.setText("");
			}
			
			return convertView;
		}


		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public Object getItem(int position) {
			// This returns the position rather than the car; callers read dataList directly.
			return position;
		}

		@Override
		public int getCount() {
			// dataList is never null here, because the adapter is only created after setDistance
			// has assigned it.
			return dataList.size();
		}
		
	}
	
}
