package raldano.freightpublisher.android;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import raldano.freightpublisher.android.util.G;

/**
 * "About us": the app's name and version.
 */
public class AAbout extends MAct implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_about);
        _initActionBar();
        ((TextView) findViewById(R.id._tv_appname)).setText(R.string.app_name);
        ((TextView) findViewById(R.id._tv_version)).setText("版本 " + G.getVersionName(this));
    }

    private void _initActionBar() {
        TextView _tv_center = (TextView) findViewById(R.id._tv_center);
        _tv_center.setVisibility(View.VISIBLE);
        _tv_center.setText("关于我们");

        View _li_left = findViewById(R.id._li_left);
        _li_left.setVisibility(View.VISIBLE);
        _li_left.setOnClickListener(this);
        ((ImageView) findViewById(R.id._iv_left)).setImageResource(R.drawable.img_back);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id._li_left) {
            finish();
        }
    }
}
