/*
 * Acts as the app's main screen: a toolbar, three bottom tabs and one fragment container whose
 * content is swapped by tab taps and by a toolbar toggle between FNavigation and AAllCars. The
 * fields fragment and mapVisible record what is on screen, and city picks from the picker activity
 * or the grid popup are routed to that fragment by its exact class. On create it starts a
 * background version check. When the check finds a newer build, the user can download an APK on a
 * worker thread; the handler brings the finished download back to the UI thread, where its
 * signatures are compared with the installed app before the installer opens. It also keeps a
 * helper service started and offers a Volley JSON request helper that turns Volley errors into
 * small integer codes.
 */
package raldano.freightpublisher.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import raldano.freightpublisher.FreightPublisherApp;
import raldano.freightpublisher.android.autoUpdate.UpdateHelper;
import raldano.freightpublisher.android.service.ProcessGuidanceService;
import raldano.freightpublisher.android.sortlistview.CitySelectActivity;
import raldano.freightpublisher.android.util.G;
import raldano.freightpublisher.js.JSON;
import raldano.freightpublisher.net.SingletonRequestQueue;
import raldano.freightpublisher.sundry.CharacterCheck;
import raldano.freightpublisher.widget.MPopup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class FAMain extends MFraAct implements View.OnClickListener {

    /**
     * First child of android.R.id.content, which is the root inflated by setContentView; both
     * popups use it as their parent view.
     */
    private View mParent;
    /**
     * Toolbar view; its window position plus its measured height gives the popups a y just below
     * it.
     */
    private View _tb;
    private TextView _tv_city, _tv_unlogin;
    private ImageView img_select_city, _iv_more, _iv_me_reddot;
    private FragmentManager fragmentManager;
    /**
     * Filled by initTab in tab order, so index 0, 1 and 2 hold the views of tab_0, tab_1 and
     * tab_2.
     */
    private List<TextView> tabtvList = new ArrayList<TextView>();
    private List<ImageView> tabivList = new ArrayList<ImageView>();
    boolean switchTemp = true;
    /**
     * The fragment now in fragment_container. Every switch builds a new instance and reassigns
     * this field. Its runtime class decides where a chosen city is sent, so it must be set before
     * any click or result can read it, which onCreate does.
     */
    Fragment fragment = null;

    CitySelectPopupViewHolder mCitySelectPopupViewHolder;
    MenuOfMorePopupViewHolder mMenuOfMorePopupViewHolder;
    /**
     * True while the toggle shows FNavigation. The toggle flips it, and opening tab 0 or tab 2
     * clears it. It also gates the city picker, together with the AAllCars check.
     */
    boolean mapVisible = true;

    /**
     * Written by postCheckNewestVersionCommand2Server on the AsyncTask's background thread and
     * read later on the main thread. It stays null until that call parses a reply, so
     * isCheckUpdate and the download confirm need a finished, successful check first.
     */
    private JSON versionData;
    // 更新app
    Handler m_mainHandler;
    /**
     * Built once and reused for every download. Its max and progress are counted in kilobytes.
     */
    ProgressDialog m_progressDlg;
    String m_appNameStr, m_newVerName;
    /**
     * Holds -1 after a failed check, so the comparison with the installed version code can never
     * call for an update.
     */
    long m_newVerCode;

    /**
     * Changes only the label; unlike a city pick, it starts no search in the current fragment.
     */
    public void setCity(String city) {
        _tv_city.setText(city);
    }

    public String getCity() {
        return _tv_city.getText().toString();
    }

    /**
     * Request 132 is the login screen and hides the not-logged-in hint only on RESULT_OK. Request
     * 4 is the city picker and is handled whatever the result code, as long as data is non-null.
     * If FOrderManage or ylgl is showing, a picked city is ignored and the label stays the same.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 132) { // 登录
                _tv_unlogin.setVisibility(View.INVISIBLE);
            }
        }
        switch (requestCode) {
            case 4:// city
                if (data != null) {
                    Bundle b = data.getExtras(); // data为B中回传的Intent
                    // The check compares exact classes, so a subclass of FNavigation or AAllCars
                    // would not match and the pick would be dropped.
                    if (fragment.getClass() == FNavigation.class) {
                        ((FNavigation) fragment).searchCity(b.getString("cityName"));
                        _tv_city.setText(b.getString("cityName"));
                    } else if (fragment.getClass() == AAllCars.class) {
                        _tv_city.setText(b.getString("cityName"));
                        ((AAllCars) fragment).searchCity(b.getString("cityName"));
                    }
                }
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fract_main);
        init();
        _iv_me_reddot = (ImageView) findViewById(R.id._iv_me_reddot);

        fragmentManager = getSupportFragmentManager();
        // FNavigation is shown first, which matches the initial mapVisible value of true.
        fragment = new FNavigation();
        // replace, not add: after a recreate the restored fragment would stay under the new map
        fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit();

        // 启动检查服务器的最新版
        initUpdateVariable();
        // Runs after initUpdateVariable because onPostExecute can call doNewVersionUpdate, which
        // needs m_progressDlg and m_mainHandler to exist.
        new checkNewestVersionAsyncTask().execute();

        // 检查后台进程是否已启动
        checkProcessServiceIsWork();
    }

    /**
     * Binds with BIND_AUTO_CREATE, which creates the service if needed, and also starts it, so it
     * keeps running once this binding goes away. The connection callbacks only log.
     */
    private void startService() {
        // 启动Service
        Intent i = new Intent(this.getApplicationContext(), ProcessGuidanceService.class);
        ServiceConnection conn = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i("Service", "onServiceDisconnected===");
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i("Service", "onServiceConnected===");
            }

        };
        this.bindService(i, conn, Context.BIND_AUTO_CREATE);
        this.startService(i);
    }

    /**
     * 检测后台进程是否正常工作
     */
    private void checkProcessServiceIsWork() {
        // 启动Service
        boolean isRunning = G.isServiceWork(this.getApplicationContext(), "raldano.freightpublisher.android.service.ProcessGuidanceService");
        // The check passes the service's fully qualified class name as a string, so renaming or
        // moving ProcessGuidanceService means changing that literal too, or the service would be
        // started again on every check.
        if (!isRunning) {
            startService();
        }
    }

    /**
     * Back moves the whole task to the background instead of finishing, so the activity and its
     * current fragment survive. Every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                moveTaskToBack(false);
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

    /**
     * Re-checks the service and refreshes the login-dependent views on every resume. Login can
     * happen in ALogin started without a result from the warning dialogs, so this is where those
     * cases become visible.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // 检测后台进程是否正常工作
        checkProcessServiceIsWork();

        // 如果没登陆
        FreightPublisherApp app = (FreightPublisherApp) getApplication();
        String logId = app.getLoginId();
        if (CharacterCheck.isNull(logId)) {
            _tv_unlogin.setVisibility(View.VISIBLE);
        } else {
            _tv_unlogin.setVisibility(View.INVISIBLE);
        }
        // The "me" label shows only for a logged-in user, the opposite of the unlogin hint.
        findViewById(R.id._tv_me).setVisibility(CharacterCheck.isNull(logId) ? View.GONE : View.VISIBLE);

        // 未读消息
        String msgCnt = app.getUnreadMsgCnt();
        // The red dot is hidden for a count of "0" or whatever CharacterCheck.isNull accepts, and
        // shown for any other string.
        if ("0".equals(msgCnt) || CharacterCheck.isNull(msgCnt)) {
            _iv_me_reddot.setVisibility(View.INVISIBLE);
        } else {
            _iv_me_reddot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Routes toolbar and tab clicks. Both fragment tabs and publish need a login id first. The
     * city views and the toggle use fragment and mapVisible to decide what to do.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        FreightPublisherApp app;
        String logId;
        switch (v.getId()) {
            case R.id.tab_0_li:
                app = (FreightPublisherApp) getApplication();
                logId = app.getLoginId();

                // The dialog opens ALogin with startActivity, not for a result, so after logging
                // in the hint is updated by onResume rather than onActivityResult.
                if (CharacterCheck.isNull(logId)) {
                    new SweetAlertDialog(FAMain.this, SweetAlertDialog.WARNING_TYPE).setTitleText("\u8bf7\u5148\u767b\u5f55").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            Intent intent = new Intent();
                            intent.setClass(FAMain.this, ALogin.class);
                            startActivity(intent);

                            sweetAlertDialog.dismiss();
                        }
                    }).show();
                } else {
                    // Repeated taps on the tab already showing do nothing, so the fragment is not
                    // rebuilt.
                    if (fragment.getClass() != FOrderManage.class) {
                        fragment = new FOrderManage();
                        fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit();
                        // Clearing mapVisible here means the next toggle tap brings back
                        // FNavigation rather than AAllCars.
                        _iv_more.setImageDrawable(FAMain.this.getResources().getDrawable(R.drawable.img_switch));
                        mapVisible = false;
                    }
                }
                break;
            case R.id.tab_1_fr:
                publish();
                break;
            case R.id.tab_2_li:
                app = (FreightPublisherApp) getApplication();
                logId = app.getLoginId();
                // Same login gate as tab 0, then the same switch pattern for ylgl.
                if (CharacterCheck.isNull(logId)) {
                    new SweetAlertDialog(FAMain.this, SweetAlertDialog.WARNING_TYPE).setTitleText("\u8bf7\u5148\u767b\u5f55").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            Intent intent = new Intent();
                            intent.setClass(FAMain.this, ALogin.class);
                            startActivity(intent);

                            sweetAlertDialog.dismiss();
                        }
                    }).show();
                } else {
                    if (fragment.getClass() != ylgl.class) {
                        fragment = new ylgl();
                        fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit();
                        _iv_more.setImageDrawable(FAMain.this.getResources().getDrawable(R.drawable.img_switch));
                        mapVisible = false;
                    }
                }
                break;
            case R.id.btn_me:
                app = (FreightPublisherApp) getApplication();
                logId = app.getLoginId();

                // A logged-in user goes to AMe. Otherwise login opens with request code 132, which
                // onActivityResult uses to hide the hint.
                if (!CharacterCheck.isNull(logId)) {
                    intent = new Intent(this, AMe.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(this, ALogin.class);
                    startActivityForResult(intent, 132);
                }
                break;
            case R.id.img_select_city:
            case R.id._tv_city:
            case R.id._select_city_layout:

                // Opens the picker only when a city can be applied. Example: after tab 0 opens
                // FOrderManage, mapVisible is false and the class is not AAllCars, so taps on the
                // city views are ignored.
                if (mapVisible || fragment.getClass() == AAllCars.class) {
                    Intent mIntent = new Intent(FAMain.this, CitySelectActivity.class);
                    mIntent.putExtra("flag", false);
                    startActivityForResult(mIntent, 4);
                }

                break;
            case R.id._iv_more:
                // Toggle: map shown leads to AAllCars with img_switch, otherwise to FNavigation
                // with img_switch_chk. Example: from FOrderManage (mapVisible false) the first tap
                // opens FNavigation, not AAllCars.
                if (mapVisible) {
                    fragment = new AAllCars();
                    fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit();
                    _iv_more.setImageDrawable(FAMain.this.getResources().getDrawable(R.drawable.img_switch));
                    mapVisible = false;
                } else {
                    fragment = new FNavigation();
                    fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit();
                    _iv_more.setImageDrawable(FAMain.this.getResources().getDrawable(R.drawable.img_switch_chk));
                    mapVisible = true;
                }
                break;
            default:
                break;
        }
    }

    private void showMenuOfMore(View v) {
        // Builds the holder only on the first call. Width and position are measured then and
        // reused later, so later layout changes are not picked up.
        if (null == mMenuOfMorePopupViewHolder) {
            mMenuOfMorePopupViewHolder = new MenuOfMorePopupViewHolder();
            mMenuOfMorePopupViewHolder.layout = LayoutInflater.from(this).inflate(R.layout.popup_main_tb_menu, null);
            // The popup takes the measured width of the view passed in, which is zero if that view
            // has not been laid out yet.
            mMenuOfMorePopupViewHolder.width = v.getMeasuredWidth();
            mMenuOfMorePopupViewHolder.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            int[] coordinate = new int[2];
            v.getLocationInWindow(coordinate);
            mMenuOfMorePopupViewHolder.x = coordinate[0]; // align with the clicked view
            _tb.getLocationInWindow(coordinate);
            mMenuOfMorePopupViewHolder.y = coordinate[1] + _tb.getMeasuredHeight(); // align under toolbar
        }

        // Menu item clicks are received but have no effect.
        MPopup.showMenuPopup(this, mParent, mMenuOfMorePopupViewHolder.layout, mMenuOfMorePopupViewHolder.width, mMenuOfMorePopupViewHolder.height, mMenuOfMorePopupViewHolder.x, mMenuOfMorePopupViewHolder.y, new MPopup.OnMenuItemClickListener() {

            @Override
            public void onMenuItemClicked(View view, int id, int position) {
            }
        });
    }

    private void showCitySelectPopup(View v) {
        // Lazily builds the city grid popup once: the layout, the city names from R.array.cities,
        // the geometry and the adapter are cached in the holder for later calls.
        if (null == mCitySelectPopupViewHolder) {
            mCitySelectPopupViewHolder = new CitySelectPopupViewHolder();
            mCitySelectPopupViewHolder.layout = LayoutInflater.from(this).inflate(R.layout.popup_adapterview, null);
            mCitySelectPopupViewHolder.content = getResources().getStringArray(R.array.cities);
            mCitySelectPopupViewHolder.width = ViewGroup.LayoutParams.MATCH_PARENT;
            mCitySelectPopupViewHolder.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // A fixed horizontal offset in pixels passed to MPopup.
            mCitySelectPopupViewHolder.x = -128;
            int[] coordinate = new int[2];
            _tb.getLocationInWindow(coordinate);
            mCitySelectPopupViewHolder.y = coordinate[1] + _tb.getMeasuredHeight(); // align under toolbar

            // The adapter reads the holder's content array, which is assigned above, so the array
            // exists before the grid asks for its count.
            mCitySelectPopupViewHolder.adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return mCitySelectPopupViewHolder.content.length;
                }

                @Override
                public Object getItem(int position) {
                    return mCitySelectPopupViewHolder.content[position];
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Inflates a row only when the grid has no recycled view to reuse; otherwise
                    // only the text changes.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.ig_popup_adapterview, null);
                    }

                    ((TextView) convertView.findViewById(R.id._tv)).setText(mCitySelectPopupViewHolder.content[position]);

                    return convertView;
                }
            };

            GridView gv = (GridView) mCitySelectPopupViewHolder.layout.findViewById(R.id._gv);
            gv.setVisibility(View.VISIBLE);
            // Three columns, so for example seven cities fill rows of 3, 3 and 1.
            gv.setNumColumns(3);
            gv.setAdapter(mCitySelectPopupViewHolder.adapter);
        }

        // The callback finds the grid again in the cached layout, so it is the same GridView that
        // received the adapter.
        MPopup.showAdapterViewPopup(this, mParent, mCitySelectPopupViewHolder.layout, mCitySelectPopupViewHolder.width, mCitySelectPopupViewHolder.height, mCitySelectPopupViewHolder.x, mCitySelectPopupViewHolder.y, new MPopup.AdapterViewCallback() {
            @Override
            public AdapterView getAdapterView() {
                return (GridView) mCitySelectPopupViewHolder.layout.findViewById(R.id._gv);
            }

            @Override
            public void onItemClicked(View v, int position) {
                // Same routing as a picker result: the label always changes, but only FNavigation
                // or AAllCars get a search.
                _tv_city.setText(mCitySelectPopupViewHolder.content[position]);
                if (fragment.getClass() == FNavigation.class) {
                    ((FNavigation) fragment).searchCity(mCitySelectPopupViewHolder.content[position]);
                } else if (fragment.getClass() == AAllCars.class) {
                    ((AAllCars) fragment).searchCity(mCitySelectPopupViewHolder.content[position]);
                }
            }
        });
    }

    /**
     * The toolbar is set up before the tabs; both only look up views and attach listeners, so they
     * need setContentView to have run.
     */
    private void init() {
        initToolBar();
        initTab();
    }

    private void initToolBar() {
        // content为Activity中容器元素的顶级布局，content.getChildAt(0)则是Activity中container元素
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        // Taking the first child gives the layout root from fract_main without needing an id for
        // it.
        mParent = content.getChildAt(0);
        _tb = findViewById(R.id._tb);

        _iv_more = (ImageView) findViewById(R.id._iv_more);
        _iv_more.setOnClickListener(this);

        _tv_city = (TextView) findViewById(R.id._tv_city);
        _tv_city.setOnClickListener(this);
        img_select_city = (ImageView) findViewById(R.id.img_select_city);
        img_select_city.setOnClickListener(this);
        findViewById(R.id._select_city_layout).setOnClickListener(this);

        final ImageView iv = (ImageView) this.findViewById(R.id.img_me);
        // Only swaps visuals while pressed. Returning false lets the click listener still receive
        // the tap. It uses _tv_unlogin, which is assigned further down; that works because touches
        // arrive only after onCreate finishes.
        findViewById(R.id.btn_me).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        iv.setImageDrawable(FAMain.this.getResources().getDrawable(R.drawable.i_tb_me));
                        _tv_unlogin.setTextColor(FAMain.this.getResources().getColor(R.color.txcl_tab_def));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        iv.setImageDrawable(FAMain.this.getResources().getDrawable(R.drawable.i_tb_me));
                        _tv_unlogin.setTextColor(FAMain.this.getResources().getColor(R.color.bg_white));
                        break;
                    default:
                        break;
                }

                return false;
            }
        });
        findViewById(R.id.btn_me).setOnClickListener(this);

        // Assigned after the touch listener above that uses it, and before anything that reads it
        // outside a listener.
        _tv_unlogin = (TextView) findViewById(R.id._tv_unlogin);
        FreightPublisherApp app = (FreightPublisherApp) getApplication();
        String logId = app.getLoginId();
        // Only makes the hint visible. A logged-in start keeps the layout's default visibility
        // until onResume sets it explicitly.
        if (CharacterCheck.isNull(logId)) {
            _tv_unlogin.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tab gets this activity as its click listener and a touch listener that only gives
     * pressed feedback.
     */
    private void initTab() {
        tabtvList.add((TextView) findViewById(R.id.tab_0_tv));
        tabtvList.add((TextView) findViewById(R.id.tab_1_tv));
        tabtvList.add((TextView) findViewById(R.id.tab_2_tv));

        tabivList.add((ImageView) findViewById(R.id.tab_0_iv));
        tabivList.add((ImageView) findViewById(R.id.tab_1_iv));
        tabivList.add((ImageView) findViewById(R.id.tab_2_iv));

        findViewById(R.id.tab_0_li).setOnClickListener(this);
        final TextView tv = (TextView) findViewById(R.id.tab_0_tv);
        final ImageView iv = (ImageView) findViewById(R.id.tab_0_iv);
        // Pressed state shows the orange text and the _chk icon. Up or cancel goes back to the
        // default colour and icon.
        findViewById(R.id.tab_0_li).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        tv.setTextColor(FAMain.this.getResources().getColor(R.color.bg_orange));
                        iv.setImageDrawable(FAMain.this.getResources().getDrawable(R.drawable.t_ordermanage_chk));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        tv.setTextColor(FAMain.this.getResources().getColor(R.color.txcl_tab_def));
                        iv.setImageDrawable(FAMain.this.getResources().getDrawable(R.drawable.t_ordermanage_def));
                        break;
                    default:
                        break;
                }

                // False keeps the touch unconsumed so onClick still fires for the tap.
                return false;
            }
        });

        findViewById(R.id.tab_1_fr).setOnClickListener(this);
        final TextView tv1 = (TextView) findViewById(R.id.tab_1_tv);
        final ImageView iv1 = (ImageView) findViewById(R.id.tab_1_iv);
        // The publish tab's pressed colour is the default tab colour, and its released colour is
        // white, unlike the other two tabs.
        findViewById(R.id.tab_1_fr).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        tv1.setTextColor(FAMain.this.getResources().getColor(R.color.txcl_tab_def));
                        iv1.setImageDrawable(FAMain.this.getResources().getDrawable(R.drawable.t_publish_chk));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        tv1.setTextColor(FAMain.this.getResources().getColor(R.color.txcl_white));
                        iv1.setImageDrawable(FAMain.this.getResources().getDrawable(R.drawable.t_publish_def));
                        break;
                    default:
                        break;
                }

                return false;
            }
        });

        findViewById(R.id.tab_2_li).setOnClickListener(this);
        final ImageView iv2 = (ImageView) findViewById(R.id.tab_2_iv);
        final TextView tv2 = (TextView) findViewById(R.id.tab_2_tv);
        findViewById(R.id.tab_2_li).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        tv2.setTextColor(FAMain.this.getResources().getColor(R.color.bg_orange));
                        iv2.setImageDrawable(FAMain.this.getResources().getDrawable(R.drawable.t_freightmanage_chk));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        tv2.setTextColor(FAMain.this.getResources().getColor(R.color.txcl_tab_def));
                        iv2.setImageDrawable(FAMain.this.getResources().getDrawable(R.drawable.t_freightmanage_def));
                        break;
                    default:
                        break;
                }

                return false;
            }
        });
    }

    /**
     * Publishing needs two gates: a login id, then a user state of "2" or "3". The state test
     * calls equals on the literals, so a null state falls into the verification branch and shows
     * the AIndividualInfo prompt.
     */
    private void publish() {
        FreightPublisherApp app = (FreightPublisherApp) getApplication();
        String logId = app.getLoginId();

        if (CharacterCheck.isNull(logId)) {
            new SweetAlertDialog(FAMain.this, SweetAlertDialog.WARNING_TYPE).setTitleText("\u8bf7\u5148\u767b\u5f55").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    Intent intent = new Intent();
                    intent.setClass(FAMain.this, ALogin.class);
                    startActivity(intent);

                    sweetAlertDialog.dismiss();
                }
            }).show();
        } else {
            // 审核状态
            String validateState = ((FreightPublisherApp) getApplication()).getUserState();
            // 为3，已提交审核状态; 2审核通过
            if ("2".equals(validateState) || "3".equals(validateState)) {
                // Opened for result with request code 16; onActivityResult has no case for 16.
                startActivityForResult(new Intent(getApplicationContext(), APublishRequire.class), 16);
            } else {
                new SweetAlertDialog(FAMain.this, SweetAlertDialog.WARNING_TYPE).setTitleText("\u8bf7\u5148\u8ba4\u8bc1").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        Intent intent = new Intent();
                        intent.setClass(FAMain.this, AIndividualInfo.class);
                        startActivity(intent);

                        sweetAlertDialog.dismiss();
                    }
                }).show();
            }
        }
    }

    /**
     * Sends the user to the launcher. This activity is not finished, only covered.
     */
    public void goHome() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }

    /**
     * 检查是否需要更新
     */
    public void isCheckUpdate(final Intent i) {
        // Compares the installed version code with the server's freightPublishVersion. versionData
        // must already hold a numeric value there, or getString or parseInt throws. Example:
        // installed 5, server "7" leads to the dialog; server "5" starts the target intent at
        // once.
        int versionCode = G.getVersionCode(getApplicationContext());
        int serviceCode = Integer.parseInt(versionData.getString("freightPublishVersion"));

        if (serviceCode > versionCode) {
            SweetAlertDialog pDialog = new SweetAlertDialog(FAMain.this, SweetAlertDialog.WARNING_TYPE);
            pDialog.setTitleText("\u7248\u672c\u66f4\u65b0");
            pDialog.setConfirmText("\u7acb\u5373\u66f4\u65b0");
            pDialog.setCancelText("\u4ee5\u540e\u518d\u8bf4");
            // Listeners are attached after show, which works because no button press can arrive
            // before this method returns.
            pDialog.show();

            // Cancel goes home, and the intent i is never started on this path.
            pDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    // 退出应用
                    goHome();
                }
            });

            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    // Confirm opens the download URL in whatever app handles ACTION_VIEW for it,
                    // then still starts the target intent.
                    String url = versionData.getString("freightPublishUrl");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);

                    // 子界面
                    startActivity(i);
                }
            });
        } else {
            startActivity(i);
        }
    }

    /**
     * Created on the first _jsonRequest call and reused for later requests.
     */
    RequestQueue mRequestQueue;

    // ----------------------------------------------------------------------------------------------------
    protected interface RequestCallback {
        /**
         * Failure codes passed to onRequestFailed; handleRequestError chooses them from the Volley
         * error type.
         */
        int ERROR_TIMEOUT = 0;
        int ERROR_PARSERESPONSE = 1;
        int ERROR_NOCONNECTION = 2;
        int ERROR_SERVER = 3;
        int ERROR_OTHER = 4;

        void onRequestSuccess(Object response);

        void onRequestFailed(int responseCode, String message);
    }

    /**
     * Queues a JSON request whose reply or error reaches requestCallback on Volley's delivery
     * thread, the main thread by default. A null callback makes both outcomes silent. The tag lets
     * callers cancel the request by tag through the queue.
     */
    public void _jsonRequest(int method, String url, JSONObject data, final Object tag, boolean needWaitToast, final RequestCallback requestCallback) {

        if (null == mRequestQueue) {
            mRequestQueue = SingletonRequestQueue.getInstance(this);
        }

        // data is sent as the JSON body; Volley's JsonObjectRequest treats a null body as a
        // request without one.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(method, url, data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (null != requestCallback) {
                    requestCallback.onRequestSuccess(jsonObject);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                volleyError.printStackTrace();
                handleRequestError(volleyError, requestCallback);
            }
        });
        // Timeout per attempt is 60000 ms, with Volley's default retry count and backoff
        // multiplier.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonRequest.setTag(tag);
        mRequestQueue.add(jsonRequest);
    }

    /**
     * Picks a failure code and a string resource from the error's class. The order matters: in
     * Volley NoConnectionError extends NetworkError, so it is tested before the NetworkError
     * branch. Without that order it would be reported as ERROR_OTHER instead of
     * ERROR_NOCONNECTION.
     */
    private void handleRequestError(VolleyError error, RequestCallback requestCallback) {
        if (null != requestCallback) {
            String msg = "";

            if (error instanceof TimeoutError) {
                msg = getString(R.string.requesterror_timeout);
                requestCallback.onRequestFailed(RequestCallback.ERROR_TIMEOUT, msg);
            } else if (error instanceof ParseError) {
                msg = getString(R.string.requesterror_pasererror);
                requestCallback.onRequestFailed(RequestCallback.ERROR_PARSERESPONSE, msg);
            } else if (error instanceof NoConnectionError) {
                msg = getString(R.string.requesterror_noconnection);
                requestCallback.onRequestFailed(RequestCallback.ERROR_NOCONNECTION, msg);
            } else if (error instanceof ServerError) {
                msg = getString(R.string.requesterror_servererror);
                requestCallback.onRequestFailed(RequestCallback.ERROR_SERVER, msg);
            } else if ((error instanceof AuthFailureError) || (error instanceof NetworkError)) {
                msg = getString(R.string.requesterror_other);
                requestCallback.onRequestFailed(RequestCallback.ERROR_OTHER, msg);
            } else {
                // Any other VolleyError subclass is passed on with its own message, which can be
                // null.
                requestCallback.onRequestFailed(RequestCallback.ERROR_OTHER, error.getMessage());
            }
        }
    }

    // --------------------------------------------------------------------------------//
    static class CitySelectPopupViewHolder {
        /**
         * Caches the inflated popup and its settings so the city grid is built once and only shown
         * again on later calls.
         */
        View layout;
        String[] content;
        int width;
        int height;
        /**
         * The offset is stored as a float although it is set from ints.
         */
        float x;
        float y;
        BaseAdapter adapter;
    }

    /**
     * Same caching as the city holder, for the toolbar menu popup, without content or adapter.
     */
    static class MenuOfMorePopupViewHolder {
        View layout;
        int width;
        int height;
        float x;
        float y;
    }

    /**
     * 检查最新版
     */
    class checkNewestVersionAsyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Runs on a background thread. The result is true only when the server reply parsed and
         * its version code is greater than the installed one. Example: installed 3, server 4 gives
         * true; a failed fetch gives false whatever the versions are.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            int vercode;
            Boolean b;

            if (postCheckNewestVersionCommand2Server()) {
                vercode = G.getVersionCode(FAMain.this.getApplicationContext());
                // The int version code is widened to long before the comparison, so a failed check
                // (-1) is never greater.
                b = m_newVerCode > vercode ? true : false;
            } else {
                b = false;
            }

            return b;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread, so the update dialog can be shown directly.
            if (result) {
                doNewVersionUpdate();
            }
            super.onPostExecute(result);
        }

    }

    private void initUpdateVariable() {
        // Must run on the main thread so the handler is tied to the UI looper.
        m_mainHandler = new Handler();
        m_progressDlg = new ProgressDialog(FAMain.this);
        m_progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        m_progressDlg.setCancelable(false);
        // Both placeholders are filled from progress and max, which downFile sets in kilobytes.
        m_progressDlg.setProgressNumberFormat("%1d Kb/%2d Kb");
        m_progressDlg.setIndeterminate(false);

        // File name used under the external storage root, by downFile when writing and by update
        // when installing.
        m_appNameStr = "hcdh_update.apk";
    }

    /**
     * 向服务器发出申请 获取最新的版本信息
     */
    private Boolean postCheckNewestVersionCommand2Server() {
        // Called from doInBackground. Any exception, from the request or from reading the fields,
        // resets the name and code and returns false. versionData keeps the parsed object if
        // parsing worked but a later field read failed.
        Boolean b;
        String url = "http://203.0.113.10:8080/ylgj/user/getFreightPublishVersion";

        try {
            // Blocks the background thread until UpdateHelper returns the whole reply body.
            StringBuilder sbResponse = UpdateHelper.post_to_server(url);
            versionData = new JSON(sbResponse.toString());
            m_newVerName = versionData.getString("freightPublishName");
            // The version arrives as a string and must parse as a long, otherwise the catch below
            // marks the check as failed.
            m_newVerCode = Long.parseLong(versionData.getString("freightPublishVersion"));
            b = true;
        } catch (Exception e) {
            m_newVerName = "";
            m_newVerCode = -1;
            b = false;
        }

        return b;
    }

    /**
     * Shows the new version name and makes the user choose: confirm starts the download and cancel
     * sends them home. The dialog is not cancelable, so back cannot dismiss it.
     */
    private void doNewVersionUpdate() {
        G.getVersionCode(FAMain.this.getApplicationContext());
        G.getVersionName(FAMain.this.getApplicationContext());
        String str = "\u53d1\u73b0\u65b0\u7248\u672c:V" + m_newVerName + " ," + "\u662f\u5426\u66f4\u65b0\uff1f";

        SweetAlertDialog pDialog = new SweetAlertDialog(FAMain.this, SweetAlertDialog.WARNING_TYPE);
        pDialog.setTitleText(str);
        pDialog.setConfirmText("\u7acb\u5373\u66f4\u65b0");
        pDialog.setCancelText("\u6682\u4e0d\u66f4\u65b0");
        pDialog.setCancelable(false);
        pDialog.show();

        pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                // 下载新版本
                m_progressDlg.setTitle("\u6b63\u5728\u4e0b\u8f7d");
                m_progressDlg.setMessage("\u8bf7\u7a0d\u5019...");
                // The download URL comes from the same versionData that the check filled.
                downFile(versionData.getString("freightPublishUrl"));
            }
        });

        // Declining the update leaves the app through the launcher.
        pDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                // 退出应用
                goHome();
            }
        });

    }

    /**
     * Shows the installed version name in an alert with a single OK button that does nothing
     * beyond closing.
     */
    private void notNewVersionDlgShow() {
        G.getVersionCode(FAMain.this);
        String verName = G.getVersionName(FAMain.this);
        String str = "\u5f53\u524d\u7248\u672c:" + verName + " \u5df2\u662f\u6700\u65b0\u7248,\u65e0\u9700\u66f4\u65b0!";
        Dialog dialog = new AlertDialog.Builder(FAMain.this).setTitle("\u8f6f\u4ef6\u66f4\u65b0").setMessage(str)
                // 设置内容
                .setPositiveButton("\u786e\u5b9a",// 设置确定按钮
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();// 创建
        // 显示对话框
        dialog.show();
    }

    /**
     * Shows the progress dialog, then downloads on a new thread into external storage, replacing
     * any earlier file with the same name. On success the install step is handed back to the main
     * thread through down(). On either caught exception the dialog is dismissed and nothing is
     * installed.
     */
    private void downFile(final String url) {
        m_progressDlg.show();
        new Thread() {
            @Override
            public void run() {
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(url);
                HttpResponse response;

                try {
                    response = client.execute(get);
                    HttpEntity entity = response.getEntity();
                    // Content length is -1 when the server sends no length.
                    long length = entity.getContentLength();
                    // The cast binds before the division. Example: 5242880 bytes gives a max of
                    // 5120 KB, while -1 gives 0.
                    m_progressDlg.setMax((int) length / 1024);
                    InputStream is = entity.getContent();
                    FileOutputStream fos = null;
                    if (is != null) {
                        // The file is written to the external storage root under m_appNameStr, the
                        // same path update reads.
                        File file = new File(Environment.getExternalStorageDirectory(), m_appNameStr);
                        fos = new FileOutputStream(file);
                        byte[] buf = new byte[1024];
                        int ch = -1;
                        int count = 0;
                        // read fills up to 1024 bytes, and only the count actually read is
                        // written.
                        while ((ch = is.read(buf)) != -1) {
                            fos.write(buf, 0, ch);
                            count += ch;
                            // Progress is updated only when the total size is known. Example:
                            // after 3000 bytes the bar shows 2 KB, since the integer division
                            // drops the remainder.
                            if (length > 0) {
                                m_progressDlg.setProgress(count / 1024);
                            }
                        }

                    }
                    fos.flush();
                    if (fos != null) {
                        fos.close();
                    }
                    // Runs on the worker thread; down posts the install step to the UI thread.
                    down();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    m_progressDlg.dismiss(); // Dialog.dismiss may be called from any thread
                } catch (IOException e) {
                    e.printStackTrace();
                    // Same cleanup as above for read or write failures, so the dialog never stays
                    // up after an I/O error.
                    m_progressDlg.dismiss();
                }
            }
        }.start();

    }

    /**
     * Hops to the main thread through m_mainHandler because closing the dialog and starting the
     * installer activity are done from the UI thread.
     */
    private void down() {
        m_mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // cancel closes the progress dialog just as dismiss would, and also fires any
                // cancel listener.
                m_progressDlg.cancel();
                update();
            }
        });
    }

    /**
     * Opens the downloaded APK in the package installer only if its signatures match the installed
     * app. If they do not, the file is deleted and the method returns without telling the user.
     */
    void update() {
        File apk = new File(Environment.getExternalStorageDirectory(), m_appNameStr);
        if (!hasSameSignatures(this, apk)) {
            apk.delete();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type is the standard APK type, so the system routes the intent to the package
        // installer.
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Returns true only if the archive parses, has at least one signature, declares this app's
     * package name, and its signature set equals the installed app's set. Because whole sets are
     * compared, order does not matter, but an extra or missing signer makes the result false.
     */
    static boolean hasSameSignatures(Context context, File apk) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // A file that cannot be parsed as a package, is unsigned, or is built for another package
        // fails here, before the installed app is even looked up.
        if (archive == null || archive.signatures == null || archive.signatures.length == 0 || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null) {
                return false;
            }
            // HashSet equality relies on Signature.equals, which compares the signature bytes.
            return new HashSet<Signature>(Arrays.asList(installed.signatures)).equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package not being found is treated as a mismatch.
            return false;
        }
    }
}
