/*
 * Shows the car photos downloaded from the "urlA" and "urlB" intent extras in a swipeable gallery
 * with two page-indicator dots, and closes when the photo area or the back button is tapped.
 * onCreate starts an asynchronous GetNetWorkImage download, and its result goes to showImage.
 * showImage looks up the gallery and dots, installs an ImageZoomAdapter and registers the
 * selection listener that moves the highlighted dot. A TimerTask and Handler pair can step the
 * gallery forward: the task computes the next index and the handler applies it.
 */
package raldano.freightpublisher.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import raldano.freightpublisher.android.adapter.ImageZoomAdapter;
import raldano.freightpublisher.android.util.GetNetWorkImage;
import raldano.freightpublisher.widget.MatrixImageView;
import raldano.freightpublisher.widget.gallery.UGallery;

import java.util.TimerTask;

public class ViewCarPic extends MAct implements View.OnClickListener {
	 private UGallery mGallery;
     private View view;
	 private ImageView[] mImageViewIds;
	 private static final int IMAGE_COUNT = 2;                                //固定的页数指示小圆点的个数
	 private Bitmap[] mImageBitmap;
	 private MatrixImageView imageView;
	 private int index = 0;
	 int flag = 1;
	 
	 //将画廊切换到下一张
	 private TimerTask task = new TimerTask() {
	    @Override
	    public void run() {
	     Message message = new Message();
	     message.what = 1;
	     // Reads the current position and adds one, so selected item 0 gives index 1. The value
	     // passes through the shared index field because the selection itself is applied by the
	     // handler, not on the timer's thread.
	     index = mGallery.getSelectedItemPosition();
	     index++;
	     handler.sendMessage(message);
	    }
	 };
	 
	 /**
	  * Built with the no-argument constructor, it runs on the looper of the thread that creates
	  * the activity, where message 1 moves the gallery to the stored index.
	  */
	 private Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	     super.handleMessage(msg);
	     switch (msg.what) {
	     case 1:
	      mGallery.setSelection(index);
	      break;
	     }
	    }
	 };
	 
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  setContentView(R.layout.activity_view_car_pic);
		  _initActionBar();
		  view = findViewById(R.id.img_layout);
		  Intent intent = getIntent();
		  // Without an intent nothing is downloaded, but the tap-to-close listener below is still
		  // set.
		  if (intent != null) {
		   try {
		    String urlA = intent.getStringExtra("urlA");
		    String urlB = intent.getStringExtra("urlB");
		    new GetNetWorkImage() {
		     @Override
		     protected void onPostExecute(Bitmap[] m) {
		      showImage(m);
		     }
		    }.execute(urlA, urlB);
		   } catch (Exception e) {
		    e.printStackTrace();
		   }
		  }
		  view.setOnClickListener(this);
	 }
	 
	 /**
	  * 载入一组图片
	  * @param mImages
	  */
	 public void showImage(Bitmap[] mImages) {
	  // findViews must run first because the selection listener registered below indexes
	  // mImageViewIds, so the dot array has to exist before the gallery reports a selection.
	  findViews();
	  mImageViewIds[0].setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.ic_dot_normal));
	  int length = mImages.length;
	  mImageBitmap = new Bitmap[length];
	  //保持数据的引用备用
	  System.arraycopy(mImages, 0, mImageBitmap, 0, length);
	  ImageZoomAdapter adapter = new ImageZoomAdapter(this, mImages);
	  mGallery.setAdapter(adapter);
	  mGallery.setOnItemSelectedListener(onItemSelectedListener);
	 }
	 
	 private void findViews() {
	  mGallery = (UGallery) findViewById(R.id.gallery);
	  mImageViewIds = new ImageView[]{
	    (ImageView) findViewById(R.id.dot_1),
	    (ImageView) findViewById(R.id.dot_2)
	  };
	 }
	 
	 TextView _tv_center;
	 private void _initActionBar() {
		  _tv_center = (TextView) findViewById(R.id._tv_center);
		  _tv_center.setVisibility(View.VISIBLE);
		  _tv_center.setText(R.string.title_activity_view_car_pic);
		  View _li_left = (View) findViewById(R.id._li_left);
		  _li_left.setVisibility(View.VISIBLE);
		  ImageView _iv_left = (ImageView) findViewById(R.id._iv_left);
		  _iv_left.setImageResource(R.drawable.img_back);
		  _li_left.setOnClickListener(this);
		  findViewById(R.id._li_center).setVisibility(View.VISIBLE);
	 }
	 
	//设置选中的page变化时调用的方法，是切换dot的关键
	 private AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	     // The modulo keeps the dot index within 0..IMAGE_COUNT-1. For example, position 3 gives
	     // dot 1, which is focused while the position>0 branch resets dot 0; position 0 focuses
	     // dot 0 and resets dot 1.
	     position = position%IMAGE_COUNT;                                //只有两个小圆点，所以%2
	     mImageViewIds[position].setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.ic_dot_focused));
	     if(position>0){
	      mImageViewIds[position-1].setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.ic_dot_normal));
	     }
	     if (position<IMAGE_COUNT-1) {
	      mImageViewIds[position+1].setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.ic_dot_normal));
	     }
	     
	     if (position==0) {
	      mImageViewIds[1].setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.ic_dot_normal));
	     }
	    }

	    @Override
	    public void onNothingSelected(AdapterView<?> parent) {}
	 };
	 
	 /**
	  * The photo area and the action-bar back area both close the viewer; other ids are ignored.
	  */
	 @Override
	 public void onClick(View v) {
		  switch (v.getId()) {
		  case R.id.img_layout:
		   this.finish();
		   break;
		  case R.id._li_left:
		   this.finish();
		   break;
		  }
	 }

}
