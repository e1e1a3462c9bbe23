/*
 * Shows the logged-in user's messages in two tabs, and opens AServerInfo with the full message
 * when a row is tapped. Each time the activity resumes, and on each pull-to-refresh, tabChanged
 * recolors the tab strip, empties the list and calls requestPage1. requestPage1 fetches one batch
 * of messages and sorts them by fromUserId into mPage0ListData and mPage1ListData. It then
 * attaches the adapter of whichever tab is shown when the response arrives. mCurPage and mLastPage
 * are shared by the tab listeners, tabChanged, the response callback and the row click handler.
 */
package raldano.freightpublisher.android;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;

import raldano.freightpublisher.Constants;
import raldano.freightpublisher.FreightPublisherApp;
import raldano.freightpublisher.js.JA;
import raldano.freightpublisher.js.JSON;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AInfoCenter extends MAct implements OnClickListener, Constants {

  ListView _lv;
  View mParent;

  /**
   * Unselected and selected label colors, read from resources in initTabs and applied in
   * tabChanged.
   */
  private int tabdefaulttxcl, tabcheckedtxcl;

  private int _page0PageNumber = 1;
  private int _page0limit = 20;

  /**
   * Sent with every message request. Nothing shown here changes them, so each request asks for
   * page 1 with up to 100 messages.
   */
  private int _page1PageNumber = 1;
  private int _page1limit = 100;

  /**
   * Both lists hold two entries after initTabs; the index of each entry equals the tab number kept
   * in mCurPage.
   */
  private List<TextView> tabtvList = new ArrayList<TextView>();
  private List<View> tabVList = new ArrayList<View>();

  /**
   * Both start at 0, so the first tabChanged colors tab 0 as selected.
   */
  private int mLastPage = 0;
  private int mCurPage = 0;

  /**
   * Refilled by requestPage1: mPage0ListData takes senders "0" and "2", and mPage1ListData takes
   * sender "1".
   */
  JA mPage0ListData = new JA();
  JA mPage1ListData = new JA();

  /**
   * The list numbers are crossed with the tabs. mTab0Adapter reads mPage1ListData and backs tab 0,
   * while mTab1Adapter reads mPage0ListData and backs tab 1. onItemClick must read the same list as
   * the adapter in use, or positions point at the wrong message.
   */
  LVAdapter1 mTab0Adapter = new LVAdapter1(false);
  LVAdapter1 mTab1Adapter = new LVAdapter1(true);

  SwipeRefreshLayout swipeRefreshLayout;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must come before init, which looks up views in this layout.
    setContentView(R.layout.act_infocenter);

    init();

    // Assigned here, before the first onResume, because tabChanged calls setRefreshing on it.
    swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
    swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2,
        R.color.refresh_progress_3);
    swipeRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
      @Override
      public void onRefresh() {
        tabChanged();
      }
    });

  }

  @Override
  protected void onResume() {
    super.onResume();

    // Posted through the handler so the reload runs on a later pass of the main loop; it refetches
    // the list each time the activity returns to the foreground, for example after AServerInfo
    // closes.
    Message m = handler.obtainMessage();
    m.what = 1;
    handler.sendMessage(m);
  }

  private Handler handler = new Handler() {
    public void handleMessage(Message msg) {
      super.handleMessage(msg);

      switch (msg.what) {
      case 1: {
        tabChanged();
        break;
      }
      }
    }
  };

  private void init() {
    mParent = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

    _initActionBar();

    initTabs();

    _lv = (ListView) findViewById(R.id._lv);
    _lv.setOnItemClickListener(new OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Tab 0 rows come from mPage1ListData, matching mTab0Adapter.
        if (mCurPage == 0) {
          // On tab 0 the read request goes out on every tap, even for rows already marked read.
          final JSON j = mPage1ListData.getObject(position);
          String uid = j.getString("id");
          String param = "?id=" + uid;
          _jsonRequest(Request.Method.GET, "http://203.0.113.10:8080/ylgj/user/is_read_message" + param, null, "isMessageRead", true,
              new RequestCallback() {

            @Override
            public void onRequestSuccess(Object result) {
              // Only the local state field changes; the row turns gray the next time the adapter
              // redraws it.
              j.put("state", "1");
            }

            @Override
            public void onRequestFailed(int errorCode, String msg) {
            }

          });
          // Started at once, without waiting for the read request, so the "data" extra still
          // carries the state the row had when it was tapped.
          Intent i = new Intent(getApplicationContext(), AServerInfo.class);
          i.putExtra("data", j.toString());
          startActivity(i);
        } else {
          final JSON j = mPage0ListData.getObject(position);
          // Tab 1 only sends the read request for rows whose state is not already "1".
          if (!j.getString("state").equals("1")) {
            String uid = j.getString("id");
            String param = "?id=" + uid;
            _jsonRequest(Request.Method.GET, "http://203.0.113.10:8080/ylgj/user/is_read_message" + param, null, "isMessageRead", true,
                new RequestCallback() {

                  @Override
                  public void onRequestSuccess(Object result) {
                    j.put("state", "1");
                  }

                  @Override
                  public void onRequestFailed(int errorCode, String msg) {
                  }

                });

          }
          Intent i = new Intent(getApplicationContext(), AServerInfo.class);
          i.putExtra("data", j.toString());
          startActivity(i);
        }

      }
    });

  }

  private void _initActionBar() {
    // The left button closes the activity through onClick; the centre shows the screen title.
    ImageView ivLeft = (ImageView) findViewById(R.id._iv_left);
    View liLeft = findViewById(R.id._li_left);
    ivLeft.setImageResource(R.drawable.img_cancel);
    liLeft.setVisibility(View.VISIBLE);
    liLeft.setOnClickListener(this);

    TextView _tv_center = ((TextView) findViewById(R.id._tv_center));
    _tv_center.setVisibility(View.VISIBLE);
    _tv_center.setText(R.string.infocenter);
  }

  private void initTabs() {
    tabtvList.add((TextView) findViewById(R.id.tab_0_tv));
    tabtvList.add((TextView) findViewById(R.id.tab_1_tv));

    tabVList.add(findViewById(R.id.tab_0_li));
    tabVList.add(findViewById(R.id.tab_1_li));

    for (int i = 0; i < tabVList.size(); i++) {
      // Each listener keeps its own index, which becomes mCurPage when its tab is tapped.
      tabVList.get(i).setOnClickListener(new TabOnClickListener(i));
    }
    Resources res = getResources();
    tabdefaulttxcl = res.getColor(R.color.tvcl_content_color);
    tabcheckedtxcl = res.getColor(R.color.txcl_orange);
  }

  /**
   * A true flag means tab 0. Both lists are always refilled from the response, and the adapter of
   * the tab shown when it arrives is attached. Nothing is sent when there is no login id.
   */
  private void requestPage1(final boolean flag) {
    String id = ((FreightPublisherApp) getApplication()).getLoginId();
    String tempFlag;
    if (flag)
      tempFlag = "1";
    else
      tempFlag = "0";
    if (id != null) {
      // With login id 7 and flag true this gives "?id=7&pageNumber=1&limit=100&flag=1".
      String param = "?id=" + id + "&pageNumber=" + _page1PageNumber + "&limit=" + _page1limit + "&flag=" + tempFlag;
      this._jsonRequest(Request.Method.GET, "http://203.0.113.10:8080/ylgj/user/message" + param, null, "EvaluateFromMe", false,
          new RequestCallback() {
        @Override
        public void onRequestSuccess(Object result) {
          // The spinner stops on any response. If state is not "0", the lists keep their old
          // content and the list stays without an adapter, because tabChanged set it to null.
          swipeRefreshLayout.setRefreshing(false);
          JSON j = new JSON((JSONObject) result);
          if (j.getString("state").equals("0")) {
            JA ja = new JA(j.getString("messageList"));
            mPage0ListData.clear();
            mPage1ListData.clear();
            // split messages by sender type into the two tab lists
            for (int i = 0; i < ja.length(); i++) {
              // A fromUserId of 0 or 2 goes to mPage0ListData and a fromUserId of 1 to
              // mPage1ListData; any other sender is dropped.
              if ("0".equals(ja.getObject(i).getString("fromUserId")) || "2".equals(ja.getObject(i).getString("fromUserId"))) {
                mPage0ListData.add(ja.getObject(i));
              } else if ("1".equals(ja.getObject(i).getString("fromUserId"))) {
                mPage1ListData.add(ja.getObject(i));
              }
            }

            // mCurPage is read when the response arrives, not when it was sent, so a tab switch
            // made in between still gets its own adapter.
            if (mCurPage == 0) {
              mTab0Adapter.notifyDataSetChanged();
              _lv.setAdapter(mTab0Adapter);
            } else {
              mTab1Adapter.notifyDataSetChanged();
              _lv.setAdapter(mTab1Adapter);
            }
          }
        }

        @Override
        public void onRequestFailed(int errorCode, String msg) {
          swipeRefreshLayout.setRefreshing(false);
        }
      });
    } else {
      swipeRefreshLayout.setRefreshing(false);
    }
  }

  private void tabChanged() {
    // Detaching the adapter keeps rows from being tapped while the lists are being refilled.
    _lv.setAdapter(null);
    // On the first call both indexes are 0; the checked color is applied second, so it wins.
    tabtvList.get(mLastPage).setTextColor(tabdefaulttxcl);
    tabtvList.get(mCurPage).setTextColor(tabcheckedtxcl);

    // Cleared by either callback in requestPage1, or there at once when nothing is sent.
    swipeRefreshLayout.setRefreshing(true);
    // Only tabs 0 and 1 exist; any other index would leave the spinner running with no request
    // sent.
    if (mCurPage == 0) {
      findViewById(R.id.source_bottom).setBackgroundColor(getResources().getColor(R.color.bg_orange));
      findViewById(R.id.service_bottom).setBackgroundColor(getResources().getColor(R.color.bg_gray));
      findViewById(R.id.tab_0_li).setBackgroundColor(getResources().getColor(R.color.bg_orange_sel));
      findViewById(R.id.tab_1_li).setBackgroundColor(getResources().getColor(R.color.bg_white));

      requestPage1(true);
    } else if (mCurPage == 1) {
      findViewById(R.id.source_bottom).setBackgroundColor(getResources().getColor(R.color.bg_gray));
      findViewById(R.id.service_bottom).setBackgroundColor(getResources().getColor(R.color.bg_orange));
      findViewById(R.id.tab_0_li).setBackgroundColor(getResources().getColor(R.color.bg_white));
      findViewById(R.id.tab_1_li).setBackgroundColor(getResources().getColor(R.color.bg_orange_sel));

      requestPage1(false);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    // left
    case R.id._li_left: {
      finish();
      break;
    }
    }
  }

  private class TabOnClickListener implements OnClickListener {
    private int index;

    public TabOnClickListener(int index) {
      this.index = index;
    }

    @Override
    public void onClick(View v) {
      // Tapping the tab already shown does nothing; pull-to-refresh is the way to reload it.
      if (index != mCurPage) {
        mLastPage = mCurPage;
        mCurPage = index;

        tabChanged();
      }
    }
  }

  private class LVAdapter1 extends BaseAdapter {
    ViewHolder1 holder;
    /**
     * True reads mPage0ListData and false reads mPage1ListData, in both getView and getCount.
     */
    boolean flag = true;

    LVAdapter1(boolean _flag) {
      flag = _flag;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      // A new row view gets a holder stored as its tag; a recycled row reuses the holder from its
      // tag.
      if (convertView == null) {
        holder = new ViewHolder1();
        convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.il_infocenter_serverinfo, null);
        holder._tv_time = (TextView) convertView.findViewById(R.id._tv_time);
        holder._tv_content = (TextView) convertView.findViewById(R.id._tv_content);

        convertView.setTag(holder);
      }
      holder = (ViewHolder1) convertView.getTag();

      JSON json;
      if (flag)
        json = mPage0ListData.getObject(position);
      else
        json = mPage1ListData.getObject(position);
      if (json != null) {

        // Both branches set boldness and color, so a recycled row never keeps the style of a
        // previous message; state "0" is drawn bold black and every other state regular gray.
        if (json.getString("state").equals("0")) {
          TextPaint tp = holder._tv_time.getPaint();
          tp.setFakeBoldText(true);
          TextPaint tctp = holder._tv_content.getPaint();
          tctp.setFakeBoldText(true);

          holder._tv_time.setTextColor(Color.BLACK);
          holder._tv_content.setTextColor(Color.BLACK);
        } else {
          TextPaint tp = holder._tv_time.getPaint();
          tp.setFakeBoldText(false);
          TextPaint tctp = holder._tv_content.getPaint();
          tctp.setFakeBoldText(false);

          holder._tv_time.setTextColor(Color.GRAY);
          holder._tv_content.setTextColor(Color.GRAY);
        }

        holder._tv_time.setText(json.getString("createDate"));
        holder._tv_content.setText(json.getString("message"));
      }

      return convertView;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public Object getItem(int position) {
      return position;
    }

    @Override
    public int getCount() {
      // Uses the same list as getView, so every position it produces is a valid index there.
      return flag ? mPage0ListData.length() : mPage1ListData.length();
    }

  }

  /**
   * Caches the two text views of one row so getView does not search for them again.
   */
  static class ViewHolder1 {
    TextView _tv_time;
    TextView _tv_content;
  }

}
