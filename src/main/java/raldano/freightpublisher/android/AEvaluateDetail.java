/*
 * Shows one saved evaluation of a freight order, read-only, from a JSON string passed in the
 * launching intent's "data" extra. The boolean extra "EvaluateToMe" switches between two displays:
 * one shows the carrier name, its phone and a payment rating, the other hides the name row,
 * relabels the phone row and shows a service rating. onCreate calls init, which reads both extras
 * and then runs initLayout before loadData; loadData writes into the fields that initLayout binds,
 * so that order is required. Tapping the phone row opens the dialer with the shown number, and the
 * left action-bar item closes the screen.
 */
package raldano.freightpublisher.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import raldano.freightpublisher.Constants;
import raldano.freightpublisher.js.JSON;
import raldano.freightpublisher.sundry.CharacterCheck;

public class AEvaluateDetail extends MAct implements View.OnClickListener, Constants {

    TextView _tv_cyz_name;
    TextView _tv_tel;
    TextView _tv_ordernum;
    TextView _tv_depature;
    TextView _tv_deliverytime;
    TextView _tv_dest;
    TextView _tv_sroucetype;
    TextView _tv_realweight;
    TextView _tv_price;
    TextView _tv_publisher;
    TextView comp;
    RatingBar _ra_describe;
    RatingBar _ra_responsecooperate;
    RatingBar _ra_speedpayment;
    TextView _tv_evaluate;
    TextView _tv_speedpayment;
    /**
     * Chooses the display mode; it is read in init, initLayout and loadData, and it is false when
     * the extra is absent.
     */
    boolean mEvaluateToMe;
    /**
     * Parsed once in init and read only by loadData.
     */
    JSON mOriginalData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_evaluate_detail);
        init();
    }

    private void init() {
        _initActionBar();
        mOriginalData = new JSON(getIntent().getStringExtra("data"));
        mEvaluateToMe = getIntent().getBooleanExtra("EvaluateToMe", false);
        // This view is bound here rather than in initLayout, because its label is changed before
        // the other views are looked up.
        _tv_speedpayment = (TextView) findViewById(R.id._tv_speedpayment);
        if (!mEvaluateToMe) {
            _tv_speedpayment.setText("服务态度");
        }
        initLayout();
        loadData();
    }

    private void initLayout() {
        // In the service mode the phone row is relabelled but loadData never fills it, so it keeps
        // whatever text the layout gives it.
        if (!mEvaluateToMe) {
            findViewById(R.id.cyz_name_container).setVisibility(View.GONE);
            ((TextView) findViewById(R.id._tv_tel_title)).setText("服务电话");
        }
        _tv_cyz_name = (TextView)findViewById(R.id._tv_cyz_name);
        _tv_tel = (TextView)findViewById(R.id._tv_tel);
        _tv_publisher = (TextView)findViewById(R.id._tv_publisher);
        comp = (TextView)findViewById(R.id.comp);

        _tv_ordernum = (TextView)findViewById(R.id._tv_ordernum);
        _tv_depature = (TextView)findViewById(R.id._tv_depature);
        _tv_deliverytime = (TextView)findViewById(R.id._tv_deliverytime);
        _tv_dest = (TextView)findViewById(R.id._tv_dest);

        _tv_sroucetype = (TextView)findViewById(R.id._tv_sroucetype);
        _tv_realweight = (TextView)findViewById(R.id._tv_realweight);
        _tv_price = (TextView)findViewById(R.id._tv_price);
        _tv_evaluate = (TextView)findViewById(R.id._tv_evaluate);

        _ra_describe = (RatingBar)findViewById(R.id._ra_describe);
        _ra_responsecooperate = (RatingBar)findViewById(R.id._ra_responsecooperate);
        _ra_speedpayment = (RatingBar)findViewById(R.id._ra_speedpayment);
    }
    private void loadData() {
        _tv_cyz_name.setText(mOriginalData.getString("cyzName"));
        if (mEvaluateToMe)
            _tv_tel.setText(mOriginalData.getString("cyzTel"));
        // A type of "0" shows businessName and "1" shows fbzName; any other value clears the
        // publisher field.
        String fbzType = mOriginalData.getString("type");
        if ("0".equals(fbzType)) {
            _tv_publisher.setText(mOriginalData.getString("businessName"));
        } else if ("1".equals(fbzType)) {
            _tv_publisher.setText(mOriginalData.getString("fbzName"));
        } else _tv_publisher.setText("");

        // The score is an index into the R.array.comment array: for example "2" shows the third
        // entry, and a blank value becomes "0", the first entry. Integer.parseInt throws
        // NumberFormatException on text that is not an integer.
        String compStr = mOriginalData.getString("commentScore");
        if (CharacterCheck.isNull(compStr))
            compStr = "0";
        comp.setText(getResources().getStringArray(R.array.comment)[
            Integer.parseInt(compStr)]);
        _tv_ordernum.setText(mOriginalData.getString("orderId"));
        _tv_depature.setText(mOriginalData.getString("startAddress"));
        // Only the text before the first space is kept; a deliverTime with no space (a date alone,
        // or empty) shows whole.
        String time = mOriginalData.getString("deliverTime");
        // keep only the date part
        if (time.indexOf(' ') >= 0)
            time = time.substring(0, time.indexOf(' '));
        _tv_deliverytime.setText(time);
        _tv_dest.setText(mOriginalData.getString("arriveAddress"));

        _tv_sroucetype.setText(mOriginalData.getString("goodsName"));
        _tv_realweight.setText(mOriginalData.getString("orderWeight"));
        _tv_price.setText(mOriginalData.getString("orderPrice"));
        String content = mOriginalData.getString("commentContent");
        if (CharacterCheck.isNull(content))
            content = "";
        _tv_evaluate.setText(content);

        // Each rating defaults to "1" when blank, unlike the score's "0". Float.parseFloat also
        // accepts fractional text such as "3.5".
        String commentTruness = mOriginalData.getString("commentTrueness");
        if (CharacterCheck.isNull(commentTruness))
            commentTruness = "1";
        _ra_describe.setRating(Float.parseFloat(commentTruness));
        String commentResponse = mOriginalData.getString("commentResponse");
        if (CharacterCheck.isNull(commentResponse))
            commentResponse = "1";
        _ra_responsecooperate.setRating(Float.parseFloat(commentResponse));
        // The third bar reads commentPay or commentService, which matches the label that init set
        // for the same mode.
        if (mEvaluateToMe) {
            String commentPay = mOriginalData.getString("commentPay");
            if (CharacterCheck.isNull(commentPay))
                commentPay = "1";
            _ra_speedpayment.setRating(Float.parseFloat(commentPay));
        } else {
            String commentService = mOriginalData.getString("commentService");
            if (CharacterCheck.isNull(commentService))
                commentService = "1";
            _ra_speedpayment.setRating(Float.parseFloat(commentService));
        }
    }
    /**
     * Sets the left item to a cancel icon, shows the title, and also registers the phone row for
     * clicks, so onClick handles both.
     */
    private void _initActionBar() {
        ImageView ivLeft = (ImageView) findViewById(R.id._iv_left);
        View liLeft = findViewById(R.id._li_left);
        ivLeft.setImageResource(R.drawable.img_cancel);
        liLeft.setVisibility(View.VISIBLE);
        liLeft.setOnClickListener(this);

        TextView _tv_center = (TextView) findViewById(R.id._tv_center);
        _tv_center.setVisibility(View.VISIBLE);
        _tv_center.setText(R.string.evaluate);
        findViewById(R.id.tel_container).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tel_container: {
                // The number is read from the view when it is tapped, so the dialer gets exactly
                // the text that loadData or the layout left there. ACTION_DIAL only pre-fills the
                // dialer and does not place the call.
                TextView telView = (TextView) findViewById(R.id._tv_tel);
                Intent intent = new Intent(Intent.ACTION_DIAL,
                Uri.parse("tel:" + telView.getText().toString()));
                startActivity(intent);
                break;
            }
            case R.id._li_left:
                finish();
                break;
            default:
                break;
        }
    }
}
