/*
 * Robolectric tests that drive the publisher's order screens against the test server. Each test
 * first creates data through direct HTTP calls: publishing a requirement, placing stub bids,
 * confirming bids and setting order states. It then builds activities, clicks views and waits for
 * asynchronous answers before asserting on widgets and on what the server reports. Helpers chain
 * screens by taking the intent the previous activity started and building the next activity from
 * it, and they answer SweetAlert dialogs by clicking their confirm button. The last test checks
 * the background service's prompt, and that starting the service repeatedly leaves a single
 * polling thread.
 */
package raldano.freightpublisher.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import raldano.freightpublisher.android.service.ProcessGuidanceService;
import raldano.freightpublisher.js.JA;
import raldano.freightpublisher.js.JSON;

/**
 * My requirements and their bids, confirming a bid, the orders, rating a carrier, the background
 * prompt.
 */
public class OrderTest extends AppTestBase {
    /**
     * Id of the publisher logged in by publish(). Tests use it to query that publisher's bids,
     * follows and comments, so publish() must run before any of those queries.
     */
    String fbzId;

    /** Logs in a verified publisher and publishes a requirement as the publish screen sends it. */
    String publish() throws Exception {
        // The last argument is the user state; "2" is the state the profile tests expect after
        // verification. The id from the login answer becomes fbzId.
        fbzId = loggedIn("13900000001", "secret1", "2").getString("id");
        // Sends the fields the publish screen would send, with deliverTime 2030-5-1, the date that
        // later list and detail assertions expect back. The returned requirementId ties later bids
        // to this requirement.
        return http("/ylgj/user/fbz/publish_requirement", "fbzId=" + fbzId + "&startAddress=北京&arriveAddress=上海"
                + "&startAddressDetail=东直门&arriveAddressDetail=外滩&deliverTime=2030-5-1&carType=0&carLoad=18"
                + "&priceType=0&price=800&goodsName=钢材&weight=10&carLength=9.6&publishScope=0"
                + "&deliverUsername=老王&deliverPhone=13911111111&arriveUsername=老李&arrivePhone=13922222222")
                .getString("requirementId");
    }

    /**
     * Places a bid on the requirement as carrier cyzId through the stub endpoint. It returns the
     * new bid id, which confirm_bid and order_state take.
     */
    String bid(String reqId, String cyzId) throws Exception {
        return http("/ylgj/stub/bid", "requirementId=" + reqId + "&cyzId=" + cyzId).getString("bidId");
    }

    /**
     * Works only when the newest dialog uses the SweetAlert layout that has this confirm button
     * id.
     */
    static void confirmDialog() {
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
    }

    /**
     * Casts the newest dialog, so a plain dialog throws ClassCastException and no dialog at all
     * throws NullPointerException.
     */
    static String title() {
        return ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText();
    }

    /**
     * Consumes the next activity start recorded by the application, so each call sees the
     * following start. It asserts the class, then builds the activity through setup with that same
     * intent so its extras reach the new screen.
     */
    static <T extends android.app.Activity> T next(Class<T> cls) {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** The delivery date the first row of the list shows. */
    static String date(ListView lv) {
        // Row 0 is inflated afresh from the adapter instead of being read from a laid-out child.
        // It throws if the list has no adapter or no rows.
        return ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id._tv_deliverytime)).getText().toString();
    }

    /** Waits, without running it, until the answer to a request is queued on the main looper. */
    static void untilAnswered() throws Exception {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        // MessageQueue keeps its pending messages as a private linked list (mMessages, then each
        // message's next), so both fields are opened by reflection. The walk holds the queue's
        // lock, the same lock the queue uses when adding messages.
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        // Up to 500 rounds of 10 ms, about five seconds. After that the method returns without
        // failing, even if no answer came.
        for (int k = 0; k < 500; k++, Thread.sleep(10)) {
            synchronized (queue) {
                for (Message m = (Message) head.get(queue); m != null; m = (Message) next.get(m)) {
                    // A queued callback from a Volley class means a response is waiting. Leaving
                    // it unrun lets the caller change state, such as taking the server down,
                    // before it is delivered.
                    if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith("com.android.volley")) {
                        return;
                    }
                }
            }
        }
    }

    @Test
    public void myRequirementsShowBidsRefreshAndOpenCar() throws Exception {
        String reqId = publish();
        String bidId = bid(reqId, "101");
        // the server may answer a delivery time as its date alone
        http("/ylgj/stub/date_only", "requirementId=" + reqId);
        // Tab 0 of the main screen shows FOrderManage. The wait needs the fragment's list to have
        // an adapter before any row is read.
        FAMain main = Robolectric.buildActivity(FAMain.class).setup().get();
        main.findViewById(R.id.tab_0_li).performClick();
        waitFor("my requirements", () -> main.fragment instanceof FOrderManage
                && ((FOrderManage) main.fragment)._lv.getAdapter() != null);
        ListView lv = ((FOrderManage) main.fragment)._lv;
        assertEquals(1, lv.getAdapter().getCount());
        // The server sent the delivery time as a date alone, yet the row shows the published
        // 2030-5-1.
        assertEquals("2030-5-1", date(lv));
        // The row click starts AOrderChoose for this requirement, and next() picks up that start.
        lv.performItemClick(null, 0, 0);

        AOrderChoose choose = next(AOrderChoose.class);
        waitFor("bids", () -> choose.mAdapter != null);
        assertEquals("东直门", choose._tv_loadaddress.getText().toString());
        assertEquals(1, choose._lv.getAdapter().getCount());
        assertEquals("2030-5-1", choose._tv_deliverytime.getText().toString());

        // A second bid from carrier 103, plus confirming the first bid, changes the server's data
        // so that a refresh must show two rows.
        bid(reqId, "103");
        http("/ylgj/order/fbz/confirm_bid", "bidId=" + bidId);
        // The refresh gesture cannot be swiped here, so the listener is read from
        // SwipeRefreshLayout's private mListener field and called directly.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(choose.swipeRefreshLayout)).onRefresh();
        waitFor("refreshed bids", () -> choose._lv.getAdapter().getCount() == 2);

        // the row of the confirmed bid, reused for the open one, offers to confirm it
        View row = choose._lv.getAdapter().getView(1, choose._lv.getAdapter().getView(0, null, choose._lv), choose._lv);
        assertEquals(View.VISIBLE, row.findViewById(R.id._bt_confirm).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id._tv_state).getVisibility());
        // The car details area opens AVehicleInfoDetail. The driver name appears only after that
        // screen's own request answers.
        row.findViewById(R.id._layout_cardetail).performClick();
        AVehicleInfoDetail car = next(AVehicleInfoDetail.class);
        waitFor("car", () -> "王海涛".equals(car._tv_drivername.getText().toString()));
        // The requirement header opens AReqirementDetail, which shows the published date as well.
        choose.findViewById(R.id.llreqirement).performClick();
        assertEquals("2030-5-1", next(AReqirementDetail.class)._tv_deliverytime.getText().toString());
    }

    @Test
    public void confirmBidThenConfirmOrder() throws Exception {
        String reqId = publish();
        bid(reqId, "101");
        // Opens the bids screen directly with the requirementId extra instead of going through the
        // list.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), AOrderChoose.class).putExtra("requirementId", reqId);
        AOrderChoose choose = Robolectric.buildActivity(AOrderChoose.class, in).setup().get();
        waitFor("bids", () -> choose.mAdapter != null);
        // Confirming a bid asks first. The first confirmDialog accepts the question, and the
        // second closes the success dialog, after which AOrderConfirm starts.
        choose._lv.getAdapter().getView(0, null, choose._lv).findViewById(R.id._bt_confirm).performClick();
        confirmDialog();
        waitFor("ordered", () -> "下单成功！".equals(title()));
        confirmDialog();

        AOrderConfirm confirm = next(AOrderConfirm.class);
        waitFor("bid detail", () -> confirm.mBidData != null);
        // Vehicle length 9.6 and goods name come from the published requirement, read through the
        // loaded bid detail.
        assertEquals("9.6", confirm._tv_vehiclelength.getText().toString());
        assertEquals("钢材", confirm._tv_sourcetype.getText().toString());
        // Order confirmation also goes through a question and then a result dialog. Closing the
        // last one finishes the screen.
        confirm.findViewById(R.id._bt_orderconfirm).performClick();
        confirmDialog();
        waitFor("confirmed", () -> "订单确定成功".equals(title()));
        confirmDialog();
        assertTrue(confirm.isFinishing());
        // Afterwards the server gives the publisher's first available bid state "1", the confirmed
        // state.
        assertEquals("1", new JA(http("/ylgj/order/fbz/available_bid", "fbzId=" + fbzId).getString("bids"))
                .getObject(0).getString("state"));
    }

    @Test
    public void ordersInProgressAndAllOrders() throws Exception {
        String reqId = publish();
        http("/ylgj/stub/date_only", "requirementId=" + reqId);
        String bidId = bid(reqId, "101");
        // The bid is confirmed on the server before the screen opens, so it is listed both under
        // orders in progress and under all orders.
        http("/ylgj/order/fbz/confirm_bid", "bidId=" + bidId);
        FAMain main = Robolectric.buildActivity(FAMain.class).setup().get();
        main.findViewById(R.id.tab_0_li).performClick();
        waitFor("order tab", () -> main.fragment instanceof FOrderManage
                && ((FOrderManage) main.fragment).mAdapter0 != null);
        FOrderManage orders = (FOrderManage) main.fragment;
        // The inner tabs sit in the fragment's own layout, mLayout. Tab 1 lists orders in progress
        // and opens AOrderConfirm.
        orders.mLayout.findViewById(R.id.tab_1_li).performClick();
        waitFor("orders in progress", () -> orders._lv.getAdapter() != null && orders.mAdapter1 != null);
        assertEquals("2030-5-1", date(orders._lv));
        orders._lv.performItemClick(null, 0, 0);
        AOrderConfirm confirm = next(AOrderConfirm.class);
        // a confirmed bid (state "1") cannot be confirmed again
        assertEquals(View.GONE, confirm.findViewById(R.id._bt_orderconfirm).getVisibility());
        waitFor("bid detail", () -> confirm.mBidData != null);
        assertEquals("2030-5-1", confirm._tv_deliverytime.getText().toString());

        // Tab 2 lists all orders, and its rows open AOrderDetail instead.
        orders.mLayout.findViewById(R.id.tab_2_li).performClick();
        waitFor("all orders", () -> orders._lv.getAdapter() != null && orders.mAdapter2 != null);
        assertEquals("2030-5-1", date(orders._lv));
        orders._lv.performItemClick(null, 0, 0);
        AOrderDetail detail = next(AOrderDetail.class);
        waitFor("order detail", () -> detail.mBidData != null);
        assertEquals("2030-5-1", detail._tv_deliverytime.getText().toString());
        assertEquals("张建国", detail._tv_drivername.getText().toString());
        // rating waits for a finished order
        assertEquals(View.GONE, detail._bt_evaluate.getVisibility());
        // Each contact row starts a tel: intent. The deliverer's and receiver's numbers are the
        // ones published, and the driver's number comes from the server's carrier record.
        detail.findViewById(R.id.tel_fhlxr_container).performClick();
        assertEquals("tel:13911111111", shadowOf(detail).getNextStartedActivity().getDataString());
        detail.findViewById(R.id.tel_shlxr_container).performClick();
        assertEquals("tel:13922222222", shadowOf(detail).getNextStartedActivity().getDataString());
        detail.findViewById(R.id.tel_sj).performClick();
        assertEquals("tel:13800000101", shadowOf(detail).getNextStartedActivity().getDataString());
        // Following the carrier sets mFollowStateFollowed once the server answers. The server's
        // follow list then holds carrier 101.
        detail.findViewById(R.id._iv_follow).performClick();
        waitFor("followed", () -> detail.mFollowStateFollowed);
        assertTrue(http("/ylgj/user/follow_list", "fbzId=" + fbzId).getString("follows").contains("\"101\""));

        // the answer for a tab left before it came does not fill the list
        orders.mLayout.findViewById(R.id.tab_1_li).performClick();
        // Returning to tab 1 sends a request, and untilAnswered lets its answer reach the queue
        // unrun. The server then goes down, so switching to tab 0 fails. Once refreshing stops,
        // the list must still have no adapter, which shows the late tab 1 answer was dropped.
        untilAnswered();
        serverDown();
        orders.mLayout.findViewById(R.id.tab_0_li).performClick();
        waitFor("answers", () -> !orders._refresh_layout.isRefreshing());
        assertNull(orders._lv.getAdapter());
    }

    @Test
    public void evaluateFinishedOrder() throws Exception {
        // orderState 4 marks the confirmed order as finished, which makes the rating button
        // available.
        String bidId = bid(publish(), "101");
        http("/ylgj/order/fbz/confirm_bid", "bidId=" + bidId);
        http("/ylgj/stub/order_state", "bidId=" + bidId + "&orderState=4");
        // The bid is read back as the all-orders list gives it and passed whole as the data extra,
        // the same way a list row would open the detail.
        String data = new JA(http("/ylgj/order/fbz/all_bid", "fbzId=" + fbzId).getString("bids")).getObject(0).toString();
        Intent show = new Intent(RuntimeEnvironment.getApplication(), AOrderDetail.class).putExtra("data", data);
        AOrderDetail detail = Robolectric.buildActivity(AOrderDetail.class, show).setup().get();
        waitFor("order detail", () -> detail.mBidData != null);
        detail._bt_evaluate.performClick();
        // Peeking keeps the start for next() while saving the request intent, so the rating result
        // can be delivered back later.
        Intent in = shadowOf(detail).peekNextStartedActivityForResult().intent;
        ADoEvaluate eval = next(ADoEvaluate.class);
        // Rating 4, the response box checked and a typed comment make up the rating the server
        // must store.
        eval._ra_score.setRating(4);
        eval._ck_response.setChecked(true);
        eval._et_comment.setText("准时送达");
        eval._bt_submit.performClick();
        waitFor("rated", () -> "评价提交成功".equals(title()));
        confirmDialog();
        assertTrue(eval.isFinishing());
        // Feeding the rating screen's result code back to the detail screen makes that screen
        // finish too.
        shadowOf(detail).receiveResult(in, shadowOf(eval).getResultCode(), null);
        assertTrue(detail.isFinishing());
        // The stored values read 4, the typed text, 1 from the checked response box and 0 from the
        // box left unchecked.
        JSON c = new JA(http("/ylgj/comment/fbz/from_me", "fbzId=" + fbzId).getString("comments")).getObject(0);
        assertEquals("4 准时送达 1 0", c.getString("score") + " " + c.getString("content") + " "
                + c.getString("response") + " " + c.getString("trueness"));

        // rating from an order whose detail did not load
        serverDown();
        // With the server down, a detail built from the same intent fails to load. The wait ends
        // when the latest dialog is no longer showing.
        AOrderDetail offline = Robolectric.buildActivity(AOrderDetail.class, show).setup().get();
        waitFor("failed detail", () -> !ShadowDialog.getLatestDialog().isShowing());
        offline._bt_evaluate.performClick();
        // Rating still opens, and it takes carrier id 101 from the data extra rather than from
        // loaded detail.
        assertEquals("101", shadowOf(offline).getNextStartedActivity().getStringExtra("cyzId"));
    }

    @Test
    public void backgroundPromptOpensRequirementBids() throws Exception {
        String reqId = publish();
        bid(reqId, "101");
        // Building FAMain starts ProcessGuidanceService. The test takes that recorded intent and
        // runs the service itself.
        Robolectric.buildActivity(FAMain.class).setup();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ProcessGuidanceService.class.getName(), service.getComponent().getClassName());
        // started again (FAMain starts it on create and on resume), it keeps one polling thread
        ServiceController<ProcessGuidanceService> sc = Robolectric.buildService(ProcessGuidanceService.class, service)
                .create().startCommand(0, 1).startCommand(0, 2);
        // The prompt appears once polling finds the bid that is waiting for confirmation.
        waitFor("prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(1, pollers());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("你有订单需要确认！", shadowOf(prompt).getMessage().toString());
        // The positive button leads to AOrderChoose for the requirement with the bid. Idling the
        // main looper lets that start happen before next() reads it.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AOrderChoose choose = next(AOrderChoose.class);
        assertEquals(reqId, choose.requirementId);
        waitFor("bids", () -> choose.mAdapter != null && choose._lv.getAdapter().getCount() == 1);
        // Destroying the service must end its loop thread, so pollers() must drop to zero.
        sc.destroy();
        waitFor("polling ended", () -> pollers() == 0);

        // a prompt closed with the back key leaves the service ready to poll and prompt again
        ServiceController<ProcessGuidanceService> again = Robolectric.buildService(ProcessGuidanceService.class, service)
                .create().startCommand(0, 1);
        // ShadowAlertDialog keeps returning the old prompt, so the wait looks for a different
        // dialog.
        waitFor("prompt again", () -> ShadowAlertDialog.getLatestAlertDialog() != prompt);
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Both private flags are read by reflection, and each must be true after the back press.
        // The flag name is the failure message.
        for (String flag : new String[] {"isNeedReqest", "isNeedShowWindow"}) {
            Field f = ProcessGuidanceService.class.getDeclaredField(flag);
            f.setAccessible(true);
            assertTrue(flag, f.getBoolean(again.get()));
        }
        again.destroy();
    }

    /** Threads now running the service's polling loop. */
    static int pollers() {
        // Counts each live thread whose stack holds any frame from ProcessGuidanceService or a
        // class nested in it, since the name test is a prefix match. The break counts every thread
        // at most once.
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().startsWith(ProcessGuidanceService.class.getName())) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }
}
