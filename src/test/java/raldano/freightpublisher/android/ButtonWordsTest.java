/*
 * Robolectric tests that tap the text labels lying over image buttons and check that each tap does
 * what the button does. tapWord is the shared step. It idles the main looper so layout is current,
 * then checks the label's text and that the label's on-screen centre falls inside the button's
 * visible rectangle. It then sends a down and an up event at that centre through the window's
 * decor view, so the hierarchy's hit-testing picks the view that takes the touch, as with a real
 * finger. A final idle lets click work posted to the looper run before the caller asserts. started
 * reads the next activity the screen launched.
 */
package raldano.freightpublisher.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import raldano.freightpublisher.js.JA;

/** The words on buttons that show only a placeholder image: each is shown over its button, and a tap on it works the button. */
public class ButtonWordsTest extends AppTestBase {

    /** Asserts the word shows inside the button's bounds, then taps the middle of the word as a finger would. */
    static void tapWord(Activity a, int wordId, String word, int buttonId) {
        shadowOf(Looper.getMainLooper()).idle(); // lays out what changed
        TextView tv = (TextView) a.findViewById(wordId);
        assertEquals(word, tv.getText().toString());
        Rect w = new Rect();
        Rect b = new Rect();
        // getGlobalVisibleRect answers false when no part of the label is visible, so a label
        // clipped off screen fails here; w receives its visible bounds in window coordinates.
        assertTrue(word + " shown", tv.isShown() && tv.getGlobalVisibleRect(w));
        a.findViewById(buttonId).getGlobalVisibleRect(b);
        // Only the label's centre is checked against the button, so a label that overhangs the
        // button's edge still passes as long as its middle lies over it.
        assertTrue(word + " " + w + " inside " + b, b.contains(w.centerX(), w.centerY()));
        View root = a.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // Dispatching to the decor view rather than to the TextView lets the view tree route the
        // touch; if the label took the touch and did nothing, the button's handler would not run
        // and the caller's next assertion would fail.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w.centerX(), w.centerY(), 0));
        // The up event shares down time t and comes 50 ms later, forming one short tap; the last
        // argument 0 means no modifier keys.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, w.centerX(), w.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String started(Activity a) {
        // Consumes the next recorded start, so a second call reads the one after it; if nothing
        // was started, getNextStartedActivity answers null and getComponent throws.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void mainScreenSwitchAndMeWords() throws Exception {
        ActivityController<FAMain> c = Robolectric.buildActivity(FAMain.class).setup();
        FAMain main = c.get();
        // Before login the unlogin label shows and the me label is hidden, so the first tap goes
        // to the switch label.
        assertTrue(main.findViewById(R.id._tv_unlogin).isShown());
        assertFalse(main.findViewById(R.id._tv_me).isShown());
        tapWord(main, R.id._tv_more, "切换", R.id._iv_more);
        waitFor("the list", () -> main.fragment instanceof AAllCars);

        loggedIn("13900000001", "pw1234", "0");
        // Pause and resume is the step after which the screen is expected to reflect the login
        // that loggedIn set up.
        c.pause().resume();
        assertFalse(main.findViewById(R.id._tv_unlogin).isShown());
        tapWord(main, R.id._tv_me, "我的", R.id.btn_me);
        assertEquals(AMe.class.getName(), started(main));
    }

    @Test
    public void titleBarWordsBackAndSettings() throws Exception {
        loggedIn("13900000002", "pw1234", "0");
        AMe me = Robolectric.buildActivity(AMe.class).setup().get();
        tapWord(me, R.id._tv_right, "设置", R.id._li_right);
        assertEquals(ASettings.class.getName(), started(me));
        tapWord(me, R.id._tv_left, "返回", R.id._li_left);
        assertTrue(me.isFinishing());

        // a screen that names its left button keeps its own word
        ALogin login = Robolectric.buildActivity(ALogin.class).setup().get();
        assertEquals("登录", ((TextView) login.findViewById(R.id._tv_left)).getText().toString());
    }

    @Test
    public void orderScreensCloseAndFollowWords() throws Exception {
        String fbzId = loggedIn("13900000003", "pw1234", "2").getString("id");
        String bidId = MeTest.bid(fbzId, "101");
        http("/ylgj/order/fbz/confirm_bid", "bidId=" + bidId);
        String data = new JA(http("/ylgj/order/fbz/all_bid", "fbzId=" + fbzId).getString("bids")).getObject(0).toString();

        AOrderConfirm confirm = Robolectric.buildActivity(AOrderConfirm.class,
                new Intent(RuntimeEnvironment.getApplication(), AOrderConfirm.class).putExtra("data", data)).setup().get();
        tapWord(confirm, R.id._tv_right, "关闭", R.id._li_right);
        assertTrue(confirm.isFinishing());

        AOrderDetail detail = Robolectric.buildActivity(AOrderDetail.class,
                new Intent(RuntimeEnvironment.getApplication(), AOrderDetail.class).putExtra("data", data)).setup().get();
        waitFor("order detail", () -> detail.mBidData != null);
        // Asks to bring the label's top-left pixel on screen at once, so the follow label lies in
        // the visible area before tapWord checks its visible rectangle.
        detail.findViewById(R.id._tv_follow).requestRectangleOnScreen(new Rect(0, 0, 1, 1), true);
        tapWord(detail, R.id._tv_follow, "关注", R.id._iv_follow);
        waitFor("followed", () -> detail.mFollowStateFollowed);
    }
}
