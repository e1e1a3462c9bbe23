/*
 * Shows evaluations in two tabs: tab 0 loads the to_me list and tab 1 the from_me list for the
 * logged-in id. mCurPage selects the tab. tabChanged recolours the tabs and calls requestPage0 or
 * requestPage1, whose callbacks point mListData at the new rows and install the matching adapter.
 * Both adapters and the row click read mListData. tabChanged runs on every resume through a
 * handler message, on each tab click and on pull-to-refresh. Tapping a row opens AEvaluateDetail
 * with that row's JSON.
 */
package raldano.freightpublisher.android;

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
import android.widget.CheckBox;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AEvaluate extends MAct implements View.OnClickListener, Constants {
    ListView _lv;
    /**
     * Latest downloaded rows per tab; whichever tab was loaded last is also what mListData refers
     * to.
     */
    JA mEvaluatesPage0, mEvaluatesPage1;
    LVAdapter mLVAdapter;
    LVAdapter1 mLVAdapter1;
    View mParent;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Page number and limit are fixed at 1 and 20, and nothing in this class changes them, so each
     * request asks for the first 20 entries.
     */
    private int _page0PageNumber = 1, _page0limit = 20;
    private int _page1PageNumber = 1, _page1limit = 20;
    private List<TextView> tabtvList = new ArrayList<>();
    private List<View> tabVList = new ArrayList<>();
    /**
     * Tab indexes, 0 or 1, used directly to index tabtvList. Only tab clicks update mLastPage.
     */
    private int mLastPage = 0;
    private int mCurPage = 0;
    /**
     * Rows of the list now on screen. The adapter count, the row binding and the item click all
     * read it, so a row position always maps to the data that drew it.
     */
    JA mListData = new JA();
    private int tabdefaulttxcl;
    private int tabcheckedtxcl;


    /**
     * Created during construction on the main thread, so the message is handled there. Posting
     * from onResume defers the reload until after onResume returns.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    tabChanged();
                    break;
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_evaluate);

        init();
        // tabChanged uses this layout, and its first call arrives through the message posted in
        // onResume, which runs after onCreate has set it.
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                tabChanged();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume refreshes the current tab, for example after returning from the
        // detail screen.
        Message m = handler.obtainMessage();
        m.what = 1;
        handler.sendMessage(m);
    }

    private void init() {
        mParent = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        _initActionBar();
        initTabs();

        _lv = (ListView) findViewById(R.id._lv);
        _lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getApplicationContext(), AEvaluateDetail.class);
                intent.putExtra("data", mListData.getObject(i).toString());
                // The extra is only added for tab 0 rows, so the detail screen can tell the two
                // kinds apart by its presence.
                if (mCurPage == 0)
                    intent.putExtra("EvaluateToMe", true);
                startActivity(intent);
            }
        });
    }


    private void _initActionBar() {
        ImageView ivLeft = (ImageView) findViewById(R.id._iv_left);
        View liLeft = findViewById(R.id._li_left);
        ivLeft.setImageResource(R.drawable.img_cancel);
        liLeft.setVisibility(View.VISIBLE);
        liLeft.setOnClickListener(this);
        TextView _tv_center = (TextView) findViewById(R.id._tv_center);
        _tv_center.setVisibility(View.VISIBLE);
        _tv_center.setText("评价管理");
    }

    private void initTabs() {
        tabtvList.add((TextView) findViewById(R.id.tab_0_tv));
        tabtvList.add((TextView) findViewById(R.id.tab_1_tv));
        tabVList.add(findViewById(R.id.tab_0_li));
        tabVList.add(findViewById(R.id.tab_1_li));
        // Each tab container gets a listener carrying its position, which becomes mCurPage when
        // clicked.
        for (int i = 0; i < tabVList.size(); i++) {
            tabVList.get(i).setOnClickListener(new TabOnClickListener(i));
        }
        Resources res = getResources();
        tabdefaulttxcl = res.getColor(R.color.tvcl_content_color);
        tabcheckedtxcl = res.getColor(R.color.txcl_orange);
    }

    private class TabOnClickListener implements View.OnClickListener {
        private int index = 0;

        public TabOnClickListener(int i) {
            index = i;
        }

        public void onClick(View v) {
            // Keeps the previous tab so tabChanged can reset its colour. Clicking the tab already
            // shown sets both to the same index, and it stays highlighted because the highlight is
            // applied second.
            mLastPage = mCurPage;
            mCurPage = index;
            tabChanged();
        }

    }

    /**
     * Nothing is requested when no login id is stored.
     */
    private void requestPage0() {
        String id = ((FreightPublisherApp) getApplication()).getLoginId();
        if (id != null) {
            // With id 42 this gives "?fbzId=42&pageNumber=1&limit=20".
            String param = "?fbzId=" + id + "&pageNumber=" + _page0PageNumber + "&limit=" + _page0limit;
            String url = "http://203.0.113.10:8080/ylgj/comment/fbz/to_me" + param;
            _jsonRequest(Request.Method.GET, url, null, "EvaluateToMe", false, new RequestCallback() {
                @Override
                public void onRequestSuccess(Object result) {
                    // The spinner started by tabChanged is stopped on success and on failure,
                    // before the state check.
                    swipeRefreshLayout.setRefreshing(false);
                    JSON j = new JSON((JSONObject) result);
                    // The mCurPage check drops a response that arrives after the user switched to
                    // tab 1, so its rows never replace the other tab's list.
                    if (j.getString("state").equals("0") && mCurPage == 0) {
                        // The "comments" field is read as text and parsed into a JA.
                        mEvaluatesPage0 = new JA(j.getString("comments"));
                        mListData = mEvaluatesPage0;
                        mLVAdapter = new LVAdapter();
                        _lv.setAdapter(mLVAdapter);
                        mLVAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onRequestFailed(int errorCode, String msg) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }


    /**
     * Same flow as requestPage0, for the from_me list, tab 1 and LVAdapter1.
     */
    private void requestPage1() {
        String id = ((FreightPublisherApp) getApplication()).getLoginId();
        if (id != null) {
            String param = "?fbzId=" + id + "&pageNumber=" + _page1PageNumber + "&limit=" + _page1limit;
            String url = "http://203.0.113.10:8080/ylgj/comment/fbz/from_me" + param;
            _jsonRequest(Request.Method.GET, url, null, "EvaluateFromMe", false, new RequestCallback() {
                @Override
                public void onRequestSuccess(Object result) {
                    swipeRefreshLayout.setRefreshing(false);
                    JSON j = new JSON((JSONObject) result);
                    if (j.getString("state").equals("0") && mCurPage == 1) {
                        mEvaluatesPage1 = new JA(j.getString("comments"));
                        mListData = mEvaluatesPage1;
                        mLVAdapter1 = new LVAdapter1();
                        _lv.setAdapter(mLVAdapter1);
                        mLVAdapter1.notifyDataSetChanged();
                    }
                }

                @Override
                public void onRequestFailed(int errorCode, String msg) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Read-only rows for tab 0: a score, the comment text and four flags read under the keys
     * trueness, response, pay and attitude.
     */
    private class LVAdapter extends BaseAdapter {
        ViewHolder holder;

        @Override
        public int getCount() {
            return mListData.length();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position, not the row; the row data is read from mListData directly.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Only new rows are inflated and get their child views cached in a ViewHolder tag;
            // recycled rows reuse the cached views.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                convertView = inflater.inflate(R.layout.il_evaluate, null);
                holder._ra_score = (RatingBar) convertView.findViewById(R.id._ra_score);
                holder._et_content = (TextView) convertView.findViewById(R.id._et_comment);
                holder._ck_sourceDescripe = (CheckBox) convertView.findViewById(R.id._ck_sourceDescripe);
                holder._ck_response = (CheckBox) convertView.findViewById(R.id._ck_response);
                holder._ck_pay = (CheckBox) convertView.findViewById(R.id._ck_pay);
                holder._ck_attitude = (CheckBox) convertView.findViewById(R.id._ck_attitude);
                convertView.setTag(holder);
            }
            // The holder field is reloaded from the tag on every call, so it only ever refers to
            // the row being bound.
            holder = (ViewHolder) convertView.getTag();
            JSON json = mListData.getObject(i);
            if (json != null) {
                holder._et_content.setText(json.getString("content"));
                String score = json.getString("score");
                // An empty or missing score (per CharacterCheck.isNull) shows zero stars;
                // otherwise the text is parsed, so "4" gives 4.0.
                holder._ra_score.setRating(CharacterCheck.isNull(score) ? 0 : Float.parseFloat(score));
                String sourceDes = json.getString("trueness");
                String response = json.getString("response");
                String pay = json.getString("pay");
                String attitude = json.getString("attitude");

                // A flag shows as checked only for the exact text "1".
                holder._ck_sourceDescripe.setChecked(sourceDes.equals("1"));

                holder._ck_response.setChecked(response.equals("1"));

                holder._ck_pay.setChecked(pay.equals("1"));

                holder._ck_attitude.setChecked(attitude.equals("1"));

                // Disabling the widgets makes the row display-only, so tapping a star or box does
                // not change it.
                holder._ra_score.setEnabled(false);
                holder._et_content.setEnabled(false);
                holder._ck_sourceDescripe.setEnabled(false);
                holder._ck_response.setEnabled(false);
                holder._ck_pay.setEnabled(false);
                holder._ck_attitude.setEnabled(false);
            }
            return convertView;
        }
    }

    static class ViewHolder {
        RatingBar _ra_score;
        TextView _et_content;
        CheckBox _ck_sourceDescripe;
        CheckBox _ck_response;
        CheckBox _ck_attitude;
        CheckBox _ck_pay;
    }

    /**
     * Tab 1 rows: same binding as LVAdapter but with its own layout and the keys service and
     * onTime, the four keys ADoEvaluate submits.
     */
    private class LVAdapter1 extends BaseAdapter {
        ViewHolder1 holder;

        @Override
        public int getCount() {
            return mListData.length();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                holder = new ViewHolder1();
                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                convertView = inflater.inflate(R.layout.il_from_me_evaluate, null);
                holder._ra_score = (RatingBar) convertView.findViewById(R.id._ra_score);
                holder._et_content = (TextView) convertView.findViewById(R.id._et_comment);
                holder._ck_carDescripe = (CheckBox) convertView.findViewById(R.id._ck_carDescripe);
                holder._ck_response = (CheckBox) convertView.findViewById(R.id._ck_response);
                holder._ck_service = (CheckBox) convertView.findViewById(R.id._ck_service);
                holder._ck_deliveryTime = (CheckBox) convertView.findViewById(R.id._ck_deliveryTime);
                convertView.setTag(holder);
            }
            holder = (ViewHolder1) convertView.getTag();
            JSON json = mListData.getObject(i);
            if (json != null) {
                holder._et_content.setText(json.getString("content"));
                String score = json.getString("score");
                // Same score rule as LVAdapter: empty gives zero stars, otherwise the text is
                // parsed.
                holder._ra_score.setRating(CharacterCheck.isNull(score) ? 0 : Float.parseFloat(score));
                String carDes = json.getString("trueness");
                String response = json.getString("response");
                String service = json.getString("service");
                String onTime = json.getString("onTime");

                holder._ck_carDescripe.setChecked(carDes.equals("1"));

                holder._ck_response.setChecked(response.equals("1"));

                holder._ck_service.setChecked(service.equals("1"));

                holder._ck_deliveryTime.setChecked(onTime.equals("1"));

                holder._ra_score.setEnabled(false);
                holder._et_content.setEnabled(false);
                holder._ck_carDescripe.setEnabled(false);
                holder._ck_response.setEnabled(false);
                holder._ck_service.setEnabled(false);
                holder._ck_deliveryTime.setEnabled(false);
            }
            return convertView;
        }
    }

    static class ViewHolder1 {
        RatingBar _ra_score;
        TextView _et_content;
        CheckBox _ck_carDescripe;
        CheckBox _ck_response;
        CheckBox _ck_service;
        CheckBox _ck_deliveryTime;
    }

    /**
     * Shared by tab clicks, resume and refresh. It resets the previous tab's text colour,
     * highlights the current one, starts the spinner, recolours the indicator bars and tab
     * backgrounds, and then requests that tab's data. Only indexes 0 and 1 are handled.
     */
    private void tabChanged() {
        tabtvList.get(mLastPage).setTextColor(tabdefaulttxcl);
        tabtvList.get(mCurPage).setTextColor(tabcheckedtxcl);
        swipeRefreshLayout.setRefreshing(true);

        if (mCurPage == 0) {
            findViewById(R.id.tome_bottom).setBackgroundColor(getResources().getColor(R.color.bg_orange));
            findViewById(R.id.fromme_bottom).setBackgroundColor(getResources().getColor(R.color.bg_gray));
            findViewById(R.id.tab_0_li).setBackgroundColor(getResources().getColor(R.color.bg_orange_sel));
            findViewById(R.id.tab_1_li).setBackgroundColor(getResources().getColor(R.color.bg_white));
            requestPage0();
        } else if (mCurPage == 1) {
            findViewById(R.id.tome_bottom).setBackgroundColor(getResources().getColor(R.color.bg_gray));
            findViewById(R.id.fromme_bottom).setBackgroundColor(getResources().getColor(R.color.bg_orange));
            findViewById(R.id.tab_0_li).setBackgroundColor(getResources().getColor(R.color.bg_white));
            findViewById(R.id.tab_1_li).setBackgroundColor(getResources().getColor(R.color.bg_orange_sel));
            requestPage1();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the left action-bar slot is handled here; tab clicks use TabOnClickListener.
        switch (view.getId()) {
            case R.id._li_left:
                finish();
                break;
        }
    }
}
