/*
 * Screen for editing an existing freight requirement: it fetches the requirement by the id in the
 * "reqId" intent extra, fills the form, lets the user change fields through popups, sub-activities
 * and image pickers, validates, and posts the changes. Listeners, onActivityResult and loadData
 * all write a shared set of String fields. checkPage0 refreshes them from the views and submit
 * sends them. onCreate must bind the views in initPage0 before getData starts, because the detail
 * callback writes straight into those views. Results from the network and from the uploads reach
 * the UI only as handler messages: 1 opens the success dialog and 2 the failure dialog.
 */
package raldano.freightpublisher.android;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;

import raldano.freightpublisher.Constants;
import raldano.freightpublisher.FreightPublisherApp;
import raldano.freightpublisher.android.sortlistview.CitySelectActivity;
import raldano.freightpublisher.img.PicUpload;
import raldano.freightpublisher.js.JSON;
import raldano.freightpublisher.js.LoadJSON;
import raldano.freightpublisher.sundry.CharacterCheck;
import raldano.freightpublisher.widget.MPopup;
import raldano.freightpublisher.widget.picselect.PicSelect;

import org.json.JSONObject;

/**
 * One onClick serves every registered view and branches on the view id. Each popup, picker and
 * sub-activity is therefore started from that single switch.
 */
public class AModifyRequire extends MAct implements View.OnClickListener, Constants {
	/**
	 * The three page containers and _curPage only drive the back button: in the shown code only
	 * the back handler changes _curPage, and page 0 finishes the screen.
	 */
	View _sv_page0;
	View _sv_page1;
	View _sv_page2;
	Button publishmyteam_btn;
	Button publishplatform_btn;
	Button _bt_page0, _bt_page1, _bt_page2;
	/**
	 * Used only as the query id of the detail fetch. submit sends the "id" from the loaded detail,
	 * and the uploads use the id that the modify response returns.
	 */
	String requirementId;
	int _curPage = 0;
	EditText _et_arrivetimelimit;
	/**
	 * checkPage0 refreshes these and submit sends them. _pricetype is "0" while rb_price is
	 * checked and "1" otherwise.
	 */
	String _sourcename, _sourceweight, _sourcevolume, _sourcedescribe, _price,
			_paytype, _pricetype;
	RadioGroup radioPriceGroup;
	RadioGroup radioRangeGroup;
	ImageView _ivsourcepic, _ivsourcepic2, _iv_sourcedescribe0,
			_iv_sourcedescribe1, _iv_sourcedescribe2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initPage0, because initPage0 binds every view by id from
		// it.
		setContentView(R.layout.act_publishrequire);
		requirementId = getIntent().getStringExtra("reqId");
		_initActionBar();
		// Views and listeners are set up before getData, so loadData can fill them and the
		// checkbox and radio listeners can resync the fields it sets.
		initPage0();

		getData();
		// The content root is the anchor for the popups shown by showPickerPopup and
		// showVehicleRequireSelect.
		mParent = ((ViewGroup) findViewById(android.R.id.content))
				.getChildAt(0);
	}

	SweetAlertDialog _loadDialog;

	/**
	 * Shows a cancelable progress dialog and GETs the requirement detail. A state of "0" fills the
	 * form through loadData. Any other state, or a failed request, posts message 2, whose dialog
	 * sets result 131 and finishes the screen.
	 */
	private void getData() {
		_loadDialog = new SweetAlertDialog(this,
				SweetAlertDialog.PROGRESS_TYPE);
		_loadDialog.setTitleText("正在获取信息...");
		_loadDialog.setCancelable(true);
		_loadDialog.show();
		String params = "?id=" + requirementId;
		_jsonRequest(Request.Method.GET, "http://203.0.113.1:8080/ylgj/order/requirement/detail" + params, null, "reqDetail", true,
				new RequestCallback() {
					@Override
					public void onRequestSuccess(Object result) {
						// mRequireData is set before the state check. submit later takes the
						// requirement "id" from it, so a submit works only after this callback
						// ran.
						mRequireData = new JSON((JSONObject) result);

						String state = mRequireData.getString("state");
						if (state.equals("0")) {
							loadData();
							_loadDialog.cancel();
						} else {
							_loadDialog.cancel();
							// Message 2 is safe here before any submit, because the handler
							// cancels _pDialog only when it is non-null.
							Message m = handler.obtainMessage();
							m.what = 2;

							handler.sendMessage(m);
						}
					}

					@Override
					public void onRequestFailed(int errorCode, String msg) {
						_loadDialog.cancel();
						Message m = handler.obtainMessage();
						m.what = 2;

						handler.sendMessage(m);
					}
				});
	}

	/**
	 * Starts an image request into each view whose URL is not empty. Both callbacks are empty, so
	 * a failed load just leaves the view as it was.
	 */
	private void initImageView(ImageView imageView, ImageView imageViewBack,
			String frontImgUrl, String backImgUrl) {
		if (!CharacterCheck.isNull(frontImgUrl)) {
			_imgRequest(frontImgUrl, "cyzCarImg", false, imageView,
					new RequestCallback() {
						@Override
						public void onRequestSuccess(Object result) {
						}

						@Override
						public void onRequestFailed(int errorCode, String msg) {
						}
					});
		}
		if (!CharacterCheck.isNull(backImgUrl)) {
			_imgRequest(backImgUrl, "cyzCarImg", false, imageViewBack,
					new RequestCallback() {
						@Override
						public void onRequestSuccess(Object result) {
						}

						@Override
						public void onRequestFailed(int errorCode, String msg) {
						}
					});
		}
	}

	String isNeedInvoice;
	CheckBox checkboxInvoice;
	String isNeedUnload;
	CheckBox checkboxUnload;

	// 加载数据
	private void loadData() {
		// Copies each detail field into its view, and where validation or submit reads a field
		// rather than a view, into that field as well.
		if (mRequireData != null) {
			_et_sourcename.setText(mRequireData.getString("goodsName"));
			_et_sourceweight.setText(mRequireData.getString("weight"));

			// The raw value is stored first. For any value other than "0" the box is checked, and
			// if that changes its state the listener rewrites isNeedInvoice to "1". For example,
			// "2" ends up as "1", while "0" stays "0".
			isNeedInvoice = mRequireData.getString("invoice");
			if ("0".equals(mRequireData.getString("invoice"))) {
				checkboxInvoice.setChecked(false);
			} else {
				checkboxInvoice.setChecked(true);
			}

			_tv_depature.setText(mRequireData.getString("startAddress"));
			_tv_dest.setText(mRequireData.getString("arriveAddress"));
			_tv_loadaddress.setText(mRequireData.getString("startAddressDetail"));
			_tv_unloadaddress.setText(mRequireData
					.getString("arriveAddressDetail"));

			// The server coordinates are kept so that an address the user does not touch is resent
			// unchanged. A new address choice in onActivityResult replaces them.
			_loadaddresslatitude = mRequireData.getString("startLatitude");
			_unloadaddresslatitude = mRequireData.getString("arriveLatitude");

			// checkPage0 validates _delivertime, not the date label, so the loaded value alone
			// passes that check.
			_delivertime = mRequireData.getString("deliverTime");

			_tv_deliverydate.setText(mRequireData.getString("deliverTime"));
			_et_arrivetimelimit.setText(mRequireData.getString("arriveLimit"));

			_et_consignername.setText(mRequireData.getString("deliverUsername"));
			_et_consignerphone.setText(mRequireData.getString("deliverPhone"));
			_et_consigneename.setText(mRequireData.getString("arriveUsername"));
			_et_consigneephone.setText(mRequireData.getString("arrivePhone"));
			String carType = mRequireData.getString("carType");
			_vehicletype = carType;
			// carType must be a numeric index within the vehicletypes array; that is the same
			// encoding that showVehicleRequireSelect stores. For example, "2" shows the third
			// entry.
			_tv_vehicletype.setText(getResources().getStringArray(
					R.array.vehicletypes)[Integer.parseInt(carType)]);
			// The server can return the literal text "null" for carLoad; it is shown and kept as
			// an empty string.
			_capacity = "null".equals(mRequireData.getString("carLoad")) ? ""
					: mRequireData.getString("carLoad");
			_tv_capacity.setText(_capacity);
			_length = mRequireData.getString("carLength");
			_tv_carlength.setText(mRequireData.getString("carLength"));

			_pricetype = mRequireData.getString("priceType");
			if ("0".equals(mRequireData.getString("priceType"))) {
				radioPriceGroup = (RadioGroup) findViewById(R.id.radioPriceGroup);
				RadioButton mRadiobuttion = (RadioButton) findViewById(R.id.rb_price);
				// Checking rb_price also fires the group listener, which sets _pricetype to "0"
				// and shows the price row. The explicit calls here repeat that.
				mRadiobuttion.setChecked(true);
				_li_price.setVisibility(View.VISIBLE);
				_et_price.setText(mRequireData.getString("price"));
			} else {
				_li_price.setVisibility(View.GONE);
				// Checking rb_discuss fires the listener, which sets _pricetype back to "1" and
				// hides the price row.
				RadioButton mRadiobuttion = (RadioButton) findViewById(R.id.rb_discuss);
				mRadiobuttion.setChecked(true);
			}
			String goodsImgUrl = mRequireData.getString("goodsImg");
			String goodsImgUrl2 = mRequireData.getString("goodsImg2");
			// The image views are looked up again before the two goods images are requested into
			// them.
			_ivsourcepic = (ImageView) findViewById(R.id._ivsourcepic);
			_ivsourcepic2 = (ImageView) findViewById(R.id._ivsourcepic2);
			initImageView(_ivsourcepic, _ivsourcepic2, goodsImgUrl,
					goodsImgUrl2);
		}
	}

	/**
	 * The back area goes to onClick's page-aware back handling; the right-hand text goes to the
	 * branch that simply finishes.
	 */
	private void _initActionBar() {
		TextView _tv_center = (TextView) findViewById(R.id._tv_center);
		_tv_center.setVisibility(View.VISIBLE);
		_tv_center.setText(R.string.modifyrequirement);
		LinearLayout liLeft = (LinearLayout) findViewById(R.id._li_left);
		ImageView ivLeft = (ImageView) findViewById(R.id._iv_left);
		ivLeft.setImageResource(R.drawable.img_back);
		liLeft.setVisibility(View.VISIBLE);
		liLeft.setOnClickListener(this);

		TextView tvRight = (TextView) findViewById(R.id._tv_right);
		tvRight.setVisibility(View.VISIBLE);
		tvRight.setText(R.string.cancel);
		tvRight.setOnClickListener(this);
	}

	TextView _tv_depature, _tv_dest;
	TextView _tv_carlength, _tv_capacity;
	View _li_depature, _li_dest, _li_carlength, _li_capacity;
	EditText _et_consignername, _et_consignerphone;
	EditText _et_consigneename, _et_consigneephone;
	View _li_deliverydate;
	EditText _et_sourceweight, _et_sourcevolume, _et_sourcename,
			_et_sourcedescribe;
	View _li_vehicletype;
	String _vehicletype;
	String _capacity, _volume, _length, _delivertime;
	TextView _tv_deliverydate, _tv_deliverytime;
	TextView _tv_loadaddress, _tv_unloadaddress, _tv_vehicletype;
	String _consignername, _consigneename;
	String _loadaddress, _unloadaddress;
	String _consigneephone;
	String _depature, _dest, _fbfw;
	String _carload;
	EditText _et_price;
	String _consinagerphone;
	String _arrivetimelimit;
	String _loadaddresslatitude, _unloadaddresslatitude;
	Switch _sw_price, _sw_fbfw;
	View _li_price, _li_loadaddress, _li_unloadaddress, _li_volume;
	JSON mRequireData;

	/**
	 * Binds every form view, routes its clicks to onClick, and sets the defaults _pricetype "1"
	 * and isNeedInvoice "0", which loadData later overwrites with server values.
	 */
	private void initPage0() {
		_et_sourcename = (EditText) findViewById(R.id._et_sourcename);
		_et_sourceweight = (EditText) findViewById(R.id._et_sourceweight);
		checkboxInvoice = (CheckBox) findViewById(R.id.checkboxInvoice);

		_tv_depature = (TextView) findViewById(R.id._tv_depature);
		_tv_dest = (TextView) findViewById(R.id._tv_dest);
		_tv_loadaddress = (TextView) findViewById(R.id._tv_loadaddress);
		_tv_unloadaddress = (TextView) findViewById(R.id._tv_unloadaddress);
		_tv_deliverydate = (TextView) findViewById(R.id._tv_deliverydate);
		_et_arrivetimelimit = (EditText) findViewById(R.id._et_arrivetimelimit);
		_li_price = findViewById(R.id._li_price);
		_et_price = (EditText) findViewById(R.id._et_price);
		_et_consignername = (EditText) findViewById(R.id._et_consignername);
		_et_consignerphone = (EditText) findViewById(R.id._et_consignerphone);
		_et_consigneename = (EditText) findViewById(R.id._et_consigneename);
		_et_consigneephone = (EditText) findViewById(R.id._et_consigneephone);
		_li_deliverydate = findViewById(R.id._li_deliverydate);

		_tv_vehicletype = (TextView) findViewById(R.id._tv_vehicletype);
		_tv_capacity = (TextView) findViewById(R.id._tv_capacity);
		_tv_carlength = (TextView) findViewById(R.id._tv_carlength);
		_li_vehicletype = findViewById(R.id._li_vehicletype);
		radioPriceGroup = (RadioGroup) findViewById(R.id.radioPriceGroup);

		publishplatform_btn = (Button) findViewById(R.id._bt_publishplatform);
		publishmyteam_btn = (Button) findViewById(R.id._bt_publishmyteam);
		publishmyteam_btn.setOnClickListener(this);

		publishplatform_btn.setOnClickListener(this);
		radioPriceGroup = (RadioGroup) findViewById(R.id.radioPriceGroup);
		_ivsourcepic = (ImageView) findViewById(R.id._ivsourcepic);
		_ivsourcepic2 = (ImageView) findViewById(R.id._ivsourcepic2);
		_li_depature = findViewById(R.id._li_depature);
		_li_dest = findViewById(R.id._li_dest);

		_li_carlength = findViewById(R.id._li_carlength);
		_li_capacity = findViewById(R.id._li_capacity);
		// This default matches the listener's non-rb_price branch, so the state is consistent
		// before any radio button is checked.
		_pricetype = "1";
		// loadData relies on this listener: checking a radio button programmatically fires it, and
		// that keeps _pricetype and the price row visibility in step.
		radioPriceGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == R.id.rb_price) {

							_li_price.setVisibility(View.VISIBLE);
							_pricetype = "0";
						} else {
							_li_price.setVisibility(View.GONE);
							_pricetype = "1";
						}
					}

				});
		_li_price = findViewById(R.id._li_price);
		_tv_depature.setOnClickListener(this);
		_tv_loadaddress.setOnClickListener(this);
		_tv_unloadaddress.setOnClickListener(this);
		_tv_dest.setOnClickListener(this);
		_tv_vehicletype.setOnClickListener(this);
		_tv_deliverydate.setOnClickListener(this);

		_li_deliverydate.setOnClickListener(this);
		_li_vehicletype.setOnClickListener(this);
		_ivsourcepic.setOnClickListener(this);
		_ivsourcepic2.setOnClickListener(this);
		_li_depature.setOnClickListener(this);
		_li_dest.setOnClickListener(this);

		_li_carlength.setOnClickListener(this);
		_tv_carlength.setOnClickListener(this);
		_li_capacity.setOnClickListener(this);
		_tv_capacity.setOnClickListener(this);
		isNeedInvoice = "0";
		// Only the listener converts the check state to "1" or "0", so the value submit sends
		// follows the box after any change.
		checkboxInvoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					isNeedInvoice = "1";
				} else {
					isNeedInvoice = "0";
				}
			}
		});
	}

	PickerPopupViewHolder mPickerPopupViewHolder;

	/**
	 * Builds the holder once on the first call. It then shows the date picker anchored on the
	 * content root, and the picked date updates both dateTv and _delivertime.
	 */
	private void showPickerPopup(View parent, final TextView dateTv,
			TextView timeTv) {
		if (mPickerPopupViewHolder == null) {
			mPickerPopupViewHolder = new PickerPopupViewHolder();
			mPickerPopupViewHolder.width = WindowManager.LayoutParams.MATCH_PARENT;
			mPickerPopupViewHolder.height = WindowManager.LayoutParams.WRAP_CONTENT;
			mPickerPopupViewHolder.x = -128;
		}
		int coordinate[] = new int[2];
		parent.getLocationOnScreen(coordinate);
		float y = coordinate[1] + parent.getMeasuredHeight()
				+ getResources().getDimensionPixelSize(R.dimen.m_4);
		MPopup.showDatePickerPopup(this, mParent, new MPopup.DatePickerCallback() {

			@Override
			public void onDatePicked(int year, int month, int day) {
				// The callback's month is shifted up by one. The label keeps unpadded numbers
				// while _delivertime pads month and day to two digits; for example, month 3 and
				// day 7 become "-03-07"; the padded one is sent.
				month += 1;

				String text = year + "-" + month + "-" + day;
				dateTv.setText(text);
				String monthS = (month < 10 ? "0" : "") + month;
				String dayS = (day < 10 ? "0" : "") + day;
				_delivertime = year + "-" + monthS + "-" + dayS;
			}
		});
	}

	View mParent;
	AdapterPopupViewHolder mAddressSelectHolder;

	/**
	 * Shows a three-column grid popup of the given choices, placed below the tapped view. Its y is
	 * the view's top in the window plus its height plus the m_4 dimension: a view at 300 with
	 * height 96 and m_4 of 8 gives 404. The picked text goes into textView, and textView's id
	 * decides which field receives the choice.
	 */
	private void showVehicleRequireSelect(View parent, final TextView textView,
			String title, final String[] content) {
		BaseAdapter adapter = new BaseAdapter() {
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
			public View getView(int position, View convertView,
					final ViewGroup listView) {
				// A recycled row view is reused; only a new row is inflated.
				if (convertView == null) {
					convertView = LayoutInflater.from(getApplicationContext())
							.inflate(R.layout.ig_popup_adapterview, null);
				}
				TextView textView = (TextView) convertView
						.findViewById(R.id._tv);
				textView.setText(content[position]);
				return convertView;
			}
		};
		View layout = LayoutInflater.from(this).inflate(
				R.layout.popup_adapterview, null);
		((TextView) layout.findViewById(R.id._tv)).setText(title);
		final GridView _gv = (GridView) layout.findViewById(R.id._gv);
		_gv.setVisibility(View.VISIBLE);
		_gv.setNumColumns(3);
		_gv.setAdapter(adapter);

		int coordinate[] = new int[2];
		parent.getLocationInWindow(coordinate);
		float y = coordinate[1] + parent.getMeasuredHeight()
				+ getResources().getDimensionPixelSize(R.dimen.m_4);
		MPopup.showAdapterViewPopup(this, mParent, layout,
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT, 0, y,
				new MPopup.AdapterViewCallback() {
					@Override
					public AdapterView getAdapterView() {
						return _gv;
					}

					@Override
					public void onItemClicked(View view, int position) {
						String str = content[position];
						textView.setText(str);
						int id = textView.getId();
						if (id == R.id._tv_vehicletype) {
							// Vehicle type is stored as the index, not the text, so the third
							// entry becomes "2". This matches how loadData parses carType.
							_vehicletype = position + "";
						} else if (id == R.id._tv_capacity) {
							_capacity = str;
						} else if (id == R.id._tv_carlength) {
							_length = str;
						}

					}
				});
	}

	/**
	 * Reads the current view text into the fields, then checks them in a fixed order. The first
	 * missing or bad field shows a toast and returns false. The price is read only when _pricetype
	 * is "0"; otherwise _price keeps its previous value, which is null if it was never read.
	 */
	private boolean checkPage0() {
		_depature = _tv_depature.getText().toString();
		_dest = _tv_dest.getText().toString();
		_loadaddress = _tv_loadaddress.getText().toString();
		_unloadaddress = _tv_unloadaddress.getText().toString();

		_length = _tv_carlength.getText().toString();
		_carload = _tv_capacity.getText().toString();

		_sourceweight = _et_sourceweight.getText().toString();
		_arrivetimelimit = _et_arrivetimelimit.getText().toString();
		_consignername = _et_consignername.getText().toString();
		_consinagerphone = _et_consignerphone.getText().toString();
		_consigneename = _et_consigneename.getText().toString();
		_consigneephone = _et_consigneephone.getText().toString();

		_sourcename = _et_sourcename.getText().toString();
		_length = _tv_carlength.getText().toString();
		_depature = _tv_depature.getText().toString();
		_dest = _tv_dest.getText().toString();
		
		_loadaddress = _tv_loadaddress.getText().toString();
		_unloadaddress = _tv_unloadaddress.getText().toString();
		_arrivetimelimit = _et_arrivetimelimit.getText().toString();
		_consignername = _et_consignername.getText().toString();
		_consigneename = _et_consigneename.getText().toString();

		_sourceweight = _et_sourceweight.getText().toString();
		_sourcename = _et_sourcename.getText().toString();
		if (CharacterCheck.isNull(_sourcename)) {
			Toast.makeText(this, "请填写货物的名称", Toast.LENGTH_SHORT).show();
		} else if (CharacterCheck.isNull(_sourceweight)) {
			Toast.makeText(this, "请填写货物的重量", Toast.LENGTH_SHORT).show();
		} else {
			// A fixed price ("0") needs a price, and this check returns right away so that no
			// further toast follows.
			if (_pricetype.equals("0")) {
				_price = _et_price.getText().toString();
				if (CharacterCheck.isNull(_price)) {
					Toast.makeText(this, "一口价需要准确价格", Toast.LENGTH_SHORT).show();
					return false;
				}
			}
			if (CharacterCheck.isNull(_depature)) {
				Toast.makeText(this, "请填写出发地", Toast.LENGTH_SHORT).show();
			} else if (CharacterCheck.isNull(_dest)) {
				Toast.makeText(this, "请填写到达地", Toast.LENGTH_SHORT).show();
			} else if (CharacterCheck.isNull(_loadaddress)) {
				Toast.makeText(this, "请填写发货地详细地址", Toast.LENGTH_SHORT).show();
			} else if (CharacterCheck.isNull(_unloadaddress)) {
				Toast.makeText(this, "请填写收货地详细地址", Toast.LENGTH_SHORT).show();
			} else if (CharacterCheck.isNull(_vehicletype)) {
				Toast.makeText(this, "请选择车型", Toast.LENGTH_SHORT).show();
			} else if (CharacterCheck.isNull(_length)) {
				Toast.makeText(this, "请选择车长", Toast.LENGTH_SHORT).show();
			} else if (CharacterCheck.isNull(_consignername)) {
				Toast.makeText(this, "请填写发货人", Toast.LENGTH_SHORT).show();
			} else if (CharacterCheck.isNull(_consinagerphone)
					|| _consinagerphone.length() != 11) {
				Toast.makeText(this, "请填写发货人11位手机号", Toast.LENGTH_SHORT).show();
			} else if (CharacterCheck.isNull(_consigneename)) {
				Toast.makeText(this, "请填写收货人", Toast.LENGTH_SHORT).show();
			} else if (CharacterCheck.isNull(_consigneephone)
					|| _consigneephone.length() != 11) {
				Toast.makeText(this, "请填写收货人11位手机号", Toast.LENGTH_SHORT).show();
			} else if (CharacterCheck.isNull(_delivertime)) {
				// Only when every check passes does submit go ahead.
				Toast.makeText(this, "请填写发货时间", Toast.LENGTH_SHORT).show();
			} else {
				return true;
			}
		}
		return false;
	}

	// number of image uploads still running; the last one to finish reports the result
	int imgcnt = 0;
	/**
	 * Set to true by any callback that is not code 4 with state "0". The callback that brings the
	 * count to zero reads it to choose message 2 over 1.
	 */
	boolean picfailed = false;
	/**
	 * Upload callbacks can overlap, so the decrement and the zero check happen under one lock;
	 * that way only the callback that reaches zero sends the result.
	 */
	Object uploadLock = new Object();

	/**
	 * Uploads the picture chosen in the first image view with flag "1", tied to the requirement id
	 * from the modify response.
	 */
	private void sourcepicUpload(String requirementId) {
		String path = PicSelect.getPath(_ivsourcepic);
		ContentValues cv = new ContentValues();
		cv.put("requirementId", requirementId);
		cv.put("flag", "1");
		PicUpload.execute("http://203.0.113.1:8080/ylgj/user/fbz/add_requirement_pic", cv, path,
				new PicUpload.OnProcessListener() {
					@Override
					public void msg(int code, String msg) {
						synchronized (uploadLock) {
							// Every callback counts down, whatever its code, so the result
							// message goes out once both callbacks have reported: failure if
							// either upload failed, else success.
							if (code != 4 || !new JSON(msg).getString("state").equals("0"))
								picfailed = true;
							imgcnt--;
							if (imgcnt == 0) {
								Message m = handler.obtainMessage();
								m.what = picfailed ? 2 : 1;

								handler.sendMessage(m);
							}
						}

						switch (code) {
						case 4:
							JSON json = new JSON(msg);
							if (json.getString("state").equals("0")) {
							}

							break;
						default:
							break;
						}
					}
				});
	}

	/**
	 * Same as sourcepicUpload but for the second image view, with flag "2". It shares imgcnt and
	 * picfailed, so the two uploads produce one combined result.
	 */
	private void sourcepicUpload2(String requirementId) {
		String path = PicSelect.getPath(_ivsourcepic2);
		ContentValues cv = new ContentValues();
		cv.put("requirementId", requirementId);
		cv.put("flag", "2");
		PicUpload.execute("http://203.0.113.1:8080/ylgj/user/fbz/add_requirement_pic", cv, path,
				new PicUpload.OnProcessListener() {
					@Override
					public void msg(int code, String msg) {
						synchronized (uploadLock) {
							if (code != 4 || !new JSON(msg).getString("state").equals("0"))
								picfailed = true;
							imgcnt--;
							if (imgcnt == 0) {
								Message m = handler.obtainMessage();
								m.what = picfailed ? 2 : 1;

								handler.sendMessage(m);
							}
						}
						switch (code) {
						case 4:
							JSON json = new JSON(msg);
							if (json.getString("state").equals("0")) {
							}

							break;
						default:
							break;
						}
					}
				});
	}

	/**
	 * submit sets these from the chosen image paths before the request. Its success callback reads
	 * them to decide which uploads to start.
	 */
	boolean pic1 = false;
	boolean pic2 = false;
	boolean isuploadpic = false;

	/**
	 * Counts the chosen pictures into imgcnt before any upload starts, so no callback can reach
	 * zero too early. With two pictures the count is 2: the first callback brings it to 1 and the
	 * second, at 0, sends the result. It then builds the request body, shows _pDialog and posts
	 * the modification.
	 */
	private void submit(String fbzId) {
		LoadJSON lj = new LoadJSON();
		String path = PicSelect.getPath(_ivsourcepic);
		if (!CharacterCheck.isNull(path)) {
			imgcnt++;
			pic1 = true;
		}
		path = PicSelect.getPath(_ivsourcepic2);
		if (!CharacterCheck.isNull(path)) {
			pic2 = true;
			imgcnt++;
		}
		// The requirement id comes from the loaded detail, so getData must have succeeded first.
		lj.put("id", mRequireData.getString("id"));
		lj.put("fbzId", fbzId);
		lj.put("startAddress", _depature);
		lj.put("arriveAddress", _dest);
		lj.put("startAddressDetail", _loadaddress);
		lj.put("startLatitude", _loadaddresslatitude);
		lj.put("arriveAddressDetail", _unloadaddress);
		lj.put("arriveLatitude", _unloadaddresslatitude);
		lj.put("deliverTime", _delivertime);
		lj.put("arriveLimit", _arrivetimelimit);
		lj.put("deliverUsername", _consignername);
		lj.put("deliverPhone", _consinagerphone);
		lj.put("arriveUsername", _consigneename);
		lj.put("arrivePhone", _consigneephone);
		lj.put("carType", _vehicletype);
		lj.put("carLoad", _capacity);
		lj.put("carVolume", _volume);
		lj.put("priceType", _pricetype);
		lj.put("payType", _paytype);
		lj.put("price", _price);
		lj.put("goodsName", _sourcename);
		lj.put("goodsRemark", _sourcedescribe);
		lj.put("weight", _sourceweight);
		lj.put("volume", _sourcevolume);
		lj.put("carLength", _length);
		lj.put("carLoad", _carload);
		lj.put("publishScope", _fbfw);
		lj.put("isNeedInvoice", isNeedInvoice);
		lj.put("isNeedUnload", isNeedUnload);

		_pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
		_pDialog.setTitleText("正在发布...");
		_pDialog.show();

		if (pic1 || pic2) {
			isuploadpic = true;
		}
		_jsonRequest(Request.Method.POST, "http://203.0.113.1:8080/ylgj/user/fbz/modifyReq", lj.getJSON(), "modifyReq" + "",
				true, new RequestCallback() {
					@Override
					public void onRequestSuccess(Object result) {
						// Uploads go to the id that the server returns, not the one in the intent
						// extra.
						String reqId = new JSON((JSONObject) result).getString("requirementId");
						if (isuploadpic) {
							if (pic1) {
								sourcepicUpload(reqId);
							}
							if (pic2) {
								sourcepicUpload2(reqId);
							}
						} else {
							// With no pictures the modification alone decides the outcome, so
							// success is reported right away.
							Message m = handler.obtainMessage();
							m.what = 1;

							handler.sendMessage(m);
						}
						// Sets result 129 as soon as the modification succeeds. The handler later
						// sets 129 or 131 again, according to the final outcome, when the dialog
						// is confirmed.
						setResult(129);
					}

					@Override
					public void onRequestFailed(int errorCode, String msg) {
						Message m = handler.obtainMessage();
						m.what = 2;

						handler.sendMessage(m);
					}
				});

	}

	SweetAlertDialog pDialog = null;
	SweetAlertDialog _pDialog = null;
	/**
	 * Created as an activity field, so it runs on the thread that built the activity. Network and
	 * upload callbacks post messages here, and it shows the dialogs.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1: {
				// Message 1 is posted only after a successful submit, so _pDialog has been shown
				// by then.
				_pDialog.cancel();
				pDialog = new SweetAlertDialog(AModifyRequire.this,
						SweetAlertDialog.SUCCESS_TYPE);
				pDialog.setTitleText("发货成功");

				pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetAlertDialog.cancel();
						setResult(129);
						finish();
					}
				});
				pDialog.show();
			}

				break;
			case 2: {
				// Message 2 can also come from getData before any submit, when _pDialog is still
				// null.
				if (_pDialog != null) {
					_pDialog.cancel();
				}
				pDialog = new SweetAlertDialog(AModifyRequire.this,
						SweetAlertDialog.WARNING_TYPE);
				pDialog.setTitleText("发货失败");

				pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetAlertDialog.cancel();
						setResult(131);
						finish();
					}
				});
				pDialog.show();
			}

				break;

			default:
				break;
			}
		}
	};
	// 发货地
	private static final int REQ_LOADADDRESS = 0;

	// 收货地
	private static final int REQ_UNLOADADDRESS = 1;

	// 出发地
	private static final int REQ_DEPATURE = 2;

	// 目的地
	private static final int REQ_DEST = 3;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_LOADADDRESS: {
			if (data != null) {
				Bundle bundle = data.getExtras();
				_tv_loadaddress.setText(bundle.getString("ADDRESS"));
				// The coordinate is kept together with the address, so submit sends a matching
				// pair.
				_loadaddresslatitude = bundle.getString("LNL");
			}
		}
			break;
		case REQ_UNLOADADDRESS: {
			if (data != null) {
				Bundle bundle = data.getExtras();
				_tv_unloadaddress.setText(bundle.getString("ADDRESS"));
				_unloadaddresslatitude = bundle.getString("LNL");
			}
		}
			break;
		case REQ_DEPATURE: {
			if (data != null) {
				Bundle bundle = data.getExtras();
				_tv_depature.setText(bundle.getString("cityName"));
			}
		}
			break;
		case REQ_DEST: {
			if (data != null) {
				Bundle bundle = data.getExtras();
				_tv_dest.setText(bundle.getString("cityName"));
			}
		}
			break;

		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id._tv_depature:
		case R.id._li_depature:
		// Opens the city list with flag true for departure; the destination branch below passes
		// false.
		case R.id._tv_depaturepic: {
			Intent mIntent = new Intent(this, CitySelectActivity.class);
			mIntent.putExtra("flag", true);
			startActivityForResult(mIntent, REQ_DEPATURE);
		}
			break;
		case R.id._tv_dest:
		case R.id._li_dest:
		case R.id._tv_destpic: {
			Intent mIntent = new Intent(this, CitySelectActivity.class);
			mIntent.putExtra("flag", false);
			startActivityForResult(mIntent, REQ_DEST);
		}
			break;
		case R.id._tv_vehicletype:
		case R.id._li_vehicletype:
		case R.id._tv_vehicletypepic:
			showVehicleRequireSelect(view, _tv_vehicletype, "请选择车型",
					getResources().getStringArray(R.array.vehicletypes));
			break;
		case R.id._tv_carlength:
		case R.id._li_carlength:
			showVehicleRequireSelect(view, _tv_carlength, "请选择车长", getResources()
					.getStringArray(R.array.vehiclelength));
			break;
		case R.id._tv_capacity:
		case R.id._li_capacity:
			showVehicleRequireSelect(view, _tv_capacity, "请选择载重量",
					getResources().getStringArray(R.array.capacitys));
			break;
		case R.id._tv_loadaddress:
		case R.id._li_loadaddress: {
			// Searching for a detailed address needs the departure city as context. An empty label
			// shows a warning instead of opening the search.
			String city = _tv_depature.getText().toString();
			if ("".equals(city)) {
				new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
						.setTitleText("请先选择出发地").show();
			} else {
				Intent i = new Intent(this, PoiKeywordSearchActivity.class);
				i.putExtra("flag", true);
				i.putExtra("city", city);
				startActivityForResult(i, REQ_LOADADDRESS);
			}
		}

			break;
		case R.id._tv_unloadaddress:
		case R.id._li_unloadaddress: {
			// Same rule for the unload address, using the destination city.
			String city = _tv_dest.getText().toString();
			if ("".equals(city)) {
				new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
						.setTitleText("请先选择目的地").show();
			} else {
				Intent i = new Intent(this, PoiKeywordSearchActivity.class);
				i.putExtra("city", _tv_dest.getText().toString());
				i.putExtra("flag", false);
				startActivityForResult(i, REQ_UNLOADADDRESS);
			}
		}

			break;
		case R.id._li_deliverydate:
		case R.id._tv_deliverydate:
			showPickerPopup(view, _tv_deliverydate, _tv_deliverytime);
			break;
		// The picker writes into the tapped view, and submit later reads the chosen path back from
		// that same view.
		case R.id._ivsourcepic:
		case R.id._ivsourcepic2:
			PicSelect.execute(this.getApplicationContext(), (ImageView) view);
			break;
		case R.id._bt_publishplatform:
			// The publish scope is set before validation. "0" is used for the platform button and
			// "1" for the team button, and submit sends it as publishScope.
			_fbfw = "0";
			if (checkPage0()) {
				String loginId = ((FreightPublisherApp) getApplication())
						.getLoginId();
				// 提交
				if (loginId != null) {
					submit(loginId);
				}
			}
			break;

		case R.id._bt_publishmyteam:
			_fbfw = "1";
			if (checkPage0()) {
				String loginId = ((FreightPublisherApp) getApplication())
						.getLoginId();
				// 提交
				if (loginId != null) {
					submit(loginId);

				}
			}
			break;
		// Choosing a picture in one description slot reveals the next one.
		case R.id._iv_sourcedescribe0:
			PicSelect.execute(this.getApplicationContext(), (ImageView) view);
			_iv_sourcedescribe1.setVisibility(View.VISIBLE);
			break;
		case R.id._iv_sourcedescribe1:
			PicSelect.execute(this.getApplicationContext(), (ImageView) view);
			_iv_sourcedescribe2.setVisibility(View.VISIBLE);
			break;
		case R.id._iv_sourcedescribe2:
			PicSelect.execute(this.getApplicationContext(), (ImageView) view);
			break;
		// On page 0 the screen finishes; on a later page it steps back one page.
		case R.id._li_left: {
			switch (_curPage) {
			case 0: {
				finish();
			}
				break;
			case 1: {
				_sv_page1.setVisibility(View.GONE);
				_sv_page0.setVisibility(View.VISIBLE);
				_curPage = 0;
			}
				break;
			case 2: {
				_sv_page2.setVisibility(View.GONE);
				_sv_page1.setVisibility(View.VISIBLE);
				_curPage = 1;
			}
				break;
			}
		}
			break;
		case R.id._tv_right: {
			finish();
		}
			break;
		}
	}

	/**
	 * width, height and x are set once by the first showPickerPopup call and kept for later calls.
	 */
	static class PickerPopupViewHolder {
		int width, height;
		float x;
	}

	static class AdapterPopupViewHolder {
		String[] content;
		BaseAdapter adapter;
		int width, height;
		float x, y;
		View layout;
	}
}
