package raldano.freightpublisher.android.sortlistview;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import raldano.freightpublisher.android.MAct;
import raldano.freightpublisher.android.R;

/**
 * The list of cities (R.array.cities). A tap returns the city as "cityName" with RESULT_OK; back
 * returns nothing. The extra "flag" true titles the screen for a departure city.
 */
public class CitySelectActivity extends MAct {

    private String[] cities;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_cityselect);
        boolean departure = getIntent().getBooleanExtra("flag", false);
        _initBackActionBar(departure ? "选择出发地" : "选择城市");

        cities = getResources().getStringArray(R.array.cities);
        ListView lv = (ListView) findViewById(R.id._lv_city);
        lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, cities));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra("cityName", cities[position]);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
