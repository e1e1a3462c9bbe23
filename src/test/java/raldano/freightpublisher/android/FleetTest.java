/*
 * Robolectric tests of the fleet tab, whose one list shows either the user's fleet (tab_0_li) or
 * the carriers the user follows (tab_1_li), and of adding a driver by phone. openFleet builds the
 * main screen, taps tab_2_li and waits for the ylgl fragment's view; it stores the activity in
 * main, and tapFirst later reads started intents from it. addByPhone taps the add button, writes
 * the phone into the popup's second child and clicks the second child of its third child, so it
 * depends on the popup's layout order. tapFirst waits for exactly one row with the expected plate,
 * taps it and answers the detail intent.
 */
package raldano.freightpublisher.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static raldano.freightpublisher.android.VehicleDetailTest.confirmDialog;
import static raldano.freightpublisher.android.VehicleDetailTest.dialogTitle;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The fleet tab, my fleet and the carriers I follow, and adding a driver by phone. */
public class FleetTest extends AppTestBase {

    FAMain main;

    ylgl openFleet() throws Exception {
        main = Robolectric.buildActivity(FAMain.class).setup().get();
        main.findViewById(R.id.tab_2_li).performClick();
        // Both conditions are needed because the fragment can be in place before its view exists,
        // and the caller uses that view at once.
        waitFor("the fleet tab", () -> main.fragment instanceof ylgl && main.fragment.getView() != null);
        return (ylgl) main.fragment;
    }

    void addByPhone(ylgl f, String phone) {
        f.getView().findViewById(R.id._bt_add).performClick();
        // getLatestPopupWindow answers the most recent popup shown, here the one the add button
        // opened.
        ViewGroup popup = (ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView();
        ((EditText) popup.getChildAt(1)).setText(phone);
        ((ViewGroup) popup.getChildAt(2)).getChildAt(1).performClick();
    }

    Intent tapFirst(ListView lv, String license) throws Exception {
        // Matching the plate as well as the count keeps a one-row list left over from the other
        // tab from passing.
        waitFor(license, () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1
                && license.equals(((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id._tv_license)).getText()));
        shadowOf(lv).performItemClick(0);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void fleetAndFollowedCarriers() throws Exception {
        String id = loggedIn("13900000001", "123456", "2").getString("id");
        // Carrier 103 is followed on the server before the screen opens, so the followed tab has
        // it to load.
        http("/ylgj/user/follow", "followId=" + id + "&followedId=103&state=1");
        ylgl f = openFleet();
        ListView lv = (ListView) f.getView().findViewById(R.id._lv);
        addByPhone(f, "13800000101");
        waitFor("the success", () -> "操作成功".equals(dialogTitle()));
        confirmDialog();
        Intent car = tapFirst(lv, "京A12345");
        assertEquals("101", car.getStringExtra("cyzId"));
        // A driver in the user's fleet opens with flag 1; a followed carrier, below, opens with
        // flag 0.
        assertEquals("1", car.getStringExtra("flag"));
        // Over and back before the carriers I follow have come: my fleet stays in its tab.
        f.getView().findViewById(R.id.tab_1_li).performClick();
        f.getView().findViewById(R.id.tab_0_li).performClick();
        // A non-null first entry in mDateSet0 marks that the followed carriers' answer has come,
        // after which the fleet list must still be the one shown.
        waitFor("the followed carriers", () -> f.mDateSet0[0] != null);
        assertEquals("101", tapFirst(lv, "京A12345").getStringExtra("cyzId"));

        f.getView().findViewById(R.id.tab_1_li).performClick();
        car = tapFirst(lv, "沪B67890");
        assertEquals("103", car.getStringExtra("cyzId"));
        assertEquals("0", car.getStringExtra("flag"));

        // The follow screen lists them, the phone in its own field.
        AMyFollow mf = Robolectric.buildActivity(AMyFollow.class).setup().get();
        ListView ml = (ListView) mf.findViewById(R.id._lv);
        waitFor("my follows", () -> ml.getAdapter().getCount() == 1);
        View row = ml.getAdapter().getView(0, null, ml);
        assertEquals("3.0", ((TextView) row.findViewById(R.id._tv_vehicleheight)).getText().toString());
        assertEquals("13800000103", ((TextView) row.findViewById(R.id._tv_phone)).getText().toString());
    }

    @Test
    public void addIsForVerifiedUsersWithAKnownPhone() throws Exception {
        loggedIn("13900000001", "123456", "1");
        ylgl f = openFleet();
        f.getView().findViewById(R.id._bt_add).performClick();
        assertEquals("请先认证信息", dialogTitle());
        confirmDialog();
        assertEquals(AIndividualInfo.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Logs in a second user while the same fragment is reused, so the add button reads the
        // login state at click time.
        loggedIn("13900000002", "123456", "2");
        // A phone made of one space is expected to be reported as empty, and the dialog is read
        // with no wait, so the check happens before any request.
        addByPhone(f, " ");
        assertEquals("手机号不能为空", dialogTitle());
        addByPhone(f, "13000000000");
        waitFor("the answer", () -> "该手机号尚未注册为司机".equals(dialogTitle()));
    }
}
