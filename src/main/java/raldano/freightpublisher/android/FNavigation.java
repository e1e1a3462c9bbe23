/*
 * Shows a map that centers on the user's location and places markers for cars loaded from a server
 * request. The location comes from the app-wide cached AMapLocation when one exists; otherwise a
 * network-only location request starts, and each fix is cached, moves the camera and reports a
 * city to the hosting FAMain. The car request uses the city chosen through searchCity when one is
 * set, else the located city in _city. Each resume sends that request, and its answer replaces the
 * previous car markers. Tapping a marker shows a custom info window whose button opens the vehicle
 * detail screen. onPause stops location updates and clears the location listener.
 */
package raldano.freightpublisher.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.android.volley.Request;

import raldano.freightpublisher.AMapUtil;
import raldano.freightpublisher.FreightPublisherApp;
import raldano.freightpublisher.js.JSON;
import raldano.freightpublisher.sundry.CharacterCheck;
import raldano.freightpublisher.sundry.ToastUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FNavigation extends MFra implements
		AMap.OnMapLoadedListener,
		AMapLocationListener,
		GeocodeSearch.OnGeocodeSearchListener, LocationSource,AMap.OnMarkerClickListener,AMap.InfoWindowAdapter {

	/**
	 * Taken from mapView once in onCreateView; it carries the listeners, the location layer and
	 * all markers.
	 */
	private AMap aMap;
	private MapView mapView;

	View mLayout;
	private SweetAlertDialog progDialog = null;

	private GeocodeSearch geocoderSearch;

	/**
	 * Set by the map in activate and cleared in deactivate; fixes are forwarded to it only while
	 * it is non-null, so the location layer draws the user's position.
	 */
	private LocationSource.OnLocationChangedListener mListener;
	/**
	 * Created only when no cached location exists; stopLocation removes its updates and nulls it.
	 */
	private LocationManagerProxy aMapLocManager = null;

	/**
	 * Located city name, replaced by each fix; until the first fix, this initial value is what
	 * activate reports.
	 */
	String _city = "北京市";
	// The car markers of the last load; the next load removes them before adding its own.
	private List<Marker> mCarMarkers = new ArrayList<Marker>();
	/**
	 * City picked through searchCity; empty means none was picked, and then _city is used both for
	 * what the host shows and for the car query.
	 */
	String _select_city ="";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	@SuppressWarnings("deprecation")
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
    	View contentView = inflater.inflate(R.layout.fra_navigation, container, false);
        mLayout = contentView;
  
    	mapView = (MapView) mLayout.findViewById(R.id._map);
    	mapView.onCreate(savedInstanceState);// 此方法必须重写
    	// Listeners are attached only when aMap is first obtained.
    	if (aMap == null) {
    		aMap = mapView.getMap();   	

    		aMap.getUiSettings().setZoomControlsEnabled(false);
    		aMap.setOnMarkerClickListener(this);
    		aMap.setInfoWindowAdapter(this);
    		
    		aMap.setOnMapLoadedListener(this);
    	}
    	
    	geocoderSearch = new GeocodeSearch(getActivity());
    	geocoderSearch.setOnGeocodeSearchListener(this);
    	
    	AMapLocation loc = ((FreightPublisherApp) getActivity().getApplication()).myLocation;
    	// With a cached fix the camera zooms to it at level 14 and no request is made; otherwise
    	// fixes arrive in onLocationChanged(AMapLocation).
    	if(null != loc){
    		LatLonPoint llp = new LatLonPoint(loc.getLatitude(),loc.getLongitude());
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(AMapUtil.convertToLatLng(llp), 14));
    	}else {
    		aMapLocManager = LocationManagerProxy
    				.getInstance(getActivity());
    		// 纯网络定位：provider、最短时间间隔（毫秒）、距离间隔（米）、监听者
    		aMapLocManager.requestLocationUpdates(
    				"lbs", 600000, 500, this);
    		aMapLocManager.setGpsEnable(false);
    	}
    	
    	// Must run after aMap is set, because it configures that map.
    	setUpMap();
    	return contentView;    
    }
	
	/**
	 * Styles the location dot and registers this fragment as the LocationSource, so enabling the
	 * location layer makes the map call activate.
	 */
	private void setUpMap() {
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.location_marker));// 设置小蓝点的图标
		myLocationStyle.strokeColor(Color.BLACK);// 设置圆形的边框颜色
		myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));// 设置圆形的填充颜色
		myLocationStyle.strokeWidth(1.0f);// 设置圆形的边框粗细
		aMap.setMyLocationStyle(myLocationStyle);
		aMap.setLocationSource(this);
 
		aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false  
	}

	@Override
	public void deactivate() {
		mListener = null;

	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		// Reports _city at once, so the host shows the default or last located city before any new
		// fix arrives.
		mListener = listener;
		FAMain fa= (FAMain)this.getActivity();
		fa.setCity(_city);
	}
	
	/**
	 * Starts an asynchronous geocode of the city name with no city restriction; onGeocodeSearched
	 * closes the dialog and moves the camera. Storing _select_city makes later fixes and car
	 * queries use this city instead of the located one. This method does not reload the cars
	 * itself.
	 */
	public void searchCity(String city){
		showDialog();
		GeocodeQuery query = new GeocodeQuery(city, "");
		geocoderSearch.getFromLocationNameAsyn(query) ;
		 _select_city  = city;
		 FAMain fa= (FAMain)this.getActivity(); 
		 if(CharacterCheck.isNull(_select_city))
		    fa.setCity(city);
		 else
		    fa.setCity(_select_city);
	}

	public void showDialog() {
		
        // A new dialog is created on each call; the field keeps only the latest one, and that is
        // the one dismissDialog cancels.
        progDialog = new SweetAlertDialog(getActivity(),SweetAlertDialog.PROGRESS_TYPE);

        progDialog.setTitleText("正在获取信息...");
        progDialog.setCancelable(true);
        progDialog.show();
	}
	
	public void dismissDialog() {
		if (progDialog!=null) {
			progDialog.cancel();			
		}
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
		dismissDialog();
		// rCode 0 is treated as success. The first address is used, at zoom 11, which is wider
		// than the level 14 used for location fixes. A success with an empty list only closes the
		// dialog.
		if (rCode == 0) {
			if (result != null && result.getGeocodeAddressList() != null
					&& result.getGeocodeAddressList().size() > 0) {
				GeocodeAddress address = result.getGeocodeAddressList().get(0);
				 aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(AMapUtil.convertToLatLng(address.getLatLonPoint()), 11));
                
			}
		} else {
			ToastUtil.show(getActivity(), "无法获取地址信息");
		}
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// Only closes the progress dialog; nothing is done with the result.
		dismissDialog();
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
			}
		}
	}

	/**
	 * The platform Location overload does nothing; fixes are handled by the AMapLocation overload
	 * below.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onLocationChanged(AMapLocation loc) {
		if (loc != null) {			
			((FreightPublisherApp) getActivity().getApplication()).myLocation = loc;
			
			if (null != mListener)
				mListener.onLocationChanged(loc);// 显示系统箭头
			Double geoLat = loc.getLatitude();
			Double geoLng = loc.getLongitude();
			Bundle bundle = loc.getExtras();
			if (bundle != null) {
				// 获取当前城市城市编码
				bundle.getString("citycode");
				// 获取当前位置描述信息
				bundle.getString("desc");		
			}
			
			LatLonPoint llp = new LatLonPoint(loc.getLatitude(),loc.getLongitude());
		    aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(AMapUtil.convertToLatLng(llp), 14));
		    FAMain fa= (FAMain)this.getActivity();
		    
		   // When the city is an empty string, the province is used instead; for example, a fix
		   // with city "" and a province set reports that province.
		   String ci  = loc.getCity();
		   if("".equals(ci))
			   ci = loc.getProvince();
		   
		   this._city = ci;
		   
		   // A city picked through searchCity takes precedence over the located one.
		   if(CharacterCheck.isNull(_select_city))
		      fa.setCity(ci);
		   else
			  fa.setCity(_select_city);
		}

	}

	@Override
	public void onMapLoaded() {

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mapView != null)
			mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}

	  @Override
	  public void onResume() {		  
		  super.onResume();
		  
		  // Repeats the city reporting of onLocationChanged from the cached fix, without moving
		  // the camera. Without a cache it requests network fixes again, here with a 100 m
		  // distance interval instead of the 500 m used in onCreateView.
		  AMapLocation loc = ((FreightPublisherApp) getActivity().getApplication()).myLocation;
		  if(null != loc){			
			  if(null != mListener)
				mListener.onLocationChanged(loc);// 显示系统箭头
			LatLonPoint llp = new LatLonPoint(loc.getLatitude(),loc.getLongitude());
		   FAMain fa= (FAMain)this.getActivity();
	    
		   String ci  = loc.getCity();
		   if("".equals(ci))
		     ci = loc.getProvince();
		   this._city = ci;
		   if(CharacterCheck.isNull(_select_city))
			  fa.setCity(ci);
	       else
	    	  fa.setCity(_select_city);
		  
		  }else {			  
			  
			  aMapLocManager = LocationManagerProxy
						.getInstance(getActivity());
				// 纯网络定位：provider、最短时间间隔（毫秒）、距离间隔（米）、监听者
				aMapLocManager.requestLocationUpdates(
						"lbs", 600000, 100, this);
				aMapLocManager.setGpsEnable(false);
		  }
		
		// MapView needs its lifecycle calls forwarded from the fragment.
		if (mapView != null)
			mapView.onResume();
		// Runs on every resume, so the car request is sent again each time the fragment returns;
		// its answer replaces the car markers of the last load.
		addMarkersToMap();
	 }
	  
	  @Override
	    public View getInfoWindow(final Marker marker) {

	        View view = getActivity().getLayoutInflater().inflate(R.layout.my_marker,
	                null);
	        
	        TextView title = (TextView)view.findViewById(R.id.title);
	        title.setText(marker.getTitle());
	      
	        TextView snippet = (TextView)view.findViewById(R.id.snippet);
	        snippet.setText(marker.getSnippet());
	        
	        ImageButton button = (ImageButton) view.findViewById(R.id.start_amap_app);
	        // 打开车辆详情
	        button.setOnClickListener(new View.OnClickListener() {
	            @SuppressWarnings("rawtypes")
				@Override
	            public void onClick(final View v) 
	            {
	            	
	            	FreightPublisherApp app =  ((FreightPublisherApp) getActivity().getApplication());
	            	final String fbzId = app.getLoginId();
	            	// The marker's object is the raw car JSON that loadCarToMap attached, so this
	            	// cast holds only for markers created there.
	            	final JSON j = new JSON((JSONObject) marker.getObject());
	            	final String cyzId = j.getString("cyzId");
	            	 
	            	String licence =  j.getString("license");
	            	
	            	// Checks the raw licence field, not the placeholder text shown in the title,
	            	// so a car with no licence gets a warning and the detail screen is not opened.
	            	if(CharacterCheck.isNull (licence)){
	            		SweetAlertDialog dialog = new SweetAlertDialog(FNavigation.this.getActivity(), SweetAlertDialog.WARNING_TYPE);
	            		dialog.setTitleText("该车未认证").show();
	            		
	            		return;
	            	}
	            	
	            	Intent intent = new Intent(FNavigation.this.getActivity(),
	    					AVehicleInfoDetail.class);
	    			
	    			intent.putExtra("cyzId", cyzId);
	    			intent.putExtra("flag", "0");
	    			FNavigation.this.startActivity(intent);
	        	}
	        });

	        return view;
	    }    
	  
	   @Override  
	    public boolean onMarkerClick(Marker mk) {  
	        mk.showInfoWindow();  
	       // Returning false leaves the event to the map's default handling as well.
	       return false; 
	    }  

		@Override
		public View getInfoContents(Marker marker) {
		
			// getInfoWindow already supplies the full window view, so no separate contents view is
			// given.
			return null;
		}

	  public void addMarkersToMap() {
		  FreightPublisherApp app = ((FreightPublisherApp) getActivity().getApplication());
		  // Example: with _select_city empty and _city holding a name, the query becomes "?city="
		  // plus that name URL-encoded in UTF-8, then "&fbzId=" plus the login id. If encoding
		  // throws, no request is sent.
		  String citypara = this._select_city;
		  if(CharacterCheck.isNull(_select_city))
			  citypara = this._city;
		  String param ;
	      try {
			 param =  "?city=" + URLEncoder.encode(citypara, "UTF-8") + "&fbzId="+ app.getLoginId();
			 if(param == null)
				 return;
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
		  
		  _jsonRequest(Request.Method.GET, "http://203.0.113.10:8080/ylgj/user/allcars" + param, null, "nearCar", true, new RequestCallback() {
			     
  			 @Override
  		         public void onRequestSuccess(final Object result) {
  		         	 try {
  					JSONArray array;	         	
  					// The cars array is read before the state is checked, so a reply without
  					// "cars" throws JSONException, which is logged, and the markers stay as they
  					// were. Any state other than "0" is ignored.
  					array = ((JSONObject)result).getJSONArray("cars");
  					if(((JSONObject)result).getString("state").equals("0")){
									
  						  loadCarToMap(array);
  					}

  				} catch (JSONException e) {
  					e.printStackTrace();
  				}
  		        	 }
  			     
  			     @Override
  				 public void onRequestFailed( int errorCode, String msg){
  					  // Closes any open progress dialog before showing the error.
  					  dismissDialog();
  					new SweetAlertDialog(FNavigation.this.getActivity(), SweetAlertDialog.ERROR_TYPE)
						.setTitleText("加载错误，请稍后再试")
						.show();
  			          
  				 }				   			   

			   });
	}
	
	private void loadCarToMap(JSONArray jda) {
		// Removing the last load's markers first keeps repeated resumes from stacking duplicate
		// car markers. A null array therefore leaves no car markers at all.
		for (Marker old : mCarMarkers)
			old.remove();
		mCarMarkers.clear();
		if (null != jda) {
			LatLngBounds.Builder bc = new LatLngBounds.Builder();
			for (int i = 0; i < jda.length(); ++i) {
				try {
					JSONObject ob = jda.getJSONObject(i);
					// 位置字段格式为 "(经度,纬度)"
					String st = ob.getString("latitude");
					if(CharacterCheck.isNull(st))
						continue;
					// Example: "(116.4,39.9)" gives dot = 6, so substring(1, 6) is "116.4" for the
					// longitude and substring(7, 11) is "39.9" for the latitude.
					int dot = st.indexOf(',');
					double geoLng = Double.parseDouble(st.substring(1, dot));
					double geoLat = Double.parseDouble(st.substring(dot+1,st.length()-1));

					LatLng point= new LatLng(geoLat,geoLng);
					bc.include(point);
      
					String license = ob.getString("license");
					
					 String cyzId = ob.getString("cyzId");
			         String cyzName = ob.getString("cyzName");
			         
					 // The placeholders change only the marker text; the stored JSON keeps the
					 // original empty licence that the info window button checks.
					 if(CharacterCheck.isNull(license))
						 license ="未认证车辆";
					 
					 if(CharacterCheck.isNull(cyzName))
						 cyzName ="未认证司机";
					
					Marker ma = aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(point).title(license).snippet(cyzName).draggable(false).icon(BitmapDescriptorFactory	.fromResource(R.drawable.car_mark)));
					// Attaches the unmodified car object so that getInfoWindow can read cyzId and
					// the licence later.
					ma.setObject(jda.getJSONObject(i));
					// Tracked so that the next load can remove this marker.
					mCarMarkers.add(ma);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	
	private void stopLocation() {
		// The manager exists only if a request was made; nulling the field makes the next resume
		// without a cached fix create a new one.
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destory();
		}
		aMapLocManager = null;
	}
	
	@Override 
    public void onPause() {
		
		super.onPause();		
		stopLocation();		
		// Clearing mListener stops fixes from being forwarded to the location layer while the
		// fragment is paused.
		deactivate();
		if (mapView != null)
			mapView.onPause();
	}
	
    @Override 
    public void onStop() {
		super.onStop();
		
	 } 
	
    @Override 
    public void onDestroy() {
		// Forwards destruction to MapView so it releases its map resources.
		super.onDestroy();
		
		if (mapView != null)
			mapView.onDestroy();
	 } 
}
