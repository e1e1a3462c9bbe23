/*
 * Robolectric tests of the evaluation screen's two tabs, evaluations received and evaluations
 * given, and of the detail screen that a row opens. Each test builds its data through HTTP calls:
 * it logs in a user, publishes a requirement, bids on it, confirms the bid and posts comments,
 * passing the bid id as the order id. The screen is then built, rows are rendered through the
 * adapter's getView, and openItem turns the row tap's started intent into an AEvaluateDetail
 * activity. openItem also keeps that activity in d, so the test can click the detail's phone row.
 * text and rating read a TextView's text or a RatingBar's rating by view id.
 */
package raldano.freightpublisher.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import raldano.freightpublisher.js.JSON;

/** The evaluations to me and from me, and their detail. */
public class EvaluateTest extends AppTestBase {

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static float rating(View v, int id) {
        return ((RatingBar) v.findViewById(id)).getRating();
    }

    /**
     * Set by openItem and read afterwards to reach the detail activity itself, since openItem
     * answers only its decor view.
     */
    AEvaluateDetail d;

    /** Taps the list's first row; answers the detail screen's content view. */
    View openItem(AEvaluate e) {
        // A null view and id 0 run the list's item listener for position 0 without needing a
        // rendered row.
        e._lv.performItemClick(null, 0, 0);
        // The started intent is passed on unchanged, so the detail screen gets exactly the extras
        // the list put on the row.
        d = Robolectric.buildActivity(AEvaluateDetail.class, shadowOf(e).getNextStartedActivity()).setup().get();
        return d.getWindow().getDecorView();
    }

    @Test
    public void evaluationsToMeAndFromMeOpenTheirDetail() throws Exception {
        String fbzId = loggedIn("13900000011", "pw", "2").getString("id");
        String reqId = http("/ylgj/user/fbz/publish_requirement", "fbzId=" + fbzId + "&startAddress=北京&arriveAddress=天津"
                + "&goodsName=钢材&weight=12&deliverTime=2024-05-06&carType=0").getString("requirementId");
        String bidId = http("/ylgj/stub/bid", "requirementId=" + reqId + "&cyzId=101&price=800").getString("bidId");
        http("/ylgj/order/fbz/confirm_bid", "bidId=" + bidId);
        // This comment carries score 4 and is the one evaluation the received tab is expected to
        // list.
        http("/ylgj/stub/comment", "orderId=" + bidId + "&score=4&content=付款及时&pay=1");
        http("/ylgj/stub/order_state", "bidId=" + bidId + "&orderState=4");
        http("/ylgj/comment/fbz/comment", "orderId=" + bidId + "&fbzId=" + fbzId + "&score=2&content=有点慢&service=1");

        AMe me = Robolectric.buildActivity(AMe.class).setup().get();
        me.findViewById(R.id._li_evaluatemanage).performClick();
        final AEvaluate e = Robolectric.buildActivity(AEvaluate.class, shadowOf(me).getNextStartedActivity()).setup().get();
        // The adapter can still be null while the load is pending, so it is tested for null before
        // it is counted.
        waitFor("to me", () -> e._lv.getAdapter() != null && e._lv.getAdapter().getCount() == 1);
        View row = e._lv.getAdapter().getView(0, null, e._lv);
        assertEquals("付款及时", text(row, R.id._et_comment));
        // A delta of 0 demands exact float equality; a posted score of 4 must give a rating of
        // exactly 4.
        assertEquals(4f, rating(row, R.id._ra_score), 0);

        View dv = openItem(e);
        assertEquals("好", text(dv, R.id.comp));
        assertEquals("张建国", text(dv, R.id._tv_cyz_name));
        assertEquals("2024-05-06", text(dv, R.id._tv_deliverytime));
        assertEquals("800", text(dv, R.id._tv_price));
        assertEquals(4f, rating(dv, R.id._ra_speedpayment), 0);
        // The posted comment has no describe score, and its bar is expected to stay at 0.
        assertEquals(0f, rating(dv, R.id._ra_describe), 0);
        d.findViewById(R.id.tel_container).performClick();
        Intent dial = shadowOf(d).getNextStartedActivity();
        // The phone row starts an ACTION_DIAL intent with a tel: URI, which opens the dialler
        // rather than placing the call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000101", dial.getDataString());

        e.findViewById(R.id.tab_1_li).performClick();
        // Requiring the adapter class LVAdapter1 as well keeps a leftover one-row adapter of the
        // received tab from satisfying the check.
        waitFor("from me", () -> e._lv.getAdapter() != null && e._lv.getAdapter().getCount() == 1
                && e._lv.getAdapter().getClass().getSimpleName().equals("LVAdapter1"));
        dv = openItem(e);
        assertEquals("差", text(dv, R.id.comp));
        assertEquals("有点慢", text(dv, R.id._tv_evaluate));
        assertEquals("服务电话", text(dv, R.id._tv_tel_title));
        assertEquals("服务态度", text(dv, R.id._tv_speedpayment));
        // On the given side the carrier name row is hidden, and the phone and rating titles are
        // relabelled.
        assertEquals(View.GONE, dv.findViewById(R.id.cyz_name_container).getVisibility());
        assertEquals(2f, rating(dv, R.id._ra_speedpayment), 0);
    }

    @Test
    public void evaluationWithNoScoreShowsAndItsDateAloneOpens() throws Exception {
        String fbzId = loggedIn("13900000012", "pw", "2").getString("id");
        String reqId = http("/ylgj/user/fbz/publish_requirement", "fbzId=" + fbzId + "&startAddress=北京&arriveAddress=天津"
                + "&goodsName=钢材&weight=12&deliverTime=2024-05-06&carType=0").getString("requirementId");
        String bidId = http("/ylgj/stub/bid", "requirementId=" + reqId + "&cyzId=101").getString("bidId");
        http("/ylgj/order/fbz/confirm_bid", "bidId=" + bidId);
        // The score is sent empty, and the row is expected to show a rating of 0 instead of
        // failing to load.
        http("/ylgj/stub/comment", "orderId=" + bidId + "&score=&content=还行");

        final AEvaluate e = Robolectric.buildActivity(AEvaluate.class).setup().get();
        waitFor("to me", () -> e._lv.getAdapter() != null && e._lv.getAdapter().getCount() == 1);
        assertEquals(0f, rating(e._lv.getAdapter().getView(0, null, e._lv), R.id._ra_score), 0);

        // a delivery time of a date alone shows whole
        e._lv.performItemClick(null, 0, 0);
        Intent i = shadowOf(e).getNextStartedActivity();
        JSON data = new JSON(i.getStringExtra("data"));
        // The data is rewritten to a deliverTime made of a date alone before the detail is built,
        // checking that a value with no time part shows unchanged.
        data.put("deliverTime", "2024-05-06");
        View dv = Robolectric.buildActivity(AEvaluateDetail.class, i.putExtra("data", data.toString())).setup().get()
                .getWindow().getDecorView();
        assertEquals("2024-05-06", text(dv, R.id._tv_deliverytime));
        assertEquals("还行", text(dv, R.id._tv_evaluate));
    }
}
