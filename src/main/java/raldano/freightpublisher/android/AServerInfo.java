/*
 * Displays one info-center message. The "data" extra is parsed as JSON, and its createDate and
 * message fields fill two TextViews; the action bar shows a cancel icon that finishes the
 * activity.
 */
package raldano.freightpublisher.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import raldano.freightpublisher.Constants;
import raldano.freightpublisher.js.JSON;

public class AServerInfo extends MAct implements Constants {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_serverinfodetail);
		_initActionBar();
		Intent i = getIntent();
		// The fields are read once, at creation; nothing here refreshes them later.
		JSON json = new JSON(i.getStringExtra("data"));
		((TextView)findViewById(R.id._tv_time)	  ).setText(json.getString("createDate"));
		((TextView)findViewById(R.id._tv_content)).setText(json.getString("message"));
	}
	private void _initActionBar() {
		ImageView ivLeft = (ImageView) findViewById(R.id._iv_left);
		View liLeft = findViewById(R.id._li_left);

		ivLeft.setImageResource(R.drawable.img_cancel);

		liLeft.setVisibility(View.VISIBLE);
		liLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AServerInfo.this.finish();
			}
		});
		TextView _tv_center = (TextView) findViewById(R.id._tv_center);
		_tv_center.setVisibility(View.VISIBLE);
		_tv_center.setText(R.string.infocenter);
	
	}

}
