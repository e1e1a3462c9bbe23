/*
 * onCreate builds the result list and the geocoder. search, started from the keyboard's search
 * action or the search button, sends the trimmed text to AMap's asynchronous geocoder.
 * onGeocodeSearched then refills two lists kept in step, mResults with the addresses and mAdapter
 * with their display text, so a tapped row's position indexes the matching address.
 */
package raldano.freightpublisher.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds a detailed address in the city of the extra "city": the user types it, it is geocoded
 * in that city, and a tap on a found address returns it with RESULT_OK as "ADDRESS" (the full
 * address) and "LNL" ("latitude,longitude"). The extra "flag" is true for the loading address,
 * false for the unloading one.
 */
public class PoiKeywordSearchActivity extends MAct implements View.OnClickListener,
        GeocodeSearch.OnGeocodeSearchListener {

    String mCity;
    EditText _et_keyword;
    ListView _lv_result;
    /**
     * Parallel to mAdapter's strings: row i of the list view is mResults.get(i), so both must be
     * cleared and filled together.
     */
    final List<GeocodeAddress> mResults = new ArrayList<GeocodeAddress>();
    ArrayAdapter<String> mAdapter;
    GeocodeSearch mGeocodeSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_poikeywordsearch);
        mCity = getIntent().getStringExtra("city");
        // A missing city becomes "", so the city label and the GeocodeQuery never get null.
        if (mCity == null) {
            mCity = "";
        }
        // With no "flag" extra the default true titles the screen for the loading address.
        boolean loading = getIntent().getBooleanExtra("flag", true);
        _initBackActionBar(loading ? "装货地址" : "卸货地址");

        ((TextView) findViewById(R.id._tv_city)).setText(mCity);
        _et_keyword = (EditText) findViewById(R.id._et_keyword);
        _et_keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; other editor actions keep their default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id._bt_search).setOnClickListener(this);

        _lv_result = (ListView) findViewById(R.id._lv_result);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                new ArrayList<String>());
        _lv_result.setAdapter(mAdapter);
        _lv_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GeocodeAddress address = mResults.get(position);
                LatLonPoint p = address.getLatLonPoint();
                Intent data = new Intent();
                data.putExtra("ADDRESS", address.getFormatAddress());
                // Latitude comes first here, e.g. "31.2,121.5", the reverse order of the
                // "(lng,lat)" text that FreightPublisherApp.gps2km reads.
                data.putExtra("LNL", p.getLatitude() + "," + p.getLongitude());
                setResult(RESULT_OK, data);
                finish();
            }
        });

        mGeocodeSearch = new GeocodeSearch(this);
        mGeocodeSearch.setOnGeocodeSearchListener(this);
    }

    void search() {
        String keyword = _et_keyword.getText().toString().trim();
        // Empty or whitespace-only input is refused with a toast and sends no query.
        if (keyword.length() == 0) {
            Toast.makeText(this, "请输入详细地址", Toast.LENGTH_SHORT).show();
            return;
        }
        mGeocodeSearch.getFromLocationNameAsyn(new GeocodeQuery(keyword, mCity));
    }

    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
        // Old results are dropped first, so a failed or empty search leaves an empty list instead
        // of stale rows that no longer match mResults.
        mResults.clear();
        mAdapter.clear();
        // Only rCode 0 with a non-null result and address list fills the lists; every other case
        // falls through to the "not found" toast below.
        if (rCode == 0 && result != null && result.getGeocodeAddressList() != null) {
            for (GeocodeAddress a : result.getGeocodeAddressList()) {
                mResults.add(a);
                mAdapter.add(a.getFormatAddress());
            }
        }
        mAdapter.notifyDataSetChanged();
        if (mResults.isEmpty()) {
            Toast.makeText(this, "未找到该地址", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only forward geocoding is requested, so reverse results are ignored.
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id._bt_search:
                search();
                break;
        }
    }
}
