/*
 * Tests of AVehicleInfoDetail opened with a carrier id and flag "1". The static helpers build that
 * intent and read or confirm the latest dialog. The first test runs the whole screen in order: it
 * links a carrier to the user's fleet, shows its data before its delayed pictures, opens the full
 * pictures, dials, shares, follows and unfollows, and finally removes the carrier. Follow and
 * removal are checked against the server's lists. The other two tests check that taps do nothing
 * when the load fails, and that follow and remove are hidden for a logged-out user.
 */
package raldano.freightpublisher.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import raldano.freightpublisher.js.JA;

/** The vehicle detail opened from my fleet ("flag" "1"). */
public class VehicleDetailTest extends AppTestBase {

    /**
     * Carries the two extras the screen reads: cyzId and flag.
     */
    static Intent detail(String cyzId, String flag) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AVehicleInfoDetail.class);
        return i.putExtra("cyzId", cyzId).putExtra("flag", flag);
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads the title of the most recent dialog only, so the result changes as new dialogs open.
     */
    static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
    }

    static void confirmDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
    }

    @Test
    public void detailShowsCarAndActs() throws Exception {
        String id = loggedIn("13900000001", "123456", "2").getString("id");
        // Links carrier phone 13800000101 to the user's fleet; the removal at the end is confirmed
        // when this convey list comes back empty.
        http("/ylgj/user/fbz/add_convey", "fbzId=" + id + "&cyzTel=13800000101");
        // Delays the picture responses by 1000 ms, so the car data can be checked while the
        // pictures are still loading.
        http("/ylgj/stub/pic_delay", "ms=1000");
        AVehicleInfoDetail d = Robolectric.buildActivity(AVehicleInfoDetail.class, detail("101", "1")).setup().get();
        waitFor("the data", () -> text(d, R.id._tv_carnum).length() > 0);
        assertEquals("京A12345", text(d, R.id._tv_carnum));
        assertEquals("张建国", text(d, R.id._tv_drivername));
        assertEquals("北京市东城区东直门外大街", text(d, R.id._tv_address));

        // The data shows while the pictures are still on their way, and they follow.
        Gallery g = (Gallery) d.findViewById(R.id.gallery);
        // The gallery gets an adapter only when the pictures arrive.
        assertNull(g.getAdapter());
        waitFor("the pictures", () -> g.getAdapter() != null);
        assertNotNull(g.getAdapter().getItem(0));
        assertNotNull(g.getAdapter().getItem(1));
        // Tapping a picture starts ViewCarPic with the front and side picture URLs as urlA and
        // urlB.
        g.performItemClick(null, 1, 1);
        Intent pic = shadowOf(d).getNextStartedActivity();
        assertTrue(pic.getStringExtra("urlA").endsWith("/ylgj/pic/car/101/front.png"));
        assertTrue(pic.getStringExtra("urlB").endsWith("/ylgj/pic/car/101/side.png"));
        // ViewCarPic loads the full pictures itself, so its gallery also starts without an
        // adapter.
        ViewCarPic v = Robolectric.buildActivity(ViewCarPic.class, pic).setup().get();
        Gallery vg = (Gallery) v.findViewById(R.id.gallery);
        assertNull(vg.getAdapter());
        waitFor("the full pictures", () -> vg.getAdapter() != null);
        assertNotNull(vg.getAdapter().getItem(0));
        assertNotNull(vg.getAdapter().getItem(1));

        // tab_0 dials the carrier's phone; tab_2 starts a chooser whose EXTRA_INTENT holds a share
        // text with the plate and the load.
        d.findViewById(R.id.tab_0_li).performClick();
        assertEquals("tel:13800000101", shadowOf(d).getNextStartedActivity().getDataString());
        d.findViewById(R.id.tab_2_li).performClick();
        Intent share = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("京A12345 载重18吨"));

        // The follow state is read from the drawable's resource id, then checked against the
        // server's follow list: 1 entry after following, 0 after unfollowing.
        ImageView follow = (ImageView) d.findViewById(R.id._iv_follow);
        d.findViewById(R.id.follow_container).performClick();
        waitFor("the follow", () -> shadowOf(follow.getDrawable()).getCreatedFromResId() == R.drawable.img_followed);
        assertEquals(1, new JA(http("/ylgj/user/follow_list", "id=" + id).getString("follows")).length());
        d.findViewById(R.id.follow_container).performClick();
        waitFor("the unfollow", () -> shadowOf(follow.getDrawable()).getCreatedFromResId() == R.drawable.img_unfollow);
        assertEquals(0, new JA(http("/ylgj/user/follow_list", "id=" + id).getString("follows")).length());

        // Removal asks first; the test waits for the server's list to empty and for the success
        // dialog, whose confirm finishes the screen.
        d.findViewById(R.id._bt_del).performClick();
        confirmDialog();
        waitFor("the removal", () -> new JA(http("/ylgj/user/fbz/convey", "fbzId=" + id).getString("convey")).length() == 0);
        waitFor("the success", () -> "操作成功".equals(dialogTitle()));
        confirmDialog();
        assertTrue(d.isFinishing());
    }

    @Test
    public void tapsWithoutTheDataDoNothing() throws Exception {
        loggedIn("13900000001", "123456", "2");
        serverDown();
        AVehicleInfoDetail d = Robolectric.buildActivity(AVehicleInfoDetail.class, detail("101", "1")).setup().get();
        // The load dialog's title changing from its loading text marks the failure.
        waitFor("the failure", () -> !"正在获取信息...".equals(dialogTitle()));
        for (int id : new int[] {R.id.follow_container, R.id.tab_0_li, R.id.tab_2_li, R.id._bt_del}) {
            d.findViewById(id).performClick();
        }
        confirmDialog();
        // None of the four taps started an activity.
        assertNull(shadowOf(d).getNextStartedActivity());
    }

    @Test
    public void loggedOutHidesFollowAndRemove() {
        // No loggedIn call here, so the screen opens for a logged-out user.
        AVehicleInfoDetail d = Robolectric.buildActivity(AVehicleInfoDetail.class, detail("101", "1")).setup().get();
        assertEquals(View.GONE, d.findViewById(R.id.follow_container).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id._bt_del).getVisibility());
    }
}
