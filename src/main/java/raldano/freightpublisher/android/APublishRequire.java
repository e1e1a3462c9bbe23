/*
 * Runs the screen where a shipper fills in a freight requirement and publishes it. Form values
 * reach string fields in three ways: popup pickers, results from the city and address search
 * activities, and a final copy of the text views in checkPage0. submit first posts everything as
 * one JSON request. When that succeeds, it uploads up to two cargo pictures tagged with the
 * returned requirementId. A shared counter, guarded by uploadLock, delays the outcome until the
 * last picture reply arrives. The Handler then shows a success or failure dialog and finishes with
 * result 129 or 131.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
 * One onClick method handles every registered view, dispatching on the view id, so a new clickable
 * view needs both a setOnClickListener call and a case there.
 */
public class APublishRequire extends MAct implements View.OnClickListener,Constants
{
	/**
	 * Index of the visible form page, 0 to 2; only the back button reads or changes it.
	 */
	int _curPage = 0;
	View _sv_page0, _sv_page1, _sv_page2;
	Button _bt_page0, _bt_page1, _bt_page2;
	RadioGroup radioRangeGroup, radioPriceGroup;
	CheckBox checkboxInvoice, checkboxUnload;
	Switch _sw_fbfw, _sw_price;
	Button publishplatform_btn, publishmyteam_btn;
	/**
	 * Server flags kept as strings, "1" when the matching checkbox is ticked and "0" otherwise.
	 */
	String isNeedInvoice, isNeedUnload;
	// 第一页面
	EditText _et_sourcename, _et_sourceweight, _et_arrivetimelimit, _et_consignername, _et_consignerphone,
			_et_consigneename, _et_consigneephone,_et_price;
	ImageView _ivsourcepic,_ivsourcepic2;
	TextView _tv_depature, _tv_dest, _tv_loadaddress, _tv_unloadaddress, _tv_deliverydate, _tv_deliverytime,
			_tv_vehicletype,_tv_carlength,_tv_capacity;
	// 第二页面
	View _li_vehicletype, _li_carlength, _li_capacity, _li_depature, _li_dest,_li_deliverydate,_li_price,_li_volume,_li_loadaddress,_li_unloadaddress;
	// 第三页面
	EditText _et_sourcevolume, _et_sourcedescribe;
	ImageView _iv_sourcedescribe0,_iv_sourcedescribe1,_iv_sourcedescribe2;
	// 封装到Loadjson 中
	String _depature, _dest, _loadaddress, _unloadaddress, _delivertime, _vehicletype, _carload, _capacity,
	_length,_price, _consignername,_consinagerphone, _consigneename, _consigneephone, _sourcename, _volume,_sourceweight,
	_arrivetimelimit,_sourcevolume,_sourcedescribe,_loadaddresslatitude,_unloadaddresslatitude,_pricetype,_fbfw,_paytype;
	
	/**
	 * Builds the title bar and the page 0 form, then keeps the content root as the anchor for
	 * every popup.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_publishrequire);
		_initActionBar();
		initPage0();
		// Taken after setContentView, because the content frame only has a child once the layout
		// has been inflated.
		mParent = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
	}
	
	/**
	 * Shows the title, a back area on the left and a cancel text on the right, and routes both
	 * clicks to onClick.
	 */
	private void _initActionBar()
	{
		// 设置中心文字为发货，左边返回，右边取消
		TextView _tv_center = (TextView) findViewById(R.id._tv_center);
		_tv_center.setVisibility(View.VISIBLE);
		_tv_center.setText(R.string.publishrequirement);
		LinearLayout liLeft = (LinearLayout) findViewById(R.id._li_left);
		((ImageView) findViewById(R.id._iv_left)).setImageResource(R.drawable.img_back);
		liLeft.setVisibility(View.VISIBLE);
		liLeft.setOnClickListener(this);
		TextView tvRight = (TextView) findViewById(R.id._tv_right);
		tvRight.setVisibility(View.VISIBLE);
		tvRight.setText(R.string.cancel);
		tvRight.setOnClickListener(this);
	}
	
	/**
	 * Binds the page 0 form, registers this activity as click listener for every picker row, text
	 * and image, and sets the default price type and invoice flag.
	 */
	private void initPage0()
	{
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
		_tv_carlength= (TextView) findViewById(R.id._tv_carlength);
		_li_vehicletype=findViewById(R.id._li_vehicletype);
		radioPriceGroup = (RadioGroup) findViewById(R.id.radioPriceGroup);
		publishplatform_btn = (Button) findViewById(R.id._bt_publishplatform);
		publishmyteam_btn = (Button) findViewById(R.id._bt_publishmyteam);
		publishmyteam_btn.setOnClickListener(this);
		publishplatform_btn.setOnClickListener(this);
		radioPriceGroup = (RadioGroup) findViewById(R.id.radioPriceGroup);
		_ivsourcepic=(ImageView) findViewById(R.id._ivsourcepic);
		_ivsourcepic2=(ImageView) findViewById(R.id._ivsourcepic2);
		_li_depature = findViewById(R.id._li_depature);
		_li_dest = findViewById(R.id._li_dest);
		_li_carlength=findViewById(R.id._li_carlength);
		_li_capacity=findViewById(R.id._li_capacity);
		// "1" is the default price type; choosing rb_price switches it to "0", shows the price
		// row, and makes checkPage0 demand a price.
		_pricetype="1";// 默认为计价包车
		radioPriceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				if (checkedId == R.id.rb_price)
				{
					_li_price.setVisibility(View.VISIBLE);
					_pricetype = "0";
				}
				else
				{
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
		// The default is set before the listener is added, so the flag is sent as "0" even if the
		// checkbox is never touched.
		isNeedInvoice="0";
		checkboxInvoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					isNeedInvoice = "1";
				}
				else
				{
					isNeedInvoice = "0";
				}
			}
		});
		
	}
	
	/**
	 * Binds the volume row, the description text and three description image slots, and registers
	 * them with the shared onClick.
	 */
	private void initPage1()
	{
		_sv_page1 = findViewById(R.id._sv_page1);
		_bt_page1 = (Button) findViewById(R.id._bt_page1);
		_tv_capacity=(TextView) findViewById(R.id._tv_capacity);
		_tv_carlength = (TextView) findViewById(R.id._tv_carlength);
		_li_capacity=findViewById(R.id._li_capacity);
		_li_volume=findViewById(R.id._li_volume);
		_et_sourcename=(EditText) findViewById(R.id._et_sourcename);
		_et_sourcevolume=(EditText) findViewById(R.id._et_sourcevolume);
		_et_sourcedescribe =(EditText) findViewById(R.id._et_sourcedescribe);
		_iv_sourcedescribe0=(ImageView) findViewById(R.id._iv_sourcedescribe0);
		_iv_sourcedescribe1=(ImageView) findViewById(R.id._iv_sourcedescribe1);
		_iv_sourcedescribe2=(ImageView) findViewById(R.id._iv_sourcedescribe2);
		_li_capacity.setOnClickListener(this);
		_li_volume.setOnClickListener(this);
		_iv_sourcedescribe0.setOnClickListener(this);
		_iv_sourcedescribe1.setOnClickListener(this);
		_iv_sourcedescribe2.setOnClickListener(this);
		_bt_page1.setOnClickListener(this);
		
	}
	
	/**
	 * Sets the publishing scope to "0" (the rb_platform choice) and the unload flag to "0", then
	 * keeps both in step with their controls.
	 */
	private void initPage2()
	{
		_sv_page2 = findViewById(R.id._sv_page2);
		_bt_page2 = (Button) findViewById(R.id._bt_page2);
		radioRangeGroup = (RadioGroup) findViewById(R.id.radioRangeGroup);
		checkboxUnload = (CheckBox) findViewById(R.id.checkboxUnload);
		_fbfw="0";
		radioRangeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				if (checkedId == R.id.rb_platform)
				{
					_fbfw = "0";
				}
				else
				{
					_fbfw = "1";
				}
				
				
			}
		});
		isNeedUnload="0";
		checkboxUnload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					isNeedUnload = "1";
				}
				else
				{
					isNeedUnload = "0";
				}
			}
		});
		_bt_page2.setOnClickListener(this);
	}
	
	/**
	 * Cached settings and content for the city grid popup, so its layout and adapter are built
	 * once and reused.
	 */
	static class AdapterPopupViewHolder
	{
		View layout;
		BaseAdapter adapter;
		int width, height;
		float x, y;
		String[] content;
	}
	
	AdapterPopupViewHolder mAddressSelectHolder;
	
	/**
	 * Cached size and x offset for the date picker popup, created on first use.
	 */
	static class PickerPopupViewHolder
	{
		int width, height;
		float x;
	}
	
	PickerPopupViewHolder mPickerPopupViewHolder;
	
	View mParent;
	
	/**
	 * Shows a three-column city grid under the view v and writes the chosen city into tv. If tv is
	 * the departure view it also sets _depature; any other view is treated as the destination.
	 */
	private void showAddressSelect(View v, final TextView tv)
	{
		if (mAddressSelectHolder == null)
		{
			mAddressSelectHolder = new AdapterPopupViewHolder();
			mAddressSelectHolder.layout = LayoutInflater.from(this).inflate(R.layout.popup_adapterview, null);
			mAddressSelectHolder.width = ViewGroup.LayoutParams.MATCH_PARENT;
			mAddressSelectHolder.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			mAddressSelectHolder.x = -128.0F;
			// The grid lists R.array.cities, and the adapter indexes this same array, so getCount
			// and getView always agree.
			mAddressSelectHolder.content = getResources().getStringArray(R.array.cities);
			mAddressSelectHolder.adapter = new BaseAdapter()
			{
				@Override
				public int getCount()
				{
					return mAddressSelectHolder.content.length;
				}
				
				@Override
				public Object getItem(int position)
				{
					return mAddressSelectHolder.content[position];
				}
				
				@Override
				public long getItemId(int position)
				{
					return position;
				}
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent)
				{
					if (convertView == null)
					{
						convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.ig_popup_adapterview,
								null);
					}
					((TextView) convertView.findViewById(R.id._tv)).setText(mAddressSelectHolder.content[position]);
					return convertView;
				}
			};
			GridView gv = (GridView) mAddressSelectHolder.layout.findViewById(R.id._gv);
			gv.setVisibility(View.VISIBLE);
			gv.setNumColumns(3);
			gv.setAdapter(mAddressSelectHolder.adapter);
		}
		else
		{
			// On later calls the cached adapter is only refreshed, and the popup reuses the layout
			// inflated the first time.
			mAddressSelectHolder.adapter.notifyDataSetChanged();
		}
		int[] coordinate = new int[2];
		v.getLocationInWindow(coordinate);
		// Places the popup just below the anchor: the anchor's window y, plus its measured height,
		// plus the m_4 spacing.
		float y = coordinate[1] + v.getMeasuredHeight() + getResources().getDimensionPixelSize(R.dimen.m_4);
		MPopup.showAdapterViewPopup(this, mParent, mAddressSelectHolder.layout, mAddressSelectHolder.width,
				mAddressSelectHolder.height, mAddressSelectHolder.x, y, new MPopup.AdapterViewCallback()
				{
					@Override
					public AdapterView getAdapterView()
					{
						return ((GridView) mAddressSelectHolder.layout.findViewById(R.id._gv));
					}
					
					@Override
					public void onItemClicked(View v, int position)
					{
						String s = mAddressSelectHolder.content[position];
						tv.setText(s);
						// Both the departure and destination views can share this popup, and the
						// view id decides which field takes the city.
						if (tv.getId() == R.id._tv_depature)
						{
							_depature = s;
						}
						else
						{
							_dest = s;
						}
					}
					
				});
	}
	
	// 车长，车型要求，载重量的选择
	private void showVehicleRequireSelect(View v, final TextView tv, String title, final String[] content)
	{

		// Unlike the city popup, this builds a new adapter and layout on every call, so the title
		// and content array can differ for vehicle type, length and capacity.
		final BaseAdapter adapter = new BaseAdapter()
		{
			@Override
			public int getCount()
			{
				return content.length;
			}
			
			@Override
			public Object getItem(int position)
			{
				return content[position];
			}
			
			@Override
			public long getItemId(int position)
			{
				return position;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				if (convertView == null)
				{
					convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.ig_popup_adapterview,
							null);
				}
				((TextView) convertView.findViewById(R.id._tv)).setText(content[position]);
				return convertView;
			}
		};
		View layout = LayoutInflater.from(this).inflate(R.layout.popup_adapterview, null);
		((TextView) layout.findViewById(R.id._tv)).setText(title);
		final GridView _gv = (GridView) layout.findViewById(R.id._gv);
		_gv.setVisibility(View.VISIBLE);
		_gv.setNumColumns(3);
		_gv.setAdapter(adapter);
		int[] coordinate = new int[2];
		v.getLocationInWindow(coordinate);
		float y = coordinate[1] + v.getMeasuredHeight() + getResources().getDimensionPixelSize(R.dimen.m_4);
		// x is 0 here, while the city popup uses its cached x.
		MPopup.showAdapterViewPopup(this, mParent, layout, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, y, new MPopup.AdapterViewCallback()
				{
					@Override
					public AdapterView getAdapterView()
					{
						return _gv;
					}
					
					@Override
					public void onItemClicked(View v, int position)
					{
						String s = content[position];
						tv.setText(s);
						int id=tv.getId();
						// Vehicle type is sent as the index of the chosen item, so picking the
						// third entry stores "2"; capacity and length store the displayed text.
						if (id==R.id._tv_vehicletype)
						{
							// 车型以所选下标发送
							_vehicletype=position+"";
						}
						else if(id==R.id._tv_capacity)
						{
							_capacity=s;
						}
						else if (id==R.id._tv_carlength)
						{
							_length=s;
						}
					}

				});
	}
	
	/**
	 * Opens the date picker popup. The picked date is shown in dateTv and also kept, zero-padded,
	 * in _delivertime.
	 */
	private void showPickerPopup(View v, final TextView dateTv, final TextView timeTv)
	{
		if (mPickerPopupViewHolder == null)
		{
			mPickerPopupViewHolder = new PickerPopupViewHolder();
			mPickerPopupViewHolder.width = ViewGroup.LayoutParams.MATCH_PARENT;
			mPickerPopupViewHolder.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			mPickerPopupViewHolder.x = -128.0F;
		}
		int[] coordinate = new int[2];
		v.getLocationOnScreen(coordinate);// 第一个值为x坐标，第二个为y
		float y = coordinate[1] + v.getMeasuredHeight() + getResources().getDimensionPixelSize(R.dimen.m_4);
		MPopup.showDatePickerPopup(this, mParent, new MPopup.DatePickerCallback()
		{
			@Override
			public void onDatePicked(int year, int month, int day)
			{
				// One is added to month before it is shown or sent.
				month += 1;
				// The displayed text is not padded, but the value sent is: month 3 and day 7
				// appear as year-3-7 and are sent as year-03-07.
				String s = year + "-" + month + "-" + day;
				dateTv.setText(s);
				String m,d;
				if (month < 10)
				{
					m = "0" + month ;
				}
				else
				{
				    m = month + "";
				}
				if (day < 10)
				{
					d= "0" + day;
				}
				else
				{
				    d = day + "";
				}
				_delivertime = year + "-" + m + "-" + d;// 需要发送给服务端的时间
			}
		});
	}
	
	/**
	 * Copies the page 0 views into the payload fields, then checks them in a fixed order. It shows
	 * a toast for the first missing or invalid value and returns false; it returns true only when
	 * every check passes.
	 */
	private boolean checkPage0()
	{
		// These copies overwrite any earlier values, so the text shown on screen is what gets
		// sent, including cities and lengths also set by popups.
		_depature = _tv_depature.getText().toString();
		_dest = _tv_dest.getText().toString();
		_loadaddress = _tv_loadaddress.getText().toString();
		_unloadaddress = _tv_unloadaddress.getText().toString();
		_length=_tv_carlength.getText().toString();
		_carload = _tv_capacity.getText().toString();
		_sourceweight = _et_sourceweight.getText().toString();
		_arrivetimelimit = _et_arrivetimelimit.getText().toString();
		_consignername = _et_consignername.getText().toString();
		_consinagerphone = _et_consignerphone.getText().toString();
		_consigneename = _et_consigneename.getText().toString();
		_consigneephone = _et_consigneephone.getText().toString();
		_sourcename = _et_sourcename.getText().toString();
		// _vehicletype and _delivertime are not read from views here; they stay empty until the
		// type popup and the date picker have been used.
		if (CharacterCheck.isNull(_vehicletype))
		{
			Toast.makeText(APublishRequire.this, "请选择车型", Toast.LENGTH_SHORT).show();
		}
		else if (CharacterCheck.isNull(_length))
		{
			Toast.makeText(APublishRequire.this, "请选择车长", Toast.LENGTH_SHORT).show();
		}
		
		else if (CharacterCheck.isNull(_depature))
		{
			Toast.makeText(APublishRequire.this, "请填写出发地", Toast.LENGTH_SHORT).show();
		}
		else if (CharacterCheck.isNull(_dest))
		{
			Toast.makeText(APublishRequire.this, "请填写到达地", Toast.LENGTH_SHORT).show();
		}
		else if (CharacterCheck.isNull(_loadaddress))
		{
			Toast.makeText(APublishRequire.this, "请填写发货地详细地址", Toast.LENGTH_SHORT).show();
		}
		else if (CharacterCheck.isNull(_unloadaddress))
		{
			Toast.makeText(APublishRequire.this, "请填写收货地详细地址", Toast.LENGTH_SHORT).show();
		}
		

		else if (CharacterCheck.isNull(_delivertime))
		{
			Toast.makeText(APublishRequire.this, "请填写发货时间", Toast.LENGTH_SHORT).show();
		}
		else if (CharacterCheck.isNull(_arrivetimelimit))
		{
			Toast.makeText(APublishRequire.this, "请填写货物到达时限", Toast.LENGTH_SHORT).show();
		}
		else if (CharacterCheck.isNull(_consignername))
		{
			Toast.makeText(APublishRequire.this, "请填写发货人", Toast.LENGTH_SHORT).show();
		}
		else if (CharacterCheck.isNull(_consinagerphone) || _consinagerphone.length() != 11)
		{
			Toast.makeText(APublishRequire.this, "请填写发货人11位手机号", Toast.LENGTH_SHORT).show();
		}
		else if (CharacterCheck.isNull(_consigneename))
		{
			Toast.makeText(APublishRequire.this, "请填写收货人", Toast.LENGTH_SHORT).show();
		}
		else if (CharacterCheck.isNull(_consigneephone) || _consigneephone.length() != 11)
		{
			Toast.makeText(APublishRequire.this, "请填写收货人11位手机号", Toast.LENGTH_SHORT).show();
		}
		else if (CharacterCheck.isNull(_sourceweight))
		{
			Toast.makeText(APublishRequire.this, "请填写货物的重量", Toast.LENGTH_SHORT).show();
		}
		else if (CharacterCheck.isNull(_sourcename))
		{
			Toast.makeText(APublishRequire.this, "请填写货物的名称", Toast.LENGTH_SHORT).show();
		}
		else
		{
			// A price is only demanded when the price type is "0"; otherwise _price keeps whatever
			// it held before, which may be null.
			if (_pricetype.equals("0"))
			{
				_price = _et_price.getText().toString();
				if (CharacterCheck.isNull(_price))
				{
					Toast.makeText(this, "一口价需要准确价格", Toast.LENGTH_SHORT).show();
					return false;// 一口价下没有填写价格
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Reads the description and volume texts, then requires a vehicle type and a capacity picked
	 * from the popups.
	 */
	private boolean checkPage1()
	{
		_sourcedescribe=_et_sourcedescribe.getText().toString();
		_sourcevolume=_et_sourcevolume.getText().toString();
		if (CharacterCheck.isNull(_vehicletype))
		{
			Toast.makeText(APublishRequire.this, "请填写车辆类型", Toast.LENGTH_SHORT).show();
		}
		else if (CharacterCheck.isNull(_capacity))
		{
			Toast.makeText(APublishRequire.this, "请填写车辆载重", Toast.LENGTH_SHORT).show();
		}
		else
		{
			return true;
		}
		return false;
	}
	/**
	 * Repeats the fixed-price check from checkPage0: it fails only when the price type is "0" and
	 * the price text is empty.
	 */
	private boolean checkPage2()
	{
		if(_pricetype.equals("0"))
		{
			_price=_et_price.getText().toString();
			if (CharacterCheck.isNull(_price))
			{
				Toast.makeText(this, "一口价需要准确价格", Toast.LENGTH_SHORT).show();
			}
			else {
				return true;
			}
			return false;
		}
		return true;
		
	}
	
	// 待上传图片数，全部上传完成后才提示发货成功（有一张失败则提示发货失败）
	int imgcnt=0;
	/**
	 * Set when any upload reply is not a success, so one failed picture turns the final result
	 * into failure.
	 */
	boolean picfailed=false;
	/**
	 * Both upload callbacks decrement imgcnt and read picfailed inside this lock, so only the
	 * callback that brings the count to zero sends the final message.
	 */
	Object uploadLock = new Object();
	boolean pic1=false;
	boolean pic2=false;
	/**
	 * True when at least one picture was chosen; it decides whether a successful publish still
	 * waits for uploads.
	 */
	boolean isuploadpic=false;
	/**
	 * Uploads the first cargo picture for the given requirement with flag "1"; its reply feeds the
	 * shared counter.
	 */
	private void sourcepicUpload(String reqId)
	{
		String sourcepic = PicSelect.getPath(_ivsourcepic);
		ContentValues cv = new ContentValues();
		cv.put("requirementId", reqId);
		cv.put("flag", "1");
		PicUpload.execute("http://203.0.113.10:8080/ylgj/user/fbz/add_requirement_pic",
				cv, sourcepic,new PicUpload.OnProcessListener()
		{
			@Override
			public void msg(int responseCode, String message)
			{
				synchronized(uploadLock)
				{
					// Success needs response code 4 and a "state" of "0". For example, with two
					// pictures imgcnt starts at 2; a good first reply leaves 1, and a failed
					// second reply sets picfailed and reaches 0, which sends message 2.
					if(responseCode!=4||!new JSON(message).getString("state").equals("0"))
						picfailed=true;
					imgcnt--;
					if(imgcnt==0)
					{
						Message m = handler.obtainMessage();
						m.what=picfailed?2:1;
						handler.sendMessage(m);
					}
				}
			
				switch (responseCode)
				{
				case 4:
				{
					JSON body = new JSON(message);
					if (body.getString("state").equals("0"))
					{		
                      
					}
				}
					break;
				}
				
				
			}
			
		});
	}
	
	/**
	 * Same as sourcepicUpload, but for the second picture view, sent with flag "2".
	 */
	private void sourcepicUpload2(String reqId)
	{
		String sourcepic2 = PicSelect.getPath(_ivsourcepic2);
		ContentValues cv = new ContentValues();
		cv.put("requirementId", reqId);
		cv.put("flag","2");
		PicUpload.execute("http://203.0.113.10:8080/ylgj/user/fbz/add_requirement_pic",
				cv, sourcepic2,new PicUpload.OnProcessListener()
		{
			@Override
			public void msg(int responseCode, String message)
			{
				synchronized(uploadLock)
				{
					if(responseCode!=4||!new JSON(message).getString("state").equals("0"))
						picfailed=true;
					imgcnt--;
					if(imgcnt==0)
					{
						Message m = handler.obtainMessage();
						m.what=picfailed?2:1;
						handler.sendMessage(m);
					}
				}
				
				switch (responseCode)
				{
				case 4:
				{
					JSON body = new JSON(message);
					if (body.getString("state").equals("0"))
					{		
                      
					}
				}
					break;
				}
				
				
			
				
			}
			
		});
	}
	
	
	SweetAlertDialog pDialog=null;
	/**
	 * Kept in a field so the Handler can close the progress dialog once the result is known.
	 */
	SweetAlertDialog _pDialog = null;//发货中的pDialog,全局声明方便关闭
	/**
	 * Publishes the requirement for the logged-in user fbzId. Pictures are counted before the
	 * request goes out, so imgcnt already holds the full number when the first upload reply
	 * arrives.
	 */
	private void submit(String fbzId)
	{
		LoadJSON lj = new LoadJSON();
		
		String sourcepic = PicSelect.getPath(_ivsourcepic);
		// A picture counts only when PicSelect has a non-empty path stored for that image view.
		if (!CharacterCheck.isNull(sourcepic))
		{
			imgcnt++;
			pic1=true;
		}
		
		String sourcepic2 = PicSelect.getPath(_ivsourcepic2);
		if(!CharacterCheck.isNull(sourcepic2))
		{
			pic2=true;
			imgcnt++;
		}	
		// Payload keys the publish endpoint reads; unset fields such as _volume or _paytype are
		// put as they are.
		lj.put("fbzId", fbzId);
		lj.put("startAddress", _depature);
		lj.put("arriveAddress", _dest);
		lj.put("startAddressDetail", _loadaddress);
		lj.put("startLatitude", _loadaddresslatitude);
		lj.put("arriveAddressDetail", _unloadaddress);
		lj.put("arriveLatitude",_unloadaddresslatitude);
	    lj.put("deliverTime", _delivertime);
		lj.put("arriveLimit", _arrivetimelimit);
		lj.put("deliverUsername", _consignername);
		lj.put("deliverPhone", _consinagerphone);
		lj.put("arriveUsername",_consigneename);
		lj.put("arrivePhone",_consigneephone);
		lj.put("carType",_vehicletype);
		lj.put("carLoad",_capacity);
		lj.put("carVolume", _volume);
		lj.put("priceType",_pricetype);
		 lj.put("payType",_paytype);
		lj.put("price", _price);
		lj.put("goodsName",_sourcename);
		lj.put("goodsRemark",_sourcedescribe);
		lj.put("weight", _sourceweight);
		lj.put("volume",_sourcevolume);
		lj.put("carLength", _length);
		lj.put("carLoad", _carload);
		lj.put("publishScope", _fbfw);
		lj.put("isNeedInvoice",isNeedInvoice);
		lj.put("isNeedUnload",isNeedUnload);
		// The progress dialog stays open until the Handler gets message 1 or 2.
		_pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
		_pDialog.setTitleText("正在发货...");
		_pDialog.show();
		
		if (pic1||pic2)
		{
			isuploadpic=true;
		}
		_jsonRequest(Request.Method.POST, "http://203.0.113.10:8080/ylgj/user/fbz/publish_requirement", lj.getJSON(),
				"publish_requirement", true, new RequestCallback()
		{
			@Override
			public void onRequestSuccess(Object result)
			{
			//publish_requirement_success获取requirementId，进行后面的图片上传
				JSON map = new JSON((JSONObject) result);
				// The requirementId from the publish reply links each picture upload to this
				// requirement, which is why uploads can only start after the request succeeds.
				String reqId=map.getString("requirementId");
				if(isuploadpic)
				{
					if(pic1)
					{
						sourcepicUpload(reqId);
					}
					if(pic2)
					{
						sourcepicUpload2(reqId);
					}
				}
				else 
				{
					// With no pictures, a successful publish is reported at once.
					Message m = handler.obtainMessage();
					m.what=1;
					handler.sendMessage(m);
				}
			}
			
			@Override
			public void onRequestFailed(int errorCode, String msg)
			{
				// If the publish request fails, no pictures are uploaded and failure is reported
				// straight away.
				Message m = handler.obtainMessage();
				m.what=2;
				handler.sendMessage(m);
			}
		});
	}
	
	 /**
	  * Turns the outcome into a dialog. Message 1 means success and finishes with result 129;
	  * message 2 means failure and finishes with result 131, after the user confirms.
	  */
	 private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) { 
				super.handleMessage(msg);
				
				switch (msg.what) {

				case 1:
					// Assumes submit has already created _pDialog, which holds because only submit
					// and its callbacks send these messages.
					_pDialog.cancel();
					pDialog = new SweetAlertDialog(APublishRequire.this,SweetAlertDialog.SUCCESS_TYPE);
					pDialog.setTitleText("发货成功");
					pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener(){
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog)
											{
											sweetAlertDialog.cancel();
											setResult(129);
											finish();// 发送成功以后，销毁该界面
										}
					});
					pDialog.show();
					break;
				case 2:
					_pDialog.cancel();
					pDialog = new SweetAlertDialog(APublishRequire.this, SweetAlertDialog.WARNING_TYPE);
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
					break;
				}
			 
			}
		}; 
	/**
	 * Request codes 0 to 3 match the startActivityForResult calls in onClick. The result code is
	 * ignored, and a null data, as when the user backs out, leaves the fields unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 0:
			{
				if (data != null)
				{
					Bundle b = data.getExtras(); 
					_tv_loadaddress.setText(b.getString("ADDRESS"));
					// The "LNL" string from the address search is stored as is and sent later as
					// startLatitude.
					_loadaddresslatitude=b.getString("LNL");
				}
				break;
				
			}
			case 1:
			{
				if (data != null)
				{
					Bundle b = data.getExtras();
					_tv_unloadaddress.setText(b.getString("ADDRESS"));
					_unloadaddresslatitude=b.getString("LNL");
				}
				break;
			}
			case 2:
			{
				if (data != null)
				{
					Bundle b = data.getExtras();
					// Only the text view is updated; checkPage0 later copies it into _depature.
					_tv_depature.setText(b.getString("cityName"));
				}
				break;
			}	
			case 3:
			{
				if (data != null)
				{
					Bundle b = data.getExtras();
					_tv_dest.setText(b.getString("cityName"));
				}
				break;
			}	
		}

	}
	
	/**
	 * Dispatches every click registered in this activity by view id.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id._tv_depature://选择城市
			case R.id._li_depature:
			case R.id._tv_depaturepic:
			{  
				Intent cityIntent = new Intent(this, CitySelectActivity.class);
				// The flag tells the city picker whether it is choosing the departure (true) or
				// the destination (false); the matching result comes back under request code 2 or
				// 3.
				cityIntent.putExtra("flag", true);
				startActivityForResult(cityIntent, 2);
				break;
			}
			case R.id._tv_dest:
			case R.id._li_dest:
			case R.id._tv_destpic:
			{

				Intent mIntent = new Intent(this, CitySelectActivity.class);
				mIntent.putExtra("flag", false);
				startActivityForResult(mIntent, 3);
				break;
			}
			case R.id._tv_vehicletype:
			case R.id._li_vehicletype:
			case R.id._tv_vehicletypepic:
			{
				showVehicleRequireSelect(v, _tv_vehicletype, "请选择车型", getResources().getStringArray(
						R.array.vehicletypes));
				break;
			}
			case R.id._tv_carlength:
			case R.id._li_carlength:
			{
				showVehicleRequireSelect(v, _tv_carlength, "请选择车长", getResources().getStringArray(
						R.array.vehiclelength));
				break;
			}
			case R.id._tv_capacity:
			case R.id._li_capacity:
			{
				showVehicleRequireSelect(v, _tv_capacity, "请选择载重量", getResources().getStringArray(
						R.array.capacitys));
				break;
			}
			case R.id._tv_loadaddress:
			case R.id._li_loadaddress:
			{
				// The detailed load address can only be searched after a departure city is set,
				// because that city is passed to the address search.
				String city = _tv_depature.getText().toString();//获取页面上出发地的城市
				if ("".equals(city))
				{
					SweetAlertDialog d = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
					d.setTitleText("请先选择出发地");
					d.show();
				}
				else
				{
					Intent i = new Intent(this, PoiKeywordSearchActivity.class);
					i.putExtra("flag", true);//区分开了起始地与目的地
					i.putExtra("city", city);
					startActivityForResult(i, 0);
				}
				break;
			}
			case R.id._tv_unloadaddress:
			case R.id._li_unloadaddress:
			{
				// The destination city both gates the search and limits it, the same way as the
				// load address.
				String city = _tv_dest.getText().toString();
				if ("".equals(city))
				{
					SweetAlertDialog d = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
					d.setTitleText("请先选择目的地");
					d.show();
				}
				else
				{
					Intent i = new Intent(this, PoiKeywordSearchActivity.class);
					i.putExtra("city", _tv_dest.getText().toString());//发送目的地给下一个界面的poi
					i.putExtra("flag", false);
					startActivityForResult(i, 1);
				}
				break;
			}
			
			case R.id._li_deliverydate:
			case R.id._tv_deliverydate:
			{
				showPickerPopup(v, _tv_deliverydate, _tv_deliverytime);
				break;
			}
			case R.id._ivsourcepic:
			case R.id._ivsourcepic2:
			{
				
				// Lets the user pick an image into the clicked view; PicSelect.getPath on that
				// view later gives the file that submit uploads.
				PicSelect.execute(getApplicationContext(), (ImageView) v);
				break;
				
			}
			
			case R.id._bt_publishplatform:// 发布平台
			{
				// The button chosen sets the publishing scope, "0" for the platform, before the
				// form is checked and sent.
				_fbfw = "0";
				if (checkPage0())// 判断第一页
				{
					String id = ((FreightPublisherApp) getApplication()).getLoginId();
					// With no login id nothing is sent and no message is shown.
					if (id != null)
					{ 
                         submit(id);                                      
					}
				}
				
				
				break;
			}
			
			
			case R.id._bt_publishmyteam:// 发布运队(提交接口)
			{
				_fbfw = "1";
				if (checkPage0())// 判断第一页
				{
					String id = ((FreightPublisherApp) getApplication()).getLoginId();
					if (id != null)
					{ 
						 submit(id);
					}
				}
				
				
				break;
			}
			case R.id._iv_sourcedescribe0:
			{
				PicSelect.execute(getApplicationContext(), (ImageView) v);
				// Choosing a description picture reveals the next slot, so slots appear one at a
				// time, up to three.
				_iv_sourcedescribe1.setVisibility(View.VISIBLE);
				break;
			}
			case R.id._iv_sourcedescribe1:
			{
				PicSelect.execute(getApplicationContext(), (ImageView) v);
				_iv_sourcedescribe2.setVisibility(View.VISIBLE);
				break;
			}
			case R.id._iv_sourcedescribe2:
			{
				PicSelect.execute(getApplicationContext(), (ImageView) v);
				break;
			}
			case R.id._li_left:
			{
				// Back finishes the screen on page 0; on pages 1 and 2 it hides the current page
				// and shows the one before.
				switch (_curPage)
				{
					case 0:
					{  		
						finish();
						return;
					}
					case 1:
					{
						_sv_page1.setVisibility(View.GONE);
						_sv_page0.setVisibility(View.VISIBLE);
						_curPage = 0;
						return;
					}
					case 2:
					{
						_sv_page2.setVisibility(View.GONE);
						_sv_page1.setVisibility(View.VISIBLE);
						_curPage = 1;
						return;
					}
					default:
						return;
				}
			}
			case R.id._tv_right:
			{
				// Cancel closes the screen without publishing and without setting a result.
				finish();
				break;
			}	
		}
	}
	
}
