/*
 * Lists the vehicles the logged-in user follows, reusing the evaluation screen layout and its row
 * layout. onCreate loads the vehicle-type names and sends one GET for page 1 with a limit of 20. A
 * state "0" reply replaces the list data and refreshes the adapter. Each row fills its text views
 * from one entry and shows the vehicle type by using carType as an index into the vehicletypes
 * string array. Tapping a row does nothing.
 */
package raldano.freightpublisher.android;

import android.os.Bundle;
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
import raldano.freightpublisher.widget.MToast;
import raldano.freightpublisher.widget.pullview.PullView;

import org.json.JSONObject;

public class AMyFollow extends MAct implements View.OnClickListener, Constants {
    View mParent;
    PullView _pv;
    ListView _lv;
    LVAdapter mLVAdapter;

    /**
     * Paging values for the query string; request uses the page-0 pair.
     */
    private int _page0PageNumber = 1;
    private int _page0limit = 20;
    private int _page1PageNumber = 1;
    private int _page1limit = 20;
    /**
     * Replaced as a whole on each successful reply; the adapter reads it by position.
     */
    JA mListData = new JA();
    /**
     * Loaded in onCreate before request is sent; getView uses it to turn carType into a name.
     */
    String[] mCarTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_evaluate);

        init();

        mCarTypes = getResources().getStringArray(R.array.vehicletypes);
        request();
    }

    private void init() {
        // The first child of the activity's content frame, which is the root of the inflated
        // layout.
        mParent = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        _initActionBar();

        mLVAdapter = new LVAdapter();
        _lv = (ListView) findViewById(R.id._lv);
        _lv.setAdapter(mLVAdapter);
        _lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });


        _pv = (PullView) findViewById(R.id._pv);
    }

    private void _initActionBar() {
        final ImageView ivLeft = (ImageView) findViewById(R.id._iv_left);
        View liLeft = findViewById(R.id._li_left);
        ivLeft.setImageResource(R.drawable.img_cancel);
        liLeft.setVisibility(View.VISIBLE);
        liLeft.setOnClickListener(this);

        TextView _tv_center = (TextView) findViewById(R.id._tv_center);
        _tv_center.setVisibility(View.VISIBLE);
        _tv_center.setText(R.string.myfollow);
    }

    /**
     * Returns without a request when there is no login id. With id "42" the query is
     * "?fbzId=42&type=1&pageNumber=1&limit=20".
     */
    private void request() {
        final String id = ((FreightPublisherApp) getApplication()).getLoginId();

        if (id == null) return;

        String param = "?fbzId=" + id + "&type=" + 1 + "&pageNumber=" + _page0PageNumber + "&limit=" + _page0limit;
        _jsonRequest(Request.Method.GET, "http://203.0.113.10:8080/ylgj/user/follow_list" + param, null, "EvaluateToMe", true, new RequestCallback() {
            @Override
            public void onRequestSuccess(Object result) {
                JSON j = new JSON((JSONObject) result);
                if (j.getString("state").equals("0")) {
                    // Replaces the list rather than appending, so only the latest reply is shown.
                    mListData = new JA(j.getString("follows"));
                    mLVAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onRequestFailed(int errorCode, String msg) {
                // Shows the failure message in a toast with an alert icon and a duration argument
                // of 10000.
                MToast.makeMToast(getApplicationContext(), R.drawable.img_alert, msg, 10000).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id._li_left:
                finish();
                break;
        }
    }

    /**
     * The row count comes from mListData. getItem and getItemId both return the position, not the
     * row data.
     */
    private class LVAdapter extends BaseAdapter {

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

        /**
         * A single holder field shared by all getView calls; it is reloaded from the row's tag
         * each time.
         */
        ViewHolder holder;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated only when no recycled view is passed in; the holder is stored as
            // the view's tag so the view lookups run once per row.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.il_evaluate, null);

                holder._tv_vehiclebrand = (TextView) convertView.findViewById(R.id._tv_vehiclebrand);
                holder._tv_vehiclecapacity = (TextView) convertView.findViewById(R.id._tv_vehiclecapacity);
                holder._tv_vehicletype_ = (TextView) convertView.findViewById(R.id._tv_vehicletype_);
                holder._tv_containertype = (TextView) convertView.findViewById(R.id._tv_containertype);
                holder._tv_affiliatedunit = (TextView) convertView.findViewById(R.id._tv_affiliatedunit);
                holder._tv_vehiclelength = (TextView) convertView.findViewById(R.id._tv_vehiclelength);
                holder._tv_vehiclewidth = (TextView) convertView.findViewById(R.id._tv_vehiclewidth);
                holder._tv_vehicleheight = (TextView) convertView.findViewById(R.id._tv_vehicleheight);
                holder._tv_phone = (TextView) convertView.findViewById(R.id._tv_phone);
                convertView.setTag(holder);
            }
            // Reading the tag each time means a recycled row uses its own holder, not the one left
            // from the previous call.
            holder = (ViewHolder) convertView.getTag();

            JSON json = mListData.getObject(position);
            // For a null entry nothing is set, so a recycled row keeps its previous text.
            if (json != null) {
                holder._tv_vehiclecapacity.setText(json.getString("carLoad"));
                String carType = json.getString("carType");
                // A missing carType falls back to index 0. "2" shows mCarTypes[2], a non-numeric
                // value throws NumberFormatException from parseInt, and an index past the array's
                // end throws ArrayIndexOutOfBoundsException.
                if (CharacterCheck.isNull(carType)) {
                    carType = "0";
                }
                holder._tv_vehicletype_.setText(mCarTypes[Integer.parseInt(carType)]);
                holder._tv_affiliatedunit.setText(json.getString("carOwner"));
                holder._tv_vehiclelength.setText(json.getString("vlength"));
                holder._tv_vehiclewidth.setText(json.getString("vwidth"));
                holder._tv_vehicleheight.setText(json.getString("vheight"));
                holder._tv_phone.setText(json.getString("tel"));
            }

            return convertView;
        }
    }

    /**
     * Holds the text views found once per inflated row, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView _tv_vehiclebrand, _tv_vehiclecapacity, _tv_vehicletype_, _tv_containertype, _tv_affiliatedunit,
                _tv_vehiclelength, _tv_vehiclewidth, _tv_vehicleheight, _tv_phone;
    }
}
