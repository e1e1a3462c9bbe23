/*
 * Shows the about screen with a back-only title bar, the app name from resources and the version
 * name from G, which is empty when the package lookup fails.
 */
package raldano.freightpublisher.android;

import android.os.Bundle;
import android.widget.TextView;

import raldano.freightpublisher.android.util.G;

/**
 * "About us": the app's name and version.
 */
public class AAbout extends MAct {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_about);
        _initBackActionBar("关于我们");
        ((TextView) findViewById(R.id._tv_appname)).setText(R.string.app_name);
        ((TextView) findViewById(R.id._tv_version)).setText("版本 " + G.getVersionName(this));
    }
}
