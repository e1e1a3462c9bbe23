/*
 * A fragment that shows a freight publisher's orders under three tabs, each filled from a server
 * GET request that returns a JSON list. onCreateView inflates the layout, then initContent wires
 * pull-to-refresh and row clicks, and initTab collects the tab views and colours. Each onResume
 * posts a message whose handler calls tabChanged. tabChanged highlights the tab in mCurPage and
 * requests that tab's list with the login id. The success callback stores the array in that tab's
 * data field and attaches the matching adapter only if the tab is still selected. mCurPage also
 * picks which data set and which target activity a row click uses.
 */
package raldano.freightpublisher.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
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
import android.widget.TextView;

import com.android.volley.Request;

import raldano.freightpublisher.Constants;
import raldano.freightpublisher.FreightPublisherApp;
import raldano.freightpublisher.js.JA;
import raldano.freightpublisher.js.JSON;
import raldano.freightpublisher.sundry.CharacterCheck;
import raldano.freightpublisher.widget.pullview.PullView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FOrderManage extends MFra implements Constants{
    private final String _TAG = "FOrderManage";
    
    /**
     * Text colours for unselected and selected tab labels, loaded from resources in initTab and
     * applied in tabChanged.
     */
    private int tabcheckedtxcl , tabdefaulttxcl;
    /**
     * The three tab lists are indexed by tab number 0 to 2, in the same order as the ids added in
     * initTab, so mCurPage and mLastPage index straight into them.
     */
    private List<TextView> tabtvList = new ArrayList<TextView>();
    private List<ImageView> tabivList = new ArrayList<ImageView>();
    private List<View> tabVList = new ArrayList<View>();
    
    ListView _lv;
    PullView _pv;
    SwipeRefreshLayout _refresh_layout;
    View mLayout;
    
    /**
     * mDateSet0, mDateSet1 and mDateSet2 hold the last array fetched for tabs 0, 1 and 2; each
     * adapter and the row click listener read the field for their own tab.
     */
    JA mDateSet , mDateSet0 ,mDateSet1 ,mDateSet2;
    LVAdapter0 mAdapter0;
    LVAdapter1 mAdapter1;
    LVAdapter2 mAdapter2;
    
    /**
     * mCurPage starts at 0, so the first load from onResume fetches and highlights tab 0;
     * mLastPage is the tab whose label colour must be reset on the next change.
     */
    private int mLastPage = 0;
    private int mCurPage = 0;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
        
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // mLayout must be assigned before initContent and initTab, since both look up their views
        // through it.
        View layout = inflater.inflate(R.layout.fra_ordermanage, container, false);
        mLayout = layout;
        initContent();
        initTab(); 
        
        return layout;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Reloading goes through the handler instead of calling tabChanged directly, so it runs in
        // a later pass of the main thread's message loop. Because this runs on every resume,
        // coming back from an order screen refetches the current tab.
        Message m = handler.obtainMessage();
        m.what = 1;
        handler.sendMessage(m);
    }
        
    
    /**
     * Clears the lists first, so a second onCreateView for a new layout does not leave stale views
     * from the old one at indexes 0 to 2.
     */
    private void initTab() {
        tabtvList.clear();
        tabivList.clear();
        tabVList.clear();
        tabtvList.add((TextView)mLayout.findViewById(R.id.tab_0_tv));
        tabtvList.add((TextView)mLayout.findViewById(R.id.tab_1_tv));
        tabtvList.add((TextView)mLayout.findViewById(R.id.tab_2_tv));
        tabivList.add((ImageView)mLayout.findViewById(R.id.tab_0_iv));
        tabivList.add((ImageView)mLayout.findViewById(R.id.tab_1_iv));
        tabivList.add((ImageView)mLayout.findViewById(R.id.tab_2_iv));
        tabVList.add(mLayout.findViewById(R.id.tab_0_li));
        tabVList.add(mLayout.findViewById(R.id.tab_1_li));
        tabVList.add(mLayout.findViewById(R.id.tab_2_li));
        for(int i = 0; i < tabVList.size(); i ++) {
            tabVList.get(i).setOnClickListener(new TabOnClickListener(i));
        }
        Resources res = getResources();
        tabdefaulttxcl = res.getColor(R.color.tvcl_content_color);
        tabcheckedtxcl = res.getColor(R.color.txcl_orange);
    }
    
    /**
     * Each listener keeps the fixed tab index it was created with, so one class serves all three
     * tabs.
     */
    private class TabOnClickListener implements View.OnClickListener {
        private int index;
        public TabOnClickListener(int index) {
              this.index = index;
          }
        
        @Override
        public void onClick(View v) {
            // Tapping the tab that is already selected does nothing; reloading the same tab goes
            // through the pull-to-refresh gesture or onResume instead.
            if (mCurPage != index) {
                mLastPage = mCurPage;
                mCurPage = index;
                tabChanged();
            }
        }
    }
    
    /**
     * Resets and recolours the tabs, starts the refresh spinner, and fires the request for
     * mCurPage; the list is filled later by the request callback, not by this method.
     */
    private void tabChanged() {
        // Detaching the adapter empties the list while the new tab loads, so rows from another tab
        // cannot show, and row clicks cannot read the wrong data set.
        _lv.setAdapter(null);
        // On the first call both indexes are 0, so the default colour is set and then overwritten
        // at once with the selected colour on the same label.
        tabtvList.get(mLastPage).setTextColor(tabdefaulttxcl);
        tabtvList.get(mCurPage).setTextColor(tabcheckedtxcl);
        // The login id is appended as the fbzId query parameter; for example, an id of 42 gives
        // "?fbzId=42" on each of the three endpoints.
        String id = ((FreightPublisherApp)getActivity().getApplication()).getLoginId() ;
        String params = "?fbzId="+id;
        _refresh_layout.setRefreshing(true);
        switch (mCurPage) {
			case 0:
				// Each case paints its own bottom strip orange and the others gray, and gives its
				// own tab cell the selected background and the others white, so every call sets
				// all six views.
				mLayout.findViewById(R.id.req_bottom).setBackgroundColor(getResources().getColor(R.color.bg_orange));
				mLayout.findViewById(R.id.exe_bottom).setBackgroundColor(getResources().getColor(R.color.bg_gray));
				mLayout.findViewById(R.id.all_bottom).setBackgroundColor(getResources().getColor(R.color.bg_gray));
				mLayout.findViewById(R.id.tab_0_li).setBackgroundColor(getResources().getColor(R.color.bg_orange_sel));
				mLayout.findViewById(R.id.tab_1_li).setBackgroundColor(getResources().getColor(R.color.bg_white));
				mLayout.findViewById(R.id.tab_2_li).setBackgroundColor(getResources().getColor(R.color.bg_white));
				_jsonRequest(Request.Method.GET, "http://203.0.113.10:8080/ylgj/order/fbz/my_requirement"+params, null, _TAG, true, new RequestCallback() {
					
					@Override
					public void onRequestSuccess(Object result) {
						_refresh_layout.setRefreshing(false);
						// The response is cast to JSONObject, and the array under "requirements"
						// is wrapped in JA before the tab check, so the data is kept even if the
						// user has already moved to another tab.
						JSON j = new JSON((JSONObject) result);
						mDateSet0 = new JA(j.getString("requirements"));
						// If the user switched tabs while this request was running, the adapter is
						// not attached; the newer tab's own request fills the list instead.
						if (mCurPage != 0) {
							return;
						}
						// The adapter is created once and then reused; it must be set again each
						// time because tabChanged detached it, and notifyDataSetChanged makes it
						// reread the count from the new array.
						if (mAdapter0 == null) {
							mAdapter0 = new LVAdapter0();
		                    _lv.setAdapter(mAdapter0);
		                } else {
		                    _lv.setAdapter(mAdapter0);
		            	    mAdapter0.notifyDataSetChanged();
		                }
					}
					
					@Override
					public void onRequestFailed(int errorCode, String msg) {
						// On failure only the spinner stops, so the list stays empty as cleared
						// above.
						_refresh_layout.setRefreshing(false);
					}
				});
				break;
			case 1:
				mLayout.findViewById(R.id.req_bottom).setBackgroundColor(getResources().getColor(R.color.bg_gray));
				mLayout.findViewById(R.id.exe_bottom).setBackgroundColor(getResources().getColor(R.color.bg_orange));
				mLayout.findViewById(R.id.all_bottom).setBackgroundColor(getResources().getColor(R.color.bg_gray));
				mLayout.findViewById(R.id.tab_0_li).setBackgroundColor(getResources().getColor(R.color.bg_white));
				mLayout.findViewById(R.id.tab_1_li).setBackgroundColor(getResources().getColor(R.color.bg_orange_sel));
				mLayout.findViewById(R.id.tab_2_li).setBackgroundColor(getResources().getColor(R.color.bg_white));
				_jsonRequest(Request.Method.GET, "http://203.0.113.10:8080/ylgj/order/fbz/available_bid"+params, null, _TAG, true, new RequestCallback() {
					
					@Override
					public void onRequestSuccess(Object result) {
						_refresh_layout.setRefreshing(false);
						JSON j = new JSON((JSONObject) result);
				    	// Tab 1 reads its array from the "bids" key of the response, unlike tab 0
				    	// which uses "requirements".
				    	mDateSet1 = new JA(j.getString("bids"));
				    	if (mCurPage != 1) {
				    		return;
				    	}
				    	if (mAdapter1 == null) {
		                    mAdapter1 = new LVAdapter1();
		                    _lv.setAdapter(mAdapter1);
		                } else {
		                    _lv.setAdapter(mAdapter1);
		                    mAdapter1.notifyDataSetChanged();
		                }
					}
					
					@Override
					public void onRequestFailed(int errorCode, String msg) {
						_refresh_layout.setRefreshing(false);
					}
				});
		    	break;
			case 2:
				mLayout.findViewById(R.id.req_bottom).setBackgroundColor(getResources().getColor(R.color.bg_gray));
				mLayout.findViewById(R.id.exe_bottom).setBackgroundColor(getResources().getColor(R.color.bg_gray));
				mLayout.findViewById(R.id.all_bottom).setBackgroundColor(getResources().getColor(R.color.bg_orange));
				mLayout.findViewById(R.id.tab_0_li).setBackgroundColor(getResources().getColor(R.color.bg_white));
				mLayout.findViewById(R.id.tab_1_li).setBackgroundColor(getResources().getColor(R.color.bg_white));
				mLayout.findViewById(R.id.tab_2_li).setBackgroundColor(getResources().getColor(R.color.bg_orange_sel));
				_jsonRequest(Request.Method.GET, "http://203.0.113.10:8080/ylgj/order/fbz/all_bid"+params, null, _TAG, true, new RequestCallback() {
					
					@Override
					public void onRequestSuccess(Object result) {
						_refresh_layout.setRefreshing(false);
						JSON j = new JSON((JSONObject) result);
				    	mDateSet2 = new JA(j.getString("bids"));
				    	// Same tab check as tab 0: a late tab 2 response updates mDateSet2 but
				    	// does not touch the list while another tab is shown.
				    	if (mCurPage != 2) {
				    		return;
				    	}
				    	if (mAdapter2 == null) {
		                    mAdapter2 = new LVAdapter2();
		                    _lv.setAdapter(mAdapter2);
		                } else {
		                    _lv.setAdapter(mAdapter2);
		                    mAdapter2.notifyDataSetChanged();
		                }
					}
					
					@Override
					public void onRequestFailed(int errorCode, String msg) {
						_refresh_layout.setRefreshing(false);
					}
				});
		    	break;

			// mCurPage only takes the values 0 to 2 set by the three tab listeners, so this branch
			// does nothing.
			default:
				break;
		}
        
        
        
        
    }
    
    /**
     * Wires the refresh gesture and row clicks to whichever tab mCurPage names at the time of the
     * event.
     */
    private void initContent() {
        _refresh_layout = (SwipeRefreshLayout)mLayout.findViewById(R.id.swipe_refresh_layout);
        _refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Pulling down reruns the full tab load for the current tab, including the tab
				// recolouring, with mLastPage unchanged.
				tabChanged();
			}
		});
        _lv = (ListView)mLayout.findViewById(R.id._lv);
        _lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The row position is used directly as an index into the current tab's array; this
                // matches because only the current tab's adapter is ever attached, and its count
                // is that array's length.
                switch (mCurPage) {
				case 0: {
					Intent intent = new Intent(getActivity(), AOrderChoose.class);
					// Tab 0 passes only the requirement's "id" field, while tabs 1 and 2 pass the
					// whole row object as a JSON string under "data".
					intent.putExtra("requirementId", mDateSet0.getObject(position).getString("id"));
					startActivity(intent);
					break;
				}
				case 1: {
					Intent intent = new Intent(getActivity(), AOrderConfirm.class);
					intent.putExtra("data", mDateSet1.getObject(position).toString());
					startActivity(intent);
					break;
				}
				case 2: {
					Intent intent = new Intent(getActivity(), AOrderDetail.class);
					intent.putExtra("data", mDateSet2.getObject(position).toString());
					startActivity(intent);
					break;
				}
				default:
					break;
				}
            }
            
        });
    }
    
    /**
     * Caches a row's child views in the row's tag, so findViewById runs only when a row is first
     * inflated, not on every bind.
     */
    static class LVViewHolder2 {
    	TextView
    	_tv_ordernum , //订单编号
    	_tv_sourcetype , //货物名称
    	_tv_weight , //货物重量
    	_tv_address , //装货地点
    	_tv_unloadaddress ,//卸货地点
        _tv_price ,//报价
        _tv_price_discusspersonally ,//面议
        _tv_deliverytime ,//发货时间
        _tv_depature , //出发地
        _tv_dest , //目的地
        _tv_orderstate ;//订单状态
    	View _li_price;
    }
    
    /**
     * Adapter for tab 2, built from the "all_bid" response in mDateSet2. It is only created after
     * mDateSet2 has been assigned, so getCount has an array to read.
     */
    private class LVAdapter2 extends BaseAdapter {
        LVViewHolder2 holder;

        @Override
        public int getCount() {
            // The field is read on every call, so replacing mDateSet2 and calling
            // notifyDataSetChanged is enough to change the row count.
            return mDateSet2.length();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId return the position, not the row object; the click listener
            // reads the data set itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            // Only a brand-new row is inflated and given a holder; a recycled convertView already
            // carries its holder in the tag.
            if (convertView == null) {
                holder = new LVViewHolder2();
                
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.il_ordermanage_myallorder, null);

                holder._tv_ordernum = (TextView) convertView
                        .findViewById(R.id._tv_ordernum);
                holder._tv_sourcetype = (TextView) convertView
                        .findViewById(R.id._tv_sourcetype);
                holder._tv_weight = (TextView) convertView
                        .findViewById(R.id._tv_weight);
                holder._tv_address = (TextView) convertView
                        .findViewById(R.id._tv_address);
                holder._tv_unloadaddress = (TextView) convertView
                        .findViewById(R.id._tv_unloadaddress);
                holder._tv_price = (TextView) convertView
                        .findViewById(R.id._tv_price);
                holder._li_price = convertView
                        .findViewById(R.id._li_price);
                holder._tv_price_discusspersonally = (TextView) convertView
                        .findViewById(R.id._tv_price_discusspersonally);
                holder._tv_deliverytime = (TextView) convertView
                        .findViewById(R.id._tv_deliverytime);
                holder._tv_orderstate = (TextView) convertView
                        .findViewById(R.id._tv_orderstate);
                

                convertView.setTag(holder);

            }
            // The holder is read back from the tag on both paths, so the shared holder field
            // always matches the row being bound.
            holder = (LVViewHolder2) convertView.getTag();
            JSON json = mDateSet2.getObject(position);
            if (json != null) {
                holder._tv_ordernum.setText(json.getString("bidId"));
                holder._tv_sourcetype.setText(json.getString("goodsName"));
                holder._tv_weight.setText(json.getString("bidWeight"));
                String payTotal = (json.getString("payTotal"));
                // With no payTotal, the negotiable label is shown and the price row hidden. Both
                // branches set both visibilities, so a recycled row from the other case is fully
                // reset.
                if (CharacterCheck.isNull(payTotal)) {
                	holder._tv_price_discusspersonally.setVisibility(View.VISIBLE);
                	holder._li_price.setVisibility(View.GONE);
                } else {
                	holder._tv_price_discusspersonally.setVisibility(View.GONE);
                	holder._tv_price.setText(payTotal);
                	holder._li_price.setVisibility(View.VISIBLE);
                }
                // Area and detail are joined with a dot; for example, "CityA" and "Gate 3" become
                // "CityA.Gate 3".
                holder._tv_address.setText(json.getString("startAddress")+"."+json.getString("startAddressDetail"));
                holder._tv_unloadaddress.setText(json.getString("arriveAddress")+"."+json.getString("arriveAddressDetail"));
                String time = (json.getString("deliverTime"));
                // Only the text before the first space is kept, so "A B" shows "A"; a value with
                // no space is shown whole.
                time = time.split(" ")[0];
                holder._tv_deliverytime.setText(time);
                String state = json.getString("orderState");
                // The order state codes "0" to "5" map to labels for awaiting payment, awaiting
                // loading, in transit, delivered, completed and cancelled; any other value leaves
                // the label empty, which also clears a recycled row's text.
                String orderstateStr = "";
                if ("0".equals(state)) {
                	orderstateStr = "待支付";
                } else if("1".equals(state)) {
                	orderstateStr = "等待装货";
                } else if("2".equals(state)) {
                	orderstateStr = "运输中";
                } else if("3".equals(state)) {
                	orderstateStr = "已交货";
                } else if("4".equals(state)) {
                	orderstateStr = "已完成";
                } else if("5".equals(state)) {
                	orderstateStr = "已取消";
                } 
                holder._tv_orderstate.setText(orderstateStr);
            }
            return convertView;
        }

    }
    
    
    /**
     * Same fields as the tab 2 holder, filled by the tab 1 adapter from the "available_bid"
     * response.
     */
    static class LVViewHolder1 {
    	TextView
    	_tv_ordernum , //订单编号
    	_tv_sourcetype , //货物名称
    	_tv_weight , //货物重量
    	_tv_address , //装货地点
    	_tv_unloadaddress ,//卸货地点
        _tv_price ,//报价
        _tv_price_discusspersonally ,//面议
        _tv_deliverytime ,//发货时间
        _tv_depature , //出发地
        _tv_dest , //目的地
        _tv_orderstate ;//订单状态
    	View _li_price;
    }
    
    /**
     * Adapter for tab 1 over mDateSet1. It binds the same keys as the tab 2 adapter, but through
     * its own row layout.
     */
    private class LVAdapter1 extends BaseAdapter {
        LVViewHolder1 holder;

        @Override
        public int getCount() {
            // Read on every call, so a new mDateSet1 plus notifyDataSetChanged updates the count.
            return mDateSet1.length();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            if (convertView == null) {
                holder = new LVViewHolder1();
                
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.il_ordermanage_doingorder, null);

                holder._tv_ordernum = (TextView) convertView
                        .findViewById(R.id._tv_ordernum);
                holder._tv_sourcetype = (TextView) convertView
                        .findViewById(R.id._tv_sourcetype);
                holder._tv_weight = (TextView) convertView
                        .findViewById(R.id._tv_weight);
                holder._tv_address = (TextView) convertView
                        .findViewById(R.id._tv_address);
                holder._tv_unloadaddress = (TextView) convertView
                        .findViewById(R.id._tv_unloadaddress);
                holder._tv_price = (TextView) convertView
                        .findViewById(R.id._tv_price);
                holder._li_price = convertView
                        .findViewById(R.id._li_price);
                holder._tv_price_discusspersonally = (TextView) convertView
                        .findViewById(R.id._tv_price_discusspersonally);
                holder._tv_deliverytime = (TextView) convertView
                        .findViewById(R.id._tv_deliverytime);
                holder._tv_address = (TextView) convertView
                        .findViewById(R.id._tv_address);
                holder._tv_orderstate = (TextView) convertView
                        .findViewById(R.id._tv_orderstate);
                

                convertView.setTag(holder);

            }
            holder = (LVViewHolder1) convertView.getTag();
            JSON json = mDateSet1.getObject(position);
            if (json != null) {
                holder._tv_ordernum.setText(json.getString("bidId"));
                holder._tv_sourcetype.setText(json.getString("goodsName"));
                holder._tv_weight.setText(json.getString("bidWeight"));
                String payTotal = (json.getString("payTotal"));
                // An empty or absent payTotal switches the row to the negotiable label. Both views
                // are set in each branch, so recycled rows switch cleanly between the two.
                if (CharacterCheck.isNull(payTotal)) {
                	holder._tv_price_discusspersonally.setVisibility(View.VISIBLE);
                	holder._li_price.setVisibility(View.GONE);
                } else {
                	holder._tv_price_discusspersonally.setVisibility(View.GONE);
                	holder._tv_price.setText(payTotal);
                	holder._li_price.setVisibility(View.VISIBLE);
                }
                String time = (json.getString("deliverTime"));
                // Keeps only the part of deliverTime before the first space.
                time = time.split(" ")[0];
                holder._tv_deliverytime.setText(time);
                holder._tv_address.setText(json.getString("startAddress")+"."+json.getString("startAddressDetail"));
                holder._tv_unloadaddress.setText(json.getString("arriveAddress")+"."+json.getString("arriveAddressDetail"));
                String state = json.getString("orderState");
                // Same state code to label mapping as the tab 2 adapter; unknown codes give an
                // empty label.
                String orderstateStr = "";
                if ("0".equals(state)) {
                	orderstateStr = "待支付";
                } else if("1".equals(state)) {
                	orderstateStr = "等待装货";
                } else if("2".equals(state)) {
                	orderstateStr = "运输中";
                } else if("3".equals(state)) {
                	orderstateStr = "已交货";
                } else if("4".equals(state)) {
                	orderstateStr = "已完成";
                } else if("5".equals(state)) {
                	orderstateStr = "已取消";
                } 
                holder._tv_orderstate.setText(orderstateStr);
            }
            return convertView;
        }

    }
    
    /**
     * Holder for tab 0 rows, which show a published requirement, not a bid: route, cargo, weights,
     * price, scope and counts.
     */
    static class LVViewHolder0 {
    	TextView
    	_tv_depature,
    	_tv_dest,
    	_tv_sourcetype,
    	_tv_weight,
    	_tv_filishWeight,
    	_tv_price,
    	_tv_price_discusspersonally,
        _tv_deliverytime ,
        _tv_quality ,
        _tv_confirmNum ,
        _tv_publish_scope ;
    	View _li_price;
    }
    
    /**
     * Adapter for tab 0 over mDateSet0, filled from the "requirements" array. It is created only
     * after that array is set.
     */
    private class LVAdapter0 extends BaseAdapter {
        LVViewHolder0 holder;

        @Override
        public int getCount() {
            return mDateSet0.length();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            if (convertView == null) {
                holder = new LVViewHolder0();
                
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.il_ordermanage_myrequire, null);

                holder._tv_depature = (TextView) convertView
                        .findViewById(R.id._tv_depature);
                holder._tv_dest = (TextView) convertView
                        .findViewById(R.id._tv_dest);
                holder._tv_sourcetype = (TextView) convertView
                        .findViewById(R.id._tv_sourcetype);
                holder._tv_weight = (TextView) convertView
                        .findViewById(R.id._tv_weight);
                holder._tv_price = (TextView) convertView
                        .findViewById(R.id._tv_price);
                holder._li_price = convertView
                        .findViewById(R.id._li_price);
                holder._tv_price_discusspersonally = (TextView) convertView
                        .findViewById(R.id._tv_price_discusspersonally);
                holder._tv_deliverytime = (TextView) convertView
                        .findViewById(R.id._tv_deliverytime);
                holder._tv_quality = (TextView) convertView
                        .findViewById(R.id._tv_quality);
                holder._tv_confirmNum = (TextView) convertView
                        .findViewById(R.id._tv_confirmNum);
                // The finished-weight view uses the id finishWeight rather than the underscore
                // pattern of the other views in this row layout.
                holder._tv_filishWeight = (TextView) convertView
                        .findViewById(R.id.finishWeight);
                holder._tv_publish_scope= (TextView) convertView
                        .findViewById(R.id._tv_publish_scope);

                convertView.setTag(holder);

            }
            holder = (LVViewHolder0) convertView.getTag();
            JSON json = mDateSet0.getObject(position);
            if (json != null) {
                // Departure and destination are built as area plus "." plus detail, like the bid
                // rows.
                holder._tv_depature.setText(json.getString("startAddress")+"."+json.getString("startAddressDetail"));
                holder._tv_dest.setText(json.getString("arriveAddress")+"."+json.getString("arriveAddressDetail"));
                holder._tv_sourcetype.setText(json.getString("goodsName"));
                // Weight is wrapped in the total and tonne characters; for example, a weight of
                // "30" shows as "共30吨".
                holder._tv_weight.setText("共"+json.getString("weight") + "吨");
                holder._tv_filishWeight.setText(json.getString("finishWeight") + "吨");
                String scope = json.getString("publishScope");
                // Only the exact value "0" shows the platform label; any other value, including
                // null, shows the team label.
                if ("0".equals(scope)) {
                	holder._tv_publish_scope.setText(R.string.platform);
                } else {
                	holder._tv_publish_scope.setText(R.string.myteam);
                }
                String price = json.getString("price");
                // Tab 0 reads its price from "price", not "payTotal"; when it is empty, the
                // negotiable label replaces the price row.
                if (CharacterCheck.isNull(price)) {
                	holder._tv_price_discusspersonally.setVisibility(View.VISIBLE);
                	holder._li_price.setVisibility(View.GONE);
                } else {
                	holder._tv_price_discusspersonally.setVisibility(View.GONE);
                	holder._tv_price.setText(json.getString("price"));
                	holder._li_price.setVisibility(View.VISIBLE);
                }
                String time = (json.getString("deliverTime"));
                time = time.split(" ")[0];
                holder._tv_deliverytime.setText(time);
                // bidNum is shown in the quality view and confirmNum in the confirm count view,
                // both as raw strings.
                holder._tv_quality.setText(json.getString("bidNum"));
                holder._tv_confirmNum.setText(json.getString("confirmNum"));
            }

            return convertView;
        }

    }
    
    /**
     * A Handler made with no arguments binds to the looper of the thread creating the fragment,
     * here the main thread, so tabChanged runs where views may be touched.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Only what value 1, posted from onResume, triggers a reload; other codes are ignored.
            switch (msg.what) {
                case 1:
                	tabChanged();
                    break;
                default:
                    break;
            }
        };
    };
    
}
