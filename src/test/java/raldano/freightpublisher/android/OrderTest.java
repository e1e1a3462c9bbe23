package raldano.freightpublisher.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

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
 * J24, J25, J29, J30, J31: my requirements and their bids, confirming a bid, the orders, rating a
 * carrier, the background prompt.
 */
public class OrderTest extends AppTestBase {
    String fbzId;

    /** Logs in a verified publisher and publishes a requirement as the publish screen sends it. */
    String publish() throws Exception {
        fbzId = loggedIn("13900000001", "secret1", "2").getString("id");
        return http("/ylgj/user/fbz/publish_requirement", "fbzId=" + fbzId + "&startAddress=北京&arriveAddress=上海"
                + "&startAddressDetail=东直门&arriveAddressDetail=外滩&deliverTime=2030-5-1&carType=0&carLoad=18"
                + "&priceType=0&price=800&goodsName=钢材&weight=10&carLength=9.6&publishScope=0"
                + "&deliverUsername=老王&deliverPhone=13911111111&arriveUsername=老李&arrivePhone=13922222222")
                .getString("requirementId");
    }

    String bid(String reqId, String cyzId) throws Exception {
        return http("/ylgj/stub/bid", "requirementId=" + reqId + "&cyzId=" + cyzId).getString("bidId");
    }

    static void confirmDialog() {
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
    }

    static String title() {
        return ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText();
    }

    static <T extends android.app.Activity> T next(Class<T> cls) {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    @Test
    public void myRequirementsShowBidsRefreshAndOpenCar() throws Exception {
        String reqId = publish();
        bid(reqId, "101");
        FAMain main = Robolectric.buildActivity(FAMain.class).setup().get();
        main.findViewById(R.id.tab_0_li).performClick();
        waitFor("my requirements", () -> main.fragment instanceof FOrderManage
                && ((FOrderManage) main.fragment)._lv.getAdapter() != null);
        ListView lv = ((FOrderManage) main.fragment)._lv;
        assertEquals(1, lv.getAdapter().getCount());
        lv.performItemClick(null, 0, 0);

        AOrderChoose choose = next(AOrderChoose.class);
        waitFor("bids", () -> choose.mAdapter != null);
        assertEquals("东直门", choose._tv_loadaddress.getText().toString());
        assertEquals(1, choose._lv.getAdapter().getCount());

        bid(reqId, "103");
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(choose.swipeRefreshLayout)).onRefresh();
        waitFor("refreshed bids", () -> choose._lv.getAdapter().getCount() == 2);

        View row = choose._lv.getAdapter().getView(1, null, choose._lv);
        row.findViewById(R.id._layout_cardetail).performClick();
        AVehicleInfoDetail car = next(AVehicleInfoDetail.class);
        waitFor("car", () -> "王海涛".equals(car._tv_drivername.getText().toString()));
    }

    @Test
    public void confirmBidThenConfirmOrder() throws Exception {
        String reqId = publish();
        bid(reqId, "101");
        Intent in = new Intent(RuntimeEnvironment.getApplication(), AOrderChoose.class).putExtra("requirementId", reqId);
        AOrderChoose choose = Robolectric.buildActivity(AOrderChoose.class, in).setup().get();
        waitFor("bids", () -> choose.mAdapter != null);
        choose._lv.getAdapter().getView(0, null, choose._lv).findViewById(R.id._bt_confirm).performClick();
        confirmDialog();
        waitFor("ordered", () -> "下单成功！".equals(title()));
        confirmDialog();

        AOrderConfirm confirm = next(AOrderConfirm.class);
        waitFor("bid detail", () -> confirm.mBidData != null);
        assertEquals("9.6", confirm._tv_vehiclelength.getText().toString());
        assertEquals("钢材", confirm._tv_sourcetype.getText().toString());
        confirm.findViewById(R.id._bt_orderconfirm).performClick();
        confirmDialog();
        waitFor("confirmed", () -> "订单确定成功".equals(title()));
        confirmDialog();
        assertTrue(confirm.isFinishing());
        assertEquals("1", new JA(http("/ylgj/order/fbz/available_bid", "fbzId=" + fbzId).getString("bids"))
                .getObject(0).getString("state"));
    }

    @Test
    public void ordersInProgressAndAllOrders() throws Exception {
        String bidId = bid(publish(), "101");
        http("/ylgj/order/fbz/confirm_bid", "bidId=" + bidId);
        FAMain main = Robolectric.buildActivity(FAMain.class).setup().get();
        main.findViewById(R.id.tab_0_li).performClick();
        waitFor("order tab", () -> main.fragment instanceof FOrderManage
                && ((FOrderManage) main.fragment).mAdapter0 != null);
        FOrderManage orders = (FOrderManage) main.fragment;
        orders.mLayout.findViewById(R.id.tab_1_li).performClick();
        waitFor("orders in progress", () -> orders._lv.getAdapter() != null && orders.mAdapter1 != null);
        orders._lv.performItemClick(null, 0, 0);
        AOrderConfirm confirm = next(AOrderConfirm.class);
        // a confirmed bid (state "1") cannot be confirmed again
        assertEquals(View.GONE, confirm.findViewById(R.id._bt_orderconfirm).getVisibility());

        orders.mLayout.findViewById(R.id.tab_2_li).performClick();
        waitFor("all orders", () -> orders._lv.getAdapter() != null && orders.mAdapter2 != null);
        orders._lv.performItemClick(null, 0, 0);
        AOrderDetail detail = next(AOrderDetail.class);
        waitFor("order detail", () -> detail.mBidData != null);
        assertEquals("张建国", detail._tv_drivername.getText().toString());
        // rating waits for a finished order
        assertEquals(View.GONE, detail._bt_evaluate.getVisibility());
        detail.findViewById(R.id.tel_fhlxr_container).performClick();
        assertEquals("tel:13911111111", shadowOf(detail).getNextStartedActivity().getDataString());
        detail.findViewById(R.id.tel_shlxr_container).performClick();
        assertEquals("tel:13922222222", shadowOf(detail).getNextStartedActivity().getDataString());
        detail.findViewById(R.id.tel_sj).performClick();
        assertEquals("tel:13800000101", shadowOf(detail).getNextStartedActivity().getDataString());
        detail.findViewById(R.id._iv_follow).performClick();
        waitFor("followed", () -> detail.mFollowStateFollowed);
        assertTrue(http("/ylgj/user/follow_list", "fbzId=" + fbzId).getString("follows").contains("\"101\""));
    }

    @Test
    public void evaluateFinishedOrder() throws Exception {
        String bidId = bid(publish(), "101");
        http("/ylgj/order/fbz/confirm_bid", "bidId=" + bidId);
        http("/ylgj/stub/order_state", "bidId=" + bidId + "&orderState=4");
        String data = new JA(http("/ylgj/order/fbz/all_bid", "fbzId=" + fbzId).getString("bids")).getObject(0).toString();
        AOrderDetail detail = Robolectric.buildActivity(AOrderDetail.class,
                new Intent(RuntimeEnvironment.getApplication(), AOrderDetail.class).putExtra("data", data)).setup().get();
        waitFor("order detail", () -> detail.mBidData != null);
        detail._bt_evaluate.performClick();
        Intent in = shadowOf(detail).peekNextStartedActivityForResult().intent;
        ADoEvaluate eval = next(ADoEvaluate.class);
        eval._ra_score.setRating(4);
        eval._ck_response.setChecked(true);
        eval._et_comment.setText("准时送达");
        eval._bt_submit.performClick();
        waitFor("rated", () -> "评价提交成功".equals(title()));
        confirmDialog();
        assertTrue(eval.isFinishing());
        shadowOf(detail).receiveResult(in, shadowOf(eval).getResultCode(), null);
        assertTrue(detail.isFinishing());
        JSON c = new JA(http("/ylgj/comment/fbz/from_me", "fbzId=" + fbzId).getString("comments")).getObject(0);
        assertEquals("4 准时送达 1 0", c.getString("score") + " " + c.getString("content") + " "
                + c.getString("response") + " " + c.getString("trueness"));
    }

    @Test
    public void backgroundPromptOpensRequirementBids() throws Exception {
        String reqId = publish();
        bid(reqId, "101");
        Robolectric.buildActivity(FAMain.class).setup();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ProcessGuidanceService.class.getName(), service.getComponent().getClassName());
        // started again (FAMain starts it on create and on resume), it keeps one polling thread
        ServiceController<ProcessGuidanceService> sc = Robolectric.buildService(ProcessGuidanceService.class, service)
                .create().startCommand(0, 1).startCommand(0, 2);
        waitFor("prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(1, pollers());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("你有订单需要确认！", shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AOrderChoose choose = next(AOrderChoose.class);
        assertEquals(reqId, choose.requirementId);
        waitFor("bids", () -> choose.mAdapter != null && choose._lv.getAdapter().getCount() == 1);
        sc.destroy();
        waitFor("polling ended", () -> pollers() == 0);

        // a prompt closed with the back key leaves the service ready to poll and prompt again
        ServiceController<ProcessGuidanceService> again = Robolectric.buildService(ProcessGuidanceService.class, service)
                .create().startCommand(0, 1);
        waitFor("prompt again", () -> ShadowAlertDialog.getLatestAlertDialog() != prompt);
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        for (String flag : new String[] {"isNeedReqest", "isNeedShowWindow"}) {
            Field f = ProcessGuidanceService.class.getDeclaredField(flag);
            f.setAccessible(true);
            assertTrue(flag, f.getBoolean(again.get()));
        }
        again.destroy();
    }

    /** Threads now running the service's polling loop. */
    static int pollers() {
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
