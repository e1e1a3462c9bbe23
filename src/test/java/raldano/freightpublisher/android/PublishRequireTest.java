/*
 * Robolectric tests of publishing a freight requirement from the main screen's publish tab.
 * Helpers fill each field through the same pickers a user would use: city lists, address search,
 * popup grids, a date picker popup and a picked photo. The tests then check dialogs, toasts and
 * what the server stores. Child screens are followed with next(), which takes the started intent,
 * and closed with answer(), which hands their result back to the publish screen. One test walks
 * the validation messages in order until the form passes.
 */
package raldano.freightpublisher.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import cn.pedant.SweetAlert.SweetAlertDialog;
import raldano.freightpublisher.js.JA;
import raldano.freightpublisher.js.JSON;

/** Publish a requirement from the main screen's publish tab. */
public class PublishRequireTest extends AppTestBase {

    /** Builds the activity the given one started last, checking its class. */
    static <T extends Activity> T next(Activity from, Class<T> c) {
        // Reads the start without removing it and checks its class, then removes it so the next
        // call sees a later start.
        Intent i = shadowOf(from).peekNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Hands the finished child's result back to the activity that started it. */
    static void answer(Activity from, Activity child) {
        // The child must already have finished. Its own intent is passed as the request intent,
        // the one the parent started it with.
        assertTrue(child.isFinishing());
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps a choice in the grid of the popup on screen. */
    void pick(int position) {
        // Reads the app's latest popup, so this must follow right after the click that opens the
        // grid. The position is passed as both position and id.
        PopupWindow p = shadowOf(app()).getLatestPopupWindow();
        GridView gv = (GridView) p.getContentView().findViewById(R.id._gv);
        gv.performItemClick(null, position, position);
    }

    /** Taps the image view and answers the system picker with a PNG file. */
    static void photo(Activity a, int id) throws Exception {
        // An 8x8 PNG is written as goods.png in the activity's cache dir, overwritten on each
        // call, and returned as the picker's answer.
        File png = new File(a.getCacheDir(), "goods.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(a, id);
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }

    static SweetAlertDialog dialog() {
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    static void confirm(Dialog d) {
        d.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
    }

    /**
     * Selects the city at a list position and returns it to the publish screen. In fill(),
     * position 0 gives 北京 and position 1 gives 上海, as the server later stores them.
     */
    void city(APublishRequire a, int id, int position) {
        click(a, id);
        Activity c = next(a, raldano.freightpublisher.android.sortlistview.CitySelectActivity.class);
        ListView lv = (ListView) c.findViewById(R.id._lv_city);
        lv.performItemClick(null, position, position);
        answer(a, c);
    }

    /**
     * Searches the keyword, waits for at least one result and takes the first one back to the
     * publish screen.
     */
    void address(APublishRequire a, int id, String keyword) throws Exception {
        click(a, id);
        final PoiKeywordSearchActivity p = next(a, PoiKeywordSearchActivity.class);
        type(p, R.id._et_keyword, keyword);
        click(p, R.id._bt_search);
        waitFor("address", () -> p._lv_result.getCount() > 0);
        p._lv_result.performItemClick(null, 0, 0);
        answer(a, p);
    }

    /** Fills the first page: cities, addresses, grids, date and the typed fields. */
    void fill(APublishRequire a) throws Exception {
        city(a, R.id._tv_depature, 0);
        city(a, R.id._tv_dest, 1);
        address(a, R.id._tv_loadaddress, "朝阳路1号");
        address(a, R.id._tv_unloadaddress, "南京路2号");
        click(a, R.id._tv_vehicletype);
        pick(1);
        click(a, R.id._tv_carlength);
        pick(2);
        click(a, R.id._tv_capacity);
        pick(4);
        click(a, R.id._tv_deliverydate);
        // The date popup holds a DatePicker as child 0 and a button row as child 1, whose second
        // button confirms. updateDate takes a zero-based month, so (2030, 4, 6) reads as 2030-5-6.
        ViewGroup popup = (ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView();
        ((DatePicker) popup.getChildAt(0)).updateDate(2030, 4, 6);
        ((ViewGroup) popup.getChildAt(1)).getChildAt(1).performClick();
        type(a, R.id._et_arrivetimelimit, "2");
        type(a, R.id._et_consignername, "张三");
        type(a, R.id._et_consignerphone, "13811112222");
        type(a, R.id._et_consigneename, "李四");
        type(a, R.id._et_consigneephone, "13933334444");
        type(a, R.id._et_sourceweight, "10");
        type(a, R.id._et_sourcename, "钢材");
    }

    /**
     * Logs in with the given user state and opens the publish screen from tab 1 of the main
     * screen.
     */
    APublishRequire open(String state) throws Exception {
        loggedIn("13700000001", "secret1", state);
        FAMain main = Robolectric.buildActivity(FAMain.class).setup().get();
        click(main, R.id.tab_1_fr);
        return next(main, APublishRequire.class);
    }

    @Test
    public void publishToMyTeamWithPhoto() throws Exception {
        // State "2" lets the publish tab open the form.
        final APublishRequire a = open("2");
        fill(a);
        assertEquals("北京", text(a, R.id._tv_depature));
        assertEquals("2030-5-6", text(a, R.id._tv_deliverydate));
        // rb_price picks a fixed price, so a price must be typed. The checked invoice box makes
        // the server store isNeedInvoice 1.
        click(a, R.id.rb_price);
        type(a, R.id._et_price, "900");
        a.checkboxInvoice.setChecked(true);

        photo(a, R.id._ivsourcepic);

        // Publishing to my team stores publishScope 1. Confirming the success dialog finishes the
        // form with result code 129.
        click(a, R.id._bt_publishmyteam);
        waitFor("success", () -> dialog() != null && "发货成功".equals(dialog().getTitleText()));
        confirm(dialog());
        assertEquals(129, shadowOf(a).getResultCode());

        // The server stores grid position 1 as carType 1 and the picked date as 2030-05-06
        // 00:00:00.
        JSON q = http("/ylgj/order/fbz/my_requirement", "fbzId=" + app().getLoginId());
        q = new JA(q.getString("requirements")).getObject(0);
        assertEquals("北京", q.getString("startAddress"));
        assertEquals("上海", q.getString("arriveAddress"));
        assertTrue(q.getString("startAddressDetail").contains("朝阳路1号"));
        assertEquals("1", q.getString("carType"));
        assertEquals("2030-05-06 00:00:00", q.getString("deliverTime"));
        assertEquals("900", q.getString("price"));
        assertEquals("1", q.getString("publishScope"));
        assertEquals("1", q.getString("isNeedInvoice"));
        assertFalse(q.getString("goodsImg").isEmpty());

        // a picture lost on the way is not reported as a success
        final APublishRequire b = open("2");
        fill(b);
        photo(b, R.id._ivsourcepic);
        click(b, R.id._bt_publishplatform);
        // Waits until the answer to the first request is queued, then takes the server down. A
        // later request of this publish then fails, and the failure title must show.
        OrderTest.untilAnswered();
        serverDown();
        waitFor("failure", () -> "发货失败".equals(dialog().getTitleText()));
    }

    @Test
    public void unverifiedUserIsSentToProfile() throws Exception {
        // State "1" is refused with a verify prompt, and confirming it opens AIndividualInfo.
        loggedIn("13700000002", "secret1", "1");
        FAMain main = Robolectric.buildActivity(FAMain.class).setup().get();
        click(main, R.id.tab_1_fr);
        assertEquals("请先认证", dialog().getTitleText());
        confirm(dialog());
        next(main, AIndividualInfo.class);
    }

    @Test
    public void checksBeforePublishing() throws Exception {
        final APublishRequire a = open("3");
        // Address search refuses to open before a city is chosen. Each tap shows a dialog and
        // starts nothing.
        click(a, R.id._tv_loadaddress);
        assertEquals("请先选择出发地", dialog().getTitleText());
        click(a, R.id._tv_unloadaddress);
        assertEquals("请先选择目的地", dialog().getTitleText());
        assertNull(shadowOf(a).getNextStartedActivity());

        // Pairs of an expected toast and the fix that clears it, in the order the screen checks. A
        // 10-digit phone gets the same message again until 11 digits are typed. Choosing a fixed
        // price with no price gives the price message until negotiable is picked.
        Object[] steps = {
            "请选择车型", (Runnable) () -> { click(a, R.id._tv_vehicletype); pick(0); },
            "请选择车长", (Runnable) () -> { click(a, R.id._tv_carlength); pick(0); },
            "请填写出发地", (Runnable) () -> a._tv_depature.setText("北京"),
            "请填写到达地", (Runnable) () -> a._tv_dest.setText("上海"),
            "请填写发货地详细地址", (Runnable) () -> a._tv_loadaddress.setText("北京市朝阳路"),
            "请填写收货地详细地址", (Runnable) () -> a._tv_unloadaddress.setText("上海市南京路"),
            "请填写发货时间", (Runnable) () -> {
                // Confirms the date popup without touching the picker, so the picker's current
                // date fills the field.
                click(a, R.id._tv_deliverydate);
                ViewGroup p = (ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView();
                ((ViewGroup) p.getChildAt(1)).getChildAt(1).performClick();
            },
            "请填写货物到达时限", (Runnable) () -> type(a, R.id._et_arrivetimelimit, "3"),
            "请填写发货人", (Runnable) () -> type(a, R.id._et_consignername, "张三"),
            "请填写发货人11位手机号", (Runnable) () -> type(a, R.id._et_consignerphone, "1381111222"),
            "请填写发货人11位手机号", (Runnable) () -> type(a, R.id._et_consignerphone, "13811112222"),
            "请填写收货人", (Runnable) () -> type(a, R.id._et_consigneename, "李四"),
            "请填写收货人11位手机号", (Runnable) () -> type(a, R.id._et_consigneephone, "1393333444"),
            "请填写收货人11位手机号", (Runnable) () -> type(a, R.id._et_consigneephone, "13933334444"),
            "请填写货物的重量", (Runnable) () -> type(a, R.id._et_sourceweight, "5"),
            "请填写货物的名称", (Runnable) () -> { type(a, R.id._et_sourcename, "木材"); click(a, R.id.rb_price); },
            "一口价需要准确价格", (Runnable) () -> click(a, R.id.rb_discuss),
        };
        // Each round publishes to the platform, expects toast k, then runs fix k+1 so the next
        // round reaches the following check.
        for (int k = 0; k < steps.length; k += 2) {
            click(a, R.id._bt_publishplatform);
            assertEquals(steps[k], ShadowToast.getTextOfLatestToast());
            ((Runnable) steps[k + 1]).run();
        }
        // No failed attempt reached the server: the requirement list is still empty.
        assertEquals("[]", http("/ylgj/order/fbz/my_requirement", "fbzId=" + app().getLoginId())
                .getString("requirements"));
        // With every check passed, publishing to the platform succeeds.
        click(a, R.id._bt_publishplatform);
        waitFor("success", () -> "发货成功".equals(dialog().getTitleText()));
    }
}
