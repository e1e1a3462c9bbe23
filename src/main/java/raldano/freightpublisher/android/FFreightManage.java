/*
 * Shows the vehicles the logged-in user follows, loaded with one GET request, plus three condition
 * tabs that share one option grid. onCreateView stores the inflated layout in mLayout, then wires
 * the list and pull view, then the tabs, and only then requests data, because each step finds
 * views through mLayout. A successful response replaces mListData, and LVAdapter builds each row
 * from that JSON. Clicking a tab opens or closes the grid through ConditionSelectClickListener.
 * Picking a grid item records the choice in _tabNIndex, closes the tab, relabels it and passes the
 * combined conditions to filtering. conditionTabCurClickedIndex ties tab clicks and grid clicks
 * together.
 */
package raldano.freightpublisher.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Request;

import raldano.freightpublisher.Constants;
import raldano.freightpublisher.FreightPublisherApp;
import raldano.freightpublisher.js.JA;
import raldano.freightpublisher.js.JSON;
import raldano.freightpublisher.sundry.CharacterCheck;
import raldano.freightpublisher.widget.MToast;
import raldano.freightpublisher.widget.pullview.FooterViewCallback;
import raldano.freightpublisher.widget.pullview.HeaderViewCallback;
import raldano.freightpublisher.widget.pullview.PullView;

import org.json.JSONObject;

public class FFreightManage extends MFra implements Constants {

	public FFreightManage() {

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View layout = inflater
				.inflate(R.layout.fra_freightmanage, container, false);
		mLayout = layout;

		initContent();

		// This must run after mLayout is set. Each ConditionSelectClickListener constructor reads
		// _gv, which is assigned at the start of initConditionSelect.
		initConditionSelect();

		// This runs last, so _lv already exists when the success callback attaches the adapter to
		// it.
		request();

		return layout;
	}

	private void request() {
		String id = ((FreightPublisherApp) getActivity().getApplication())
				.getLoginId();
		// The login id is joined into the query without encoding. With id "42" and the defaults,
		// param is "?id=42&type=1&pageNumber=1&limit=20".
		String param = "?id=" + id + "&type=1" + "&pageNumber=" + _pageNumber
				+ "&limit=" + _limit;
		_jsonRequest(Request.Method.GET,
				"http://203.0.113.10:8080/ylgj/user/follow_list" + param,
				null, "FreightManage", true, new RequestCallback() {

					@Override
					public void onRequestSuccess(Object result) {
						JSON json = new JSON((JSONObject) result);
						// Only state "0" is handled here; any other state leaves the list and
						// adapter as they were.
						if (json.getString("state").equals("0")) {
							// The whole list is replaced rather than appended, so the rows show
							// only what this response returned.
							mListData = new JA(json.getString("follows"));
							// The adapter is created on the first successful response, so getCount
							// never sees a null mListData. Later responses reuse it and call
							// notifyDataSetChanged.
							if (mLVAdapter == null) {
								mLVAdapter = new LVAdapter();
								_lv.setAdapter(mLVAdapter);
							} else
								mLVAdapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onRequestFailed(int errorCode, String msg) {
						// Failures show the message from the callback with the alert icon; the
						// list keeps its old contents.
						MToast.makeMToast(
								getActivity().getApplicationContext(),
								R.drawable.img_alert, msg, 10000).show();
					}
				});
	}

	private void initContent() {
		_lv = (ListView) mLayout.findViewById(R.id._lv);
		_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				Intent i = new Intent(getActivity(), AVehicleInfoDetail.class);
				// The click position indexes mListData directly, which matches LVAdapter, whose
				// getItem and getItemId both return the position.
				i.putExtra("data", mListData.getObject(position).toString());
				// AVehicleInfoDetail reads the carrier by "cyzId"; "flag" "0": a followed car, no delete
				i.putExtra("cyzId", mListData.getObject(position).getString("cyzId"));
				i.putExtra("flag", "0");
				startActivity(i);

			}
		});
		_pv = (PullView) mLayout.findViewById(R.id._pv);
		// The footer and header callbacks each inflate their own layout. They return an empty
		// array of child views, so PullView gets no inner views to update.
		_pv.setFooterViewCallback(new FooterViewCallback() {

			@Override
			public View getFooterView(boolean autoCreateViewByCode) {
				return LayoutInflater.from(getActivity()).inflate(
						R.layout.other_footer_more, null);
			}

			@Override
			public View[] getViewsContaindInFooterView(View footer) {
				return new View[] {};
			}

			@Override
			public void onStateWaitRelease(View view,
					View[] views) {

			}

			@Override
			public void onStateRefreshing(View view,
					View[] views) {

			}

			@Override
			public void onStateIdle(View view, View[] views) {

			}

			@Override
			public void onRefresh() {

			}

			@Override
			public void onStopRefresh() {

			}
		});
		_pv.setHeaderViewCallback(new HeaderViewCallback() {

			@Override
			public View getHeaderView(boolean autoCreateViewByCode) {
				return LayoutInflater.from(getActivity()).inflate(
						R.layout.other_header_refresh, null);
			}

			@Override
			public View[] getViewsContaindInHeader(View header) {
				return new View[] {};
			}

			@Override
			public void onStateWaitRelease(View view,
					View[] views) {

			}

			@Override
			public void onStateRefreshing(View view,
					View[] views) {

			}

			@Override
			public void onStateIdle(View view, View[] views) {

			}

			@Override
			public void onRefresh() {

			}

			@Override
			public void onStopRefresh() {

			}
		});
	}

	View mLayout;
	LVAdapter mLVAdapter;
	ImageView _iv_more;
	JA mListData;
	ListView _lv;
	PullView _pv;
	private String _projectType;
	private String _layout;
	private String _budget;
	/**
	 * _pageNumber and _limit feed only the query string built in request.
	 */
	private int _pageNumber = 1;
	private int _limit = 20;

	private void initConditionSelect() {

		// One GridView serves all three tabs; the tab listener swaps its content before it is
		// shown.
		_gv = (GridView) mLayout.findViewById(R.id._gv);

		Resources res = getResources();
		i_down = res.getDrawable(R.drawable.i_anglebracket_down);
		i_up = res.getDrawable(R.drawable.i_anglebracket_up);
		txcl_chk = res.getColor(R.color.txcl_tab_chk);
		txcl_def = res.getColor(R.color.txcl_tab_def);
		anim_condition_gv_show = AnimationUtils.loadAnimation(getActivity(),
				R.anim.popup_in);
		anim_condition_gv_hide = AnimationUtils.loadAnimation(getActivity(),
				R.anim.popup_out);

		// The grid shows these arrays as they are. The item handler treats position 0 of each
		// array as "no condition" and restores the tab's default label.
		_sa_tab0 = getResources().getStringArray(R.array.vehicletypes);
		_sa_tab1 = getResources().getStringArray(R.array.capacitys);
		_sa_tab2 = getResources().getStringArray(R.array.grade);

		_tab0 = mLayout.findViewById(R.id.tab_0_li);
		_tab1 = mLayout.findViewById(R.id.tab_1_li);
		_tab2 = mLayout.findViewById(R.id.tab_2_li);

		_tab0.setOnClickListener(new ConditionSelectClickListener(0));
		_tab1.setOnClickListener(new ConditionSelectClickListener(1));
		_tab2.setOnClickListener(new ConditionSelectClickListener(2));

		final TextView _tv0 = (TextView) mLayout.findViewById(R.id.tab_0_tv);
		final TextView _tv1 = (TextView) mLayout.findViewById(R.id.tab_1_tv);
		final TextView _tv2 = (TextView) mLayout.findViewById(R.id.tab_2_tv);

		_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// The cast holds because GVAdapter.getItem returns content[position], a String.
				String str = (String) _gv.getAdapter().getItem(position);

				switch (conditionTabCurClickedIndex) {
				case 0:
					_tab0Index = position;
					// The open tab's listener has hasClicked set, so this simulated click closes
					// the grid and resets that tab's color and arrow before the label changes.
					_tab0.performClick();
					if (_tab0Index == 0) {
						_tv0.setText(getString(R.string.dest));
						_projectType = ""; /* 不写条件 */
					} else {
						_tv0.setText(str);
						// _projectType is the position minus one, so position 3 gives "2". _layout
						// and _budget below keep the position unchanged, so position 3 gives "3".
						_projectType = _tab0Index - 1 + "";
					}
					break;
				case 1:
					_tab1Index = position;
					_tab1.performClick();
					if (_tab1Index == 0) {
						_tv1.setText(getString(R.string.deliverytime));
						_layout = ""; /* 不写条件 */
					} else {
						_tv1.setText(str);
						_layout = (_tab1Index) + "";
					}
					break;
				case 2:
					_tab2Index = position;
					_tab2.performClick();
					if (_tab2Index == 0) {
						_tv2.setText(getString(R.string.evaluate));
						_budget = "";
					} else {
						_tv2.setText(str);
						_budget = (_tab2Index) + "";
					}
					break;
				default:
					break;
				}

				// The arrays are rebuilt from all three stored indices, so earlier choices on
				// other tabs carry over. Tabs 0 and 1 are shifted down by one and tab 2 is not:
				// indices (2, 0, 4) give which {true, false, true} and objects {"1", null, "4"}.
				boolean[] filteringWhich = { false, false, false };
				String[] filteringObject = new String[3];
				if (_tab0Index != 0) {
					filteringWhich[0] = true;
					filteringObject[0] = _tab0Index - 1 + "";
				}
				if (_tab1Index != 0) {
					filteringWhich[1] = true;
					filteringObject[1] = _tab1Index - 1 + "";
				}
				if (_tab2Index != 0) {
					filteringWhich[2] = true;
					filteringObject[2] = _tab2Index + "";
				}
				filtering(filteringWhich, filteringObject);
			}
		});
	}

	public synchronized void filtering(boolean[] filteringWhich, String[] filteringObject) {

	}

	/**
	 * A row's child views are cached in the row's tag so a recycled row skips findViewById.
	 */
	static class LVViewHolder {
		ImageView _iv_vehiclepic;
		TextView _tv_vehiclebrand;
		RatingBar _ra_comprehensiveevaluation;
		TextView _tv_vehicletype;
		TextView _tv_containertype;
		TextView _tv_vehiclelength;
		TextView _tv_vehiclewidth;
		TextView _tv_vehicleheight;
		TextView _tv_quality;
		TextView _tv_realweight;
		TextView _tv_realvolume;
		TextView _tv_fromcurpos;
		TextView _tv_curaddress;
		TextView _tv_level;
	}

	/**
	 * The row count comes from mListData at call time, so notifyDataSetChanged after a replacement
	 * shows the new list.
	 */
	private class LVAdapter extends BaseAdapter {
		/**
		 * This single holder is reassigned from the row's tag on every getView call.
		 */
		LVViewHolder holder;

		@Override
		public int getCount() {
			return mListData.length();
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
				holder = new LVViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.il_freightmanage, null);

				holder._iv_vehiclepic = (ImageView) convertView
						.findViewById(R.id._iv_vehiclepic);
				holder._tv_vehiclebrand = (TextView) convertView
						.findViewById(R.id._tv_vehiclebrand);
				holder._tv_vehicletype = (TextView) convertView
						.findViewById(R.id._tv_vehicletype);
				holder._tv_containertype = (TextView) convertView
						.findViewById(R.id._tv_containertype);
				holder._tv_vehiclelength = (TextView) convertView
						.findViewById(R.id._tv_vehiclelength);
				holder._tv_vehiclewidth = (TextView) convertView
						.findViewById(R.id._tv_vehiclewidth);
				holder._tv_vehicleheight = (TextView) convertView
						.findViewById(R.id._tv_vehicleheight);
				holder._tv_quality = (TextView) convertView
						.findViewById(R.id._tv_quality);
				holder._tv_realweight = (TextView) convertView
						.findViewById(R.id._tv_realweight);
				holder._ra_comprehensiveevaluation = (RatingBar) convertView
						.findViewById(R.id._ra_comprehensiveevaluation);
				holder._tv_realvolume = (TextView) convertView
						.findViewById(R.id._tv_realvolume);
				holder._tv_curaddress = (TextView) convertView
						.findViewById(R.id._tv_curaddress);
				convertView.setTag(holder);
			}
			holder = (LVViewHolder) convertView.getTag();
			JSON json = mListData.getObject(position);

			/* 设置图片 */
			holder._iv_vehiclepic.setImageBitmap(null);

			/* 设置等级 */
			String strScore = json.getString("commentScore");
			// A missing score becomes a zero rating. parseFloat throws NumberFormatException on a
			// non-numeric string.
			if (CharacterCheck.isNull(strScore))
				strScore = "0";
			holder._ra_comprehensiveevaluation.setRating(Float
					.parseFloat(strScore));

			/* 设置车型 */
			String cartype = json.getString("carType");
			if (CharacterCheck.isNull(cartype))
				cartype = "0";
			// carType is used as an index into the same vehicletypes array that tab 0 lists. A
			// value outside the array throws ArrayIndexOutOfBoundsException.
			holder._tv_vehicletype.setText(getResources()
					.getStringArray(R.array.vehicletypes)[Integer
					.parseInt(cartype)]);

			/* 设置尺寸 */
			String length = json.getString("vlength");
			String width = json.getString("vwidth");
			String height = json.getString("vheight");
			// Missing dimensions default to "0" for both the labels and the volume calculation
			// below, which would otherwise fail to parse them.
			if (CharacterCheck.isNull(length))
				length = "0";
			if (CharacterCheck.isNull(width))
				width = "0";
			if (CharacterCheck.isNull(height))
				height = "0";
			holder._tv_vehiclelength.setText(length);
			holder._tv_vehiclewidth.setText(width);
			holder._tv_vehicleheight.setText(height);

			/* 设置载重 */
			holder._tv_realweight.setText(json.getString("carLoad"));

			/* 载量 */
			double volume = Double.parseDouble(length)
					* Double.parseDouble(width) * Double.parseDouble(height);
			holder._tv_realvolume.setText(volume + "");

			/* 地址 */
			holder._tv_curaddress.setText(json.getString("address"));

			/* 加载图片 */
			String carFrontImgUrl = json.getString("carFrontImg");
			// The row's ImageView is passed to _imgRequest under the tag "carFrontImg".
			_imgRequest(carFrontImgUrl, "carFrontImg", false,
					holder._iv_vehiclepic, new RequestCallback() {

						@Override
						public void onRequestSuccess(Object result) {

						}

						@Override
						public void onRequestFailed(int errorCode,
								String msg) {

						}
					});

			return convertView;
		}
	}

	GridView _gv;
	Drawable i_down;
	Drawable i_up;
	int txcl_chk;
	int txcl_def;
	Animation anim_condition_gv_show;
	Animation anim_condition_gv_hide;
	private String[] _sa_tab0;
	private String[] _sa_tab1;
	private String[] _sa_tab2;

	View _tab0;
	View _tab1;
	View _tab2;

	int _tab0Index = 0;
	int _tab1Index = 0;
	int _tab2Index = 0;

	/**
	 * This holds the index of the tab whose grid is open, or -1 when none is. Both the tab
	 * listeners and the grid item handler read and write it.
	 */
	int conditionTabCurClickedIndex = -1; /* -1为无 */

	static class GVViewHolder {
		TextView _tv;
	}

	/**
	 * One instance backs the GridView for all tabs. It starts with no items until a tab sets its
	 * content.
	 */
	public class GVAdapter extends BaseAdapter {
		GVViewHolder holder;
		String[] content = new String[] {};

		public void setContent(String[] cont) {
			this.content = cont;
		}

		@Override
		public int getCount() {
			return content.length;
		}

		@Override
		public Object getItem(int position) {
			return content[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new GVViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.ig_layout_conditions, null);

				holder._tv = (TextView) convertView.findViewById(R.id._tv);
				convertView.setTag(holder);
			}
			holder = (GVViewHolder) convertView.getTag();
			holder._tv.setText(content[position]);
			return convertView;
		}

	}

	/**
	 * There is one listener per tab. hasClicked tracks whether this tab is open; the fragment
	 * field tracks which tab is open.
	 */
	private class ConditionSelectClickListener implements View.OnClickListener {

		TextView tv;
		ImageView iv;
		View tab;

		String[] content = new String[] {};
		boolean hasClicked = false;
		int index;

		public ConditionSelectClickListener(int index) {
			this.index = index;
			// Only the first listener constructed creates the adapter; the other two share it.
			if (_gv.getAdapter() == null)
				_gv.setAdapter(new GVAdapter());
		}

		private void restoreOther() {
			// Another open tab is closed by simulating a click on it. Its listener sets the index
			// to -1 and hides the grid before this tab reopens it.
			if (conditionTabCurClickedIndex != index
					&& conditionTabCurClickedIndex != -1)
				switch (conditionTabCurClickedIndex) {
				case 0:
					_tab0.performClick();
					break;
				case 1:
					_tab1.performClick();
					break;
				case 2:
					_tab2.performClick();
					break;
				default:
					break;
				}
		}

		@Override
		public void onClick(View v) {

			// The tab's label, arrow, view and option array are looked up through the fragment's
			// root view on the first click and kept afterwards.
			if (tv == null || iv == null || tab == null)
				switch (index) {
				case 0:
					tv = (TextView) getView().findViewById(R.id.tab_0_tv);
					iv = (ImageView) getView().findViewById(R.id.tab_0_iv);
					tab = _tab0;
					content = _sa_tab0;
					break;
				case 1:
					tv = (TextView) getView().findViewById(R.id.tab_1_tv);
					iv = (ImageView) getView().findViewById(R.id.tab_1_iv);
					tab = _tab1;
					content = _sa_tab1;
					break;
				case 2:
					tv = (TextView) getView().findViewById(R.id.tab_2_tv);
					iv = (ImageView) getView().findViewById(R.id.tab_2_iv);
					tab = _tab2;
					content = _sa_tab2;
					break;
				default:
					break;
				}

			// A second click on an open tab closes it, hides the grid and clears the open-tab
			// index.
			if (hasClicked) {
				conditionTabCurClickedIndex = -1;
				hasClicked = false;
				tv.setTextColor(txcl_def);
				iv.setImageDrawable(i_down);

				_gv.startAnimation(anim_condition_gv_hide);
				_gv.setVisibility(View.GONE);
			} else {
				/* 还原上次点击 */
				restoreOther();

				conditionTabCurClickedIndex = index;
				hasClicked = true;
				tv.setTextColor(txcl_chk);
				iv.setImageDrawable(i_up);

				((GVAdapter) _gv.getAdapter()).setContent(content);
				((GVAdapter) _gv.getAdapter()).notifyDataSetChanged();

				_gv.startAnimation(anim_condition_gv_show);
				_gv.setVisibility(View.VISIBLE);
			}
		}

	}

}
