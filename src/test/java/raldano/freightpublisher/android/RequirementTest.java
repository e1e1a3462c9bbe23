/*
 * Robolectric tests that publish a freight requirement through the test server and open the bids
 * screen AOrderChoose for it. They cover three flows: cancelling it, modifying it with a photo,
 * and opening its detail to dial either contact. open() stores the new id in reqId, and
 * requirement() reads the server's record back with that id, so each test calls open() first.
 * Results are checked on screen and again against the server's record.
 */
package raldano.freightpublisher.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static raldano.freightpublisher.android.PublishRequireTest.answer;
import static raldano.freightpublisher.android.PublishRequireTest.click;
import static raldano.freightpublisher.android.PublishRequireTest.confirm;
import static raldano.freightpublisher.android.PublishRequireTest.dialog;
import static raldano.freightpublisher.android.PublishRequireTest.next;
import static raldano.freightpublisher.android.PublishRequireTest.photo;
import static raldano.freightpublisher.android.PublishRequireTest.text;
import static raldano.freightpublisher.android.PublishRequireTest.type;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import raldano.freightpublisher.js.JSON;

/** Cancel, modify and detail of a requirement, from the bids screen AOrderChoose. */
public class RequirementTest extends AppTestBase {
    /**
     * Set by open(); requirement() sends it to the detail endpoint, so it must not be read before
     * open() has run.
     */
    String reqId;

    /** Publishes a requirement of a verified user and opens its bids as "my requirements" does. */
    AOrderChoose open() throws Exception {
        // The logged-in user's id becomes fbzId, the publisher of the requirement.
        String fbzId = loggedIn("13600000001", "secret1", "2").getString("id");
        // These form values are the ones the tests assert later: goodsName 钢材, carLength 6.2, both
        // contact phones, and priceType=1, which the detail screen shows as 面议.
        reqId = http("/ylgj/user/fbz/publish_requirement", "fbzId=" + fbzId + "&startAddress=北京"
                + "&arriveAddress=上海&startAddressDetail=北京市朝阳路1号&arriveAddressDetail=上海市南京路2号"
                + "&deliverTime=2030-05-06&arriveLimit=2&deliverUsername=张三&deliverPhone=13811112222"
                + "&arriveUsername=李四&arrivePhone=13933334444&carType=1&carLength=6.2&priceType=1"
                + "&goodsName=钢材&weight=10&publishScope=0").getString("requirementId");
        Intent i = new Intent(app(), AOrderChoose.class).putExtra("requirementId", reqId);
        final AOrderChoose a = Robolectric.buildActivity(AOrderChoose.class, i).setup().get();
        // The screen fills in after setup returns; the goods name appearing in _tv_sourcetype
        // marks the load as done, so a check made earlier would read an empty view.
        waitFor("summary", () -> "钢材".equals(text(a, R.id._tv_sourcetype)));
        return a;
    }

    /**
     * Reads the server's copy of the requirement, independent of what the screen shows.
     */
    JSON requirement() throws Exception {
        return http("/ylgj/order/requirement/detail", "id=" + reqId);
    }

    @Test
    public void cancelRequirement() throws Exception {
        final AOrderChoose a = open();
        // Cancelling takes two dialogs: a question, then a result whose confirm finishes the
        // screen; reqState "2" is then read from the server.
        click(a, R.id._bt_cancel_req);
        assertEquals("是否取消需求", dialog().getTitleText());
        confirm(dialog());
        waitFor("cancelled", () -> "需求已取消".equals(dialog().getTitleText()));
        confirm(dialog());
        waitFor("closed", () -> a.isFinishing());
        assertEquals("2", requirement().getString("reqState"));
    }

    @Test
    public void modifyRequirementWithPhoto() throws Exception {
        final AOrderChoose a = open();
        click(a, R.id._bt_modify_req);
        confirm(dialog());
        // The modify screen starts only after the first dialog is confirmed; next() can build it
        // once an intent is queued.
        waitFor("modify screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        final AModifyRequire m = next(a, AModifyRequire.class);
        // The fields are prefilled after the screen starts; the checks compare them with the
        // values published in open().
        waitFor("prefilled", () -> "钢材".equals(text(m, R.id._et_sourcename)));
        assertEquals("北京", text(m, R.id._tv_depature));
        assertEquals("13933334444", text(m, R.id._et_consigneephone));
        assertEquals("6.2", text(m, R.id._tv_carlength));

        // The goods name is changed and a picture is put into the second slot before saving, so
        // the server record must show both.
        type(m, R.id._et_sourcename, "木材");
        photo(m, R.id._ivsourcepic2);
        click(m, R.id._bt_publishplatform);
        waitFor("saved", () -> "发货成功".equals(dialog().getTitleText()));
        confirm(dialog());
        // After answer(a, m), the bids screen reloads and shows the new goods name.
        answer(a, m);
        waitFor("reloaded", () -> "木材".equals(text(a, R.id._tv_sourcetype)));
        JSON q = requirement();
        assertEquals("木材", q.getString("goodsName"));
        // A non-empty goodsImg2 shows that the picture from _ivsourcepic2 was stored with the
        // change.
        assertFalse(q.getString("goodsImg2").isEmpty());
    }

    @Test
    public void detailCallsEitherContact() throws Exception {
        AOrderChoose a = open();
        click(a, R.id.llreqirement);
        AReqirementDetail d = next(a, AReqirementDetail.class);
        assertEquals("北京市朝阳路1号", text(d, R.id._tv_loadaddress));
        assertEquals("张三", text(d, R.id._tv_consignername));
        assertEquals("面议", text(d, R.id._tv_price));
        // Each contact row dials its own number: the consigner row dials deliverPhone, and the
        // consignee row dials arrivePhone with ACTION_DIAL.
        click(d, R.id.tel_fhlxr_container);
        assertEquals("tel:13811112222", shadowOf(d).getNextStartedActivity().getData().toString());
        click(d, R.id.tel_shlxr_container);
        Intent dial = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13933334444", dial.getData().toString());
    }
}
