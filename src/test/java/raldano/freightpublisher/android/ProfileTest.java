/*
 * Robolectric tests of the publisher's profile and verification screens, driven by real clicks
 * against the test server. Photos are supplied by answering the system picker intent with a small
 * PNG written to a temp file. Results are checked both on screen, through dialog titles,
 * visibility and images, and on the server through view_baseInfo. The profile screen is always
 * reached through AMe. Verification results go back to the profile screen by passing the child's
 * result code to receiveResult.
 */
package raldano.freightpublisher.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import cn.pedant.SweetAlert.SweetAlertDialog;
import raldano.freightpublisher.SwitchView;
import raldano.freightpublisher.dao.FileUtils;
import raldano.freightpublisher.js.JSON;
import raldano.freightpublisher.widget.picselect.PicSelect;

/** My profile with photos, and verification as a person or a company. */
public class ProfileTest extends AppTestBase {

    /** Taps a photo view and answers the system picker with a PNG file written here. */
    static void pick(Activity a, int viewId) throws Exception {
        a.findViewById(viewId).performClick();
        // The click must have started a GET_CONTENT picker, and that start is consumed here.
        Intent request = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        // A 40x30 RGB PNG in a temp file, deleted when the JVM exits, is returned as the picked
        // Uri.
        File f = File.createTempFile("pic", ".png");
        f.deleteOnExit();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        // The view must show the picked image as soon as the result arrives.
        assertNotNull(((ImageView) a.findViewById(viewId)).getDrawable());
    }

    static String dialogTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null before any dialog has shown, so waits can poll early. Any dialog that is
        // not a SweetAlertDialog fails the cast.
        return d == null ? null : ((SweetAlertDialog) d).getTitleText();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * The server nests the base info as a JSON string under fbzBaseInfo, hence the second parse.
     */
    JSON baseInfo(String id) throws Exception {
        return new JSON(http("/ylgj/user/fbz/view_baseInfo", "fbzId=" + id).getString("fbzBaseInfo"));
    }

    /**
     * Opens AMe, taps the individual info row and builds AIndividualInfo from the intent AMe
     * started. It returns only after mData has loaded, so fields can be asserted at once.
     */
    AIndividualInfo openProfile() throws Exception {
        AMe me = Robolectric.buildActivity(AMe.class).setup().get();
        me.findViewById(R.id._li_individualinfo).performClick();
        final AIndividualInfo info = Robolectric.buildActivity(AIndividualInfo.class,
                shadowOf(me).getNextStartedActivity()).setup().get();
        waitFor("base info", () -> info.mData != null);
        return info;
    }

    @Test
    public void profileSavesAPhotoAloneThenTextAndShowsStoredPhotos() throws Exception {
        // With state "0" the user is unverified, so the profile shows the validation note and the
        // verify link on the right.
        String id = loggedIn("13900000001", "pw1", "0").getString("id");
        final AIndividualInfo info = openProfile();
        assertEquals(info.getString(R.string.validatenote), info._tv_validated.getText().toString());
        assertEquals(View.VISIBLE, info._tv_right.getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.im_person_info_container).getVisibility());

        // A photo alone brings up the submit button. Saving uploads it under /ylgj/pic/up/ while
        // the stored name stays empty.
        pick(info, R.id._iv_idpic);
        assertEquals(View.VISIBLE, info._bt_submit.getVisibility());
        info._bt_submit.performClick();
        waitFor("photo saved", () -> "修改成功".equals(dialogTitle()));
        assertTrue(baseInfo(id).getString("idImage").contains("/ylgj/pic/up/"));
        assertEquals("", baseInfo(id).getString("name"));

        type(info, R.id._tv_name, "李四");
        assertEquals(View.VISIBLE, info._bt_submit.getVisibility());
        // Resetting the dialogs makes the wait see only the dialog from this second save, not the
        // title left by the first one.
        ShadowDialog.reset();
        info._bt_submit.performClick();
        // the photo picked before goes up again with the text
        waitFor("text saved", () -> "修改成功".equals(dialogTitle())
                && "李四".equals(baseInfo(id).getString("name")));

        // A fresh profile loads the saved name and fetches the stored photo into the id picture
        // view.
        final AIndividualInfo again = openProfile();
        assertEquals("李四", again._tv_name.getText().toString());
        waitFor("stored photo", () -> again._iv_idpic.getDrawable() != null);

        // a photo that can't go up is told as such
        pick(again, R.id._iv_idpic_backside);
        // The server goes down after the pick, so submitting must show the upload failure title.
        serverDown();
        again._bt_submit.performClick();
        waitFor("upload failed", () -> "上传失败".equals(dialogTitle()));
    }

    @Test
    public void verifyAsPersonChecksEachFieldAndProfileShowsVerified() throws Exception {
        String id = loggedIn("13900000002", "pw2", "0").getString("id");
        AIndividualInfo info = openProfile();
        // The right-hand link starts AVerification. Its intent is kept so the result can be
        // delivered later.
        info._tv_right.performClick();
        Intent request = shadowOf(info).getNextStartedActivity();
        AVerification v = Robolectric.buildActivity(AVerification.class, request).setup().get();

        // Each submit shows the title for the first missing field. That field is then filled, so
        // the next round reaches the following check in the order name, id number, front photo,
        // back photo.
        String[] checks = {"请填写姓名", "请填写身份证号", "请上传身份证正面照片", "请上传身份证反面照片"};
        for (int i = 0; i < checks.length; i++) {
            v._bt_submit0.performClick();
            assertEquals(checks[i], dialogTitle());
            if (i == 0) type(v, R.id._et_name, "王五");
            if (i == 1) type(v, R.id._et_idnum, "110101199001011234");
            if (i == 2) pick(v, R.id._iv_idpic);
            if (i == 3) pick(v, R.id._iv_idpic_backside);
        }
        // a photo gone before it goes up: the page says so and stays for another try
        new File(PicSelect.getPath(v._iv_idpic_backside)).delete();
        // The back photo's file no longer exists, so its upload fails.
        v._bt_submit0.performClick();
        waitFor("upload failed", () -> "上传失败".equals(dialogTitle()));
        assertFalse(v.isFinishing());
        // A new pick writes a fresh file. Submitting then succeeds, the page finishes and the
        // server records state 2.
        pick(v, R.id._iv_idpic_backside);
        v._bt_submit0.performClick();
        waitFor("verified", v::isFinishing);
        assertEquals("2", baseInfo(id).getString("state"));

        // Delivering the result makes the profile reload: the verify link and the note disappear,
        // and the typed name shows.
        shadowOf(info).receiveResult(request, shadowOf(v).getResultCode(), null);
        waitFor("profile reloaded", () -> info._tv_right.getVisibility() == View.GONE
                && "王五".equals(info._tv_name.getText().toString()));
        assertEquals(View.GONE, info._tv_validated.getVisibility());
        // The app's cached user state must match the server's state.
        assertEquals("2", app().getUserState());
    }

    @Test
    public void verifyAsCompanyChecksEachFieldThenProfileShowsCompany() throws Exception {
        String id = loggedIn("13900000003", "pw3", "0").getString("id");
        // Built without an intent, which is enough for the company checks. The switch hides the
        // person page and shows the company page.
        AVerification v = Robolectric.buildActivity(AVerification.class).setup().get();
        ((SwitchView) v.findViewById(R.id.switch_btn)).performClick();
        assertEquals(View.GONE, v.personPage.getVisibility());
        assertEquals(View.VISIBLE, v.companyPage.getVisibility());

        // Same pattern as the person checks: company name, contact, licence photo, organisation
        // photo.
        String[] checks = {"请填写企业名称", "请填写企业联系人", "请上传营业执照照片", "请上传组织机构照片"};
        for (int i = 0; i < checks.length; i++) {
            v._bt_submit1.performClick();
            assertEquals(checks[i], dialogTitle());
            if (i == 0) type(v, R.id._et_firmname, "顺达物流");
            if (i == 1) type(v, R.id._et_qycontact, "赵六");
            if (i == 2) pick(v, R.id._iv_businesslicensepic);
            if (i == 3) pick(v, R.id._iv_zjjgpic);
        }
        v._bt_submit1.performClick();
        waitFor("verified", v::isFinishing);
        // A successful verification finishes the page with result code 129. As a company the user
        // gets userType 2 as well as state 2.
        assertEquals(129, shadowOf(v).getResultCode());
        JSON info = baseInfo(id);
        assertEquals("2", info.getString("state"));
        assertEquals("2", info.getString("userType"));

        // the next login keeps the company type: the profile shows the company fields and photos
        loggedInAgain("13900000003", "pw3");
        final AIndividualInfo p = openProfile();
        assertEquals(View.VISIBLE, p.findViewById(R.id.im_company_info_container).getVisibility());
        assertEquals("顺达物流", p._tv_firmname.getText().toString());
        waitFor("stored photos", () -> p._iv_businesslicensepic.getDrawable() != null
                && p._iv_zzjgpic.getDrawable() != null);

        // a new licence photo goes up and its upload thread ends
        pick(p, R.id._iv_businesslicensepic);
        p._bt_submit.performClick();
        waitFor("licence saved", () -> "修改成功".equals(dialogTitle()));
        // Polls until no thread has a frame from AIndividualInfo or any class nested in it, which
        // shows the upload thread has returned.
        waitFor("upload thread ended", () -> Thread.getAllStackTraces().values().stream().noneMatch(t -> Arrays.stream(t)
                .anyMatch(f -> f.getClassName().startsWith(AIndividualInfo.class.getName()))));
    }

    /**
     * Logs in again with userType 1 and stores the answer as the app's login info, so screens
     * opened afterwards read userType 2 from that answer.
     */
    void loggedInAgain(String tel, String password) throws Exception {
        JSON login = http("/ylgj/user/login", "userType=1&tel=" + tel + "&password=" + password);
        FileUtils.getInstance(app()).storeLoginInfo(tel, password, login);
    }
}
