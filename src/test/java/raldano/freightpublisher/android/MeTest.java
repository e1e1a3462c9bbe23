/*
 * Robolectric tests of the me screen and its red dot for unread messages, the message centre's two
 * tabs, the notification push that login starts, and the feedback, invitation code and about
 * screens. Most tests log in with loggedIn, build data with http calls, then walk the screens with
 * open, which clicks a view and builds whatever activity that click started from its own intent.
 * bid publishes a requirement for the user and places a carrier's bid on it, answering the bid id;
 * ButtonWordsTest calls it too. dialogTitle answers the title of the latest dialog only while it
 * is a showing SweetAlertDialog, and null otherwise, so a closed dialog never matches an expected
 * title. pushThreads finds live threads by their stack frames in classes nested in ALogin and
 * reports their states.
 */
package raldano.freightpublisher.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import raldano.freightpublisher.js.JSON;

/** The "me" hub and red dots, message centre, message push, feedback, invitation code, about. */
public class MeTest extends AppTestBase {

    /** Clicks the view and builds the screen the click started. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Activity from, int viewId) throws Exception {
        from.findViewById(viewId).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        // The class is loaded by the name in the intent, so open works for any screen; the
        // unchecked cast to T fails at the caller's assignment if the type differs.
        return Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup().get();
    }

    /** A requirement of the user and a carrier's bid on it, which sends the user a message. */
    static String bid(String userId, String cyzId) throws Exception {
        String req = http("/ylgj/user/fbz/publish_requirement", "fbzId=" + userId
                + "&startAddress=北京&arriveAddress=天津&goodsName=钢材&weight=10&deliverTime=2030-01-01&carType=0")
                .getString("requirementId");
        // cyzId names the bidding carrier; the price of 800 is what the message texts checked
        // later contain.
        return http("/ylgj/stub/bid", "requirementId=" + req + "&cyzId=" + cyzId + "&price=800").getString("bidId");
    }

    static String dialogTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof SweetAlertDialog && d.isShowing() ? ((SweetAlertDialog) d).getTitleText() : null;
    }

    @Test
    public void meHubShowsUnreadDotAndOpensItsRows() throws Exception {
        String id = loggedIn("13900000001", "pw1234", "2").getString("id");
        bid(id, "101");
        ActivityController<FAMain> mc = Robolectric.buildActivity(FAMain.class).setup();
        AMe me = open(mc.get(), R.id.btn_me);
        waitFor("red dot", () -> me.findViewById(R.id._iv_me_reddot).getVisibility() == View.VISIBLE);
        // The unread count is kept on the app as a string.
        assertEquals("1", app().getUnreadMsgCnt());
        mc.pause().resume();
        // The main screen, resumed after the me screen has read the count, shows the same dot.
        assertEquals(View.VISIBLE, mc.get().findViewById(R.id._iv_me_reddot).getVisibility());

        int[] rows = {R.id._li_individualinfo, R.id._li_infocenter, R.id._li_evaluatemanage, R.id._li_aboutus, R.id._li_right};
        Class<?>[] screens = {AIndividualInfo.class, AInfoCenter.class, AEvaluate.class, AAbout.class, ASettings.class};
        // rows and screens are parallel arrays, and each row's click must start the screen at the
        // same index; a click that starts nothing throws in getComponent.
        for (int i = 0; i < rows.length; i++) {
            me.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(me).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void redDotHidesForZeroOrEmptyCount() throws Exception {
        loggedIn("13900000002", "pw1234", "0");
        ActivityController<AMe> c = Robolectric.buildActivity(AMe.class).setup();
        View dot = c.get().findViewById(R.id._iv_me_reddot);
        // The dot is shown by hand first, so that only the count read on resume can hide it.
        dot.setVisibility(View.VISIBLE);
        c.pause().resume();
        waitFor("dot hidden", () -> dot.getVisibility() == View.INVISIBLE);
        assertEquals("0", app().getUnreadMsgCnt());

        ActivityController<FAMain> mc = Robolectric.buildActivity(FAMain.class).setup();
        // Zero, empty and null counts must all hide the dot with INVISIBLE, which keeps its space;
        // the count of 3 shows it.
        String[] counts = {"0", "", null, "3"};
        int[] seen = {View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE};
        for (int i = 0; i < counts.length; i++) {
            app().setUnreadMsgCnt(counts[i]);
            mc.pause().resume();
            // The count is the assertion message, so a failure names the value that went wrong.
            assertEquals(counts[i], seen[i], mc.get().findViewById(R.id._iv_me_reddot).getVisibility());
        }

        // a failed count hides the dot and "me" stays open
        serverDown();
        dot.setVisibility(View.VISIBLE);
        c.pause().resume();
        // The condition also ends if the screen finishes, so a screen that closes on the error is
        // caught by the next assertion instead of running out the wait.
        waitFor("failed count", () -> dot.getVisibility() == View.INVISIBLE || c.get().isFinishing());
        assertFalse(c.get().isFinishing());
    }

    @Test
    public void messageCentreListsBothTabsAndMarksRead() throws Exception {
        String id = loggedIn("13900000003", "pw1234", "2").getString("id");
        // Confirming the bid adds a message of the other kind, so each tab ends up with one row.
        http("/ylgj/order/fbz/confirm_bid", "bidId=" + bid(id, "101"));
        AInfoCenter ic = open(Robolectric.buildActivity(AMe.class).setup().get(), R.id._li_infocenter);
        ListView lv = (ListView) ic.findViewById(R.id._lv);
        waitFor("tab 0", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        shadowOf(lv).performItemClick(0);
        AServerInfo detail = Robolectric.buildActivity(AServerInfo.class, shadowOf(ic).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) detail.findViewById(R.id._tv_content)).getText().toString().startsWith("您已确认承运人"));
        // Opening the row is expected to mark it read, turning its state in mPage1ListData to 1.
        waitFor("tab 0 read", () -> "1".equals(ic.mPage1ListData.getObject(0).getString("state")));

        ic.findViewById(R.id.tab_1_li).performClick();
        waitFor("tab 1", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        shadowOf(lv).performItemClick(0);
        assertTrue(shadowOf(ic).getNextStartedActivity().getStringExtra("data").contains("的货源报价800元"));
        waitFor("tab 1 read", () -> "1".equals(ic.mPage0ListData.getObject(0).getString("state")));
        // After both rows have been opened, the server reports no unread messages.
        assertEquals("0", http("/ylgj/user/getUnreadMsgCnt", "id=" + id).getString("unReadMsgCnt"));

        bid(id, "103");
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(ic.swipeRefreshLayout)).onRefresh();
        // The new bid gives the shown tab a second row once the refresh has run.
        waitFor("refreshed", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);

        // tab 1 picked while tab 0's answer waits to be handled: the list shows tab 1's messages
        AInfoCenter late;
        synchronized (server) { // the stand-in holds tab 0's answer until the screen is up
            late = Robolectric.buildActivity(AInfoCenter.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Up to 1000 sleeps of 10 ms, about ten seconds, let the held answer reach the main
        // looper; the loop stops as soon as work is queued there.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        ListView llv = (ListView) late.findViewById(R.id._lv);
        serverDown();
        late.findViewById(R.id.tab_1_li).performClick();
        waitFor("tab 0's answer", () -> llv.getAdapter() != null);
        View row = llv.getAdapter().getView(0, null, llv);
        assertTrue(((TextView) row.findViewById(R.id._tv_content)).getText().toString().contains("的货源报价800元"));
    }

    /** The app's classes run on Robolectric's clock here, so both messages of the poll are handled in one millisecond. */
    @Test
    @Config(instrumentedPackages = "raldano.freightpublisher.android")
    public void loginStartsMessagePushWhoseTapOpensTheApp() throws Exception {
        // The user is made through the stub endpoint instead of loggedIn, so the login below runs
        // through the screen itself.
        String id = http("/ylgj/stub/user", "tel=13900000004&password=pw1234&state=2").getString("id");
        bid(id, "101");
        bid(id, "103");
        ALogin login = open(Robolectric.buildActivity(FAMain.class).setup().get(), R.id.btn_me);
        ((EditText) login.findViewById(R.id._et_tel)).setText("13900000004");
        ((EditText) login.findViewById(R.id._et_password)).setText("pw1234");
        login.findViewById(R.id._bt_login).performClick();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // both messages of the one poll keep a notification of their own
        waitFor("notifications", () -> login.isFinishing() && shadowOf(nm).getAllNotifications().size() == 2);

        // A TreeSet drops equal texts, so a size of 2 shows the two notifications carry different
        // messages.
        Set<String> texts = new TreeSet<>();
        for (Notification each : shadowOf(nm).getAllNotifications()) {
            // Each notification's RemoteViews is applied to a throwaway FrameLayout parent to read
            // the text it would show.
            View v = each.contentView.apply(app(), new FrameLayout(app()));
            texts.add(((TextView) v.findViewById(R.id.view_content)).getText().toString());
        }
        assertEquals(2, texts.size());
        for (String text : texts) {
            assertTrue(text, text.endsWith("的货源报价800元点击进行下一步操作！"));
        }
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The server lists no unpushed messages left, so the one poll took both.
        assertEquals(0, new raldano.freightpublisher.js.JA(http("/ylgj/user/get_unpushed_message", "userId=" + id)
                .getString("messageList")).length());
        // Sending the content PendingIntent plays a tap on the notification.
        n.contentIntent.send();
        waitFor("app opened", () -> {
            // Each check consumes one started intent, so starts before AStart are passed over
            // until it appears.
            Intent next = shadowOf(app()).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(AStart.class.getName());
        });
    }

    /** The states of the threads running ALogin's message push. */
    static List<Thread.State> pushThreads() {
        List<Thread.State> states = new ArrayList<>();
        Thread.getAllStackTraces().forEach((t, frames) -> {
            // A thread counts when any of its frames is in a class whose name starts with ALogin
            // followed by $, meaning a class nested in ALogin.
            if (Arrays.stream(frames).anyMatch(f -> f.getClassName().startsWith(ALogin.class.getName() + "$"))) {
                states.add(t.getState());
            }
        });
        return states;
    }

    /** A message without a full-width comma is shown whole; after a second login one push thread polls. */
    @Test
    public void pushShowsPlainMessageAndPollsOnceAfterTwoLogins() throws Exception {
        String id = http("/ylgj/stub/user", "tel=13900000008&password=pw1234&state=2").getString("id");
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Two rounds, each adding a message and logging in again; the number of notifications must
        // reach the round number.
        for (int n = 1; n <= 2; n++) {
            http("/ylgj/stub/message", "userId=" + id + "&orderId=" + n + "&message=系统维护通知");
            ALogin login = Robolectric.buildActivity(ALogin.class).setup().get();
            ((EditText) login.findViewById(R.id._et_tel)).setText("13900000008");
            ((EditText) login.findViewById(R.id._et_password)).setText("pw1234");
            login.findViewById(R.id._bt_login).performClick();
            // Copies n into an effectively final local so the lambda can capture it.
            int count = n;
            waitFor("notification " + n, () -> shadowOf(nm).getAllNotifications().size() == count);
        }
        View v = shadowOf(nm).getAllNotifications().get(1).contentView.apply(app(), new FrameLayout(app()));
        assertEquals("系统维护通知点击进行下一步操作！", ((TextView) v.findViewById(R.id.view_content)).getText().toString());
        // Once every push thread is asleep, exactly one must exist, so the second login leaves no
        // second poller.
        waitFor("push threads asleep", () -> pushThreads().stream().allMatch(s -> s == Thread.State.TIMED_WAITING));
        assertEquals(1, pushThreads().size());
    }

    @Test
    public void feedbackNeedsFiveCharacters() throws Exception {
        loggedIn("13900000005", "pw1234", "0");
        AFeedback fb = open(settings(), R.id._li_feedback);
        EditText et = (EditText) fb.findViewById(R.id._et_feedback);
        et.setText("abcd");
        fb.findViewById(R.id._bt_submit).performClick();
        // Four characters are refused at once with a dialog; the eight characters below are
        // accepted.
        assertEquals("请至少输入5个字符", dialogTitle());
        et.setText("地图上的车再多些");
        fb.findViewById(R.id._bt_submit).performClick();
        waitFor("sent", () -> "提交成功".equals(dialogTitle()));
    }

    @Test
    public void invitationCodeIsSubmittedOnceThenShown() throws Exception {
        loggedIn("13900000006", "pw1234", "0");
        AInvitationCode ac = open(settings(), R.id._li_invitation_code);
        View submit = ac.findViewById(R.id._bt_submit);
        waitFor("no code yet", () -> submit.getVisibility() == View.VISIBLE);
        submit.performClick();
        // An empty code is refused with a dialog, and no wait is needed before it shows.
        assertEquals("请输入邀请码", dialogTitle());
        ((EditText) ac.findViewById(R.id._et_code)).setText("YQ2030");
        submit.performClick();
        waitFor("submitted", () -> "邀请码提交成功".equals(dialogTitle()));
        // After success the submit button is removed from layout with GONE.
        assertEquals(View.GONE, submit.getVisibility());

        AInvitationCode again = open(settings(), R.id._li_invitation_code);
        EditText code = (EditText) again.findViewById(R.id._et_code);
        waitFor("code shown", () -> "YQ2030".equals(code.getText().toString()));
        // A code that was already submitted shows in a disabled field, with no button to send it
        // again.
        assertFalse(code.isEnabled());
        assertEquals(View.GONE, again.findViewById(R.id._bt_submit).getVisibility());
    }

    @Test
    public void aboutShowsNameAndVersion() throws Exception {
        loggedIn("13900000007", "pw1234", "0");
        AAbout about = open(Robolectric.buildActivity(AMe.class).setup().get(), R.id._li_aboutus);
        assertEquals("运力管家", ((TextView) about.findViewById(R.id._tv_appname)).getText().toString());
        assertEquals("版本 1.0", ((TextView) about.findViewById(R.id._tv_version)).getText().toString());
    }

    /** Settings, opened from the title bar of "me". */
    static ASettings settings() throws Exception {
        // _li_right, on the title bar of the me screen, opens settings.
        return open(Robolectric.buildActivity(AMe.class).setup().get(), R.id._li_right);
    }
}
