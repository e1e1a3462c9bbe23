/*
 * Drives the account screens through Robolectric and then checks both what the screens show and
 * what the server the tests post to accepts afterwards. Helpers read the latest SweetAlertDialog's
 * title, press its confirm button, build the screen the current one started, and hand a finished
 * screen's result back by hand, because Robolectric does not launch started activities itself.
 * Server state is read through the stub endpoints: the SMS codes it recorded and whether a login
 * with a given password now succeeds. Tests use waitFor where a screen answers after a request,
 * and assert at once where the screen checks input on the click itself.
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
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** Register, log in, forgot password, change password and log out, against the stand-in. */
public class AccountTest extends AppTestBase {
    /**
     * The one phone number the tests use; sms and loginState query it.
     */
    static final String TEL = "13800000001";

    static String title() {
        // Null when no dialog was shown or the latest one is another kind, so a comparison with an
        // expected title fails instead of throwing.
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof SweetAlertDialog ? ((SweetAlertDialog) d).getTitleText() : null;
    }

    static void waitForTitle(String title) throws Exception {
        // Runs the looper until the latest dialog carries that title, failing after waitFor's 15
        // seconds.
        waitFor("dialog " + title, () -> title.equals(title()));
    }

    static void confirmDialog() {
        // Expects the latest dialog to have the confirm button; with none, the lookup fails the
        // test.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
    }

    /** Builds the screen the caller started last, from the caller's intent. */
    static <T extends Activity> T started(Activity caller, Class<T> type) {
        // getNextStartedActivity removes the intent from the caller's queue, so each started
        // screen is built once; setup runs it up to resumed.
        Intent i = shadowOf(caller).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup().get();
    }

    /** Hands a finished screen's result to the screen that started it, as Android does. */
    static void returnResult(Activity caller, Activity finished) {
        // receiveResult calls the caller's onActivityResult with the request code it used for that
        // intent, plus the finished screen's result code and data.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    static String sms(String which) throws Exception {
        // Codes the server recorded for TEL, by key; the tests take an empty string to mean none
        // was sent yet.
        return http("/ylgj/stub/sms", "tel=" + TEL).getString(which);
    }

    static String loginState(String password) throws Exception {
        // The tests take "0" as a login the server accepts and "1" as one it refuses.
        return http("/ylgj/user/login", "tel=" + TEL + "&password=" + password).getString("state");
    }

    @Test
    public void registerFillsLoginScreen() throws Exception {
        ALogin login = Robolectric.buildActivity(ALogin.class).setup().get();
        // The right-hand title text of the login screen opens registration.
        login.findViewById(R.id._tv_right).performClick();
        ARegist reg = started(login, ARegist.class);
        reg._et_tel.setText(TEL);
        reg._tv_verify.performClick();
        // The success dialog shows that the server has answered, so the code can be read now.
        waitForTitle("验证码获取成功");
        String code = sms("registerCode");
        // the countdown goes on after the code is sent, and a tap during it sends no other code
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String left = reg._tv_verify.getText().toString();
        assertTrue(left, left.endsWith("秒"));
        // A tap during the countdown must leave that text as it was, so no new code is asked for.
        reg._tv_verify.performClick();
        assertEquals(left, reg._tv_verify.getText().toString());
        reg._et_verificationcode.setText(code);
        reg._et_password.setText("pw1");
        reg._et_confirm.setText("pw1");
        reg._bt_regist.performClick();
        waitFor("registered", () -> reg.isFinishing());
        // The returned result fills the login screen with the new phone and password, and the
        // server accepts that login.
        returnResult(login, reg);
        assertEquals(TEL, login._et_tel.getText().toString());
        assertEquals("pw1", login._et_password.getText().toString());
        assertEquals("0", loginState("pw1"));
    }

    @Test
    public void registerChecksConfirmationAndSmsCode() throws Exception {
        ARegist reg = Robolectric.buildActivity(ARegist.class).setup().get();
        reg._et_tel.setText(TEL);
        reg._et_verificationcode.setText("000000");
        reg._et_password.setText("pw1");
        reg._et_confirm.setText("pw2");
        // A mismatched confirmation is checked on the click, so the dialog is there without
        // waiting and the password field is already cleared.
        reg._bt_regist.performClick();
        assertEquals(reg.getString(R.string.passwordconfirmcheckerror), title());
        assertEquals("", reg._et_password.getText().toString());
        reg._et_password.setText("pw1");
        reg._et_confirm.setText("pw1");
        // With matching passwords the made-up code goes to the server, which refuses it. The
        // screen stays open and no user exists, so the login still fails.
        reg._bt_regist.performClick();
        waitForTitle("验证码错误");
        assertFalse(reg.isFinishing());
        assertEquals("1", loginState("pw1"));

        // The server stays stopped for the rest of this test, so the next request fails.
        serverDown();
        reg._et_tel.setText(TEL);
        reg._et_verificationcode.setText("000000");
        reg._et_password.setText("pw1");
        reg._et_confirm.setText("pw1");
        reg._bt_regist.performClick();
        // The wait ends once the button is clickable after the failed request, and the screen must
        // still be open.
        waitFor("request failed", () -> reg._bt_regist.isClickable());
        assertFalse(reg.isFinishing());
    }

    @Test
    public void logInFromMeHidesNotLoggedInLabel() throws Exception {
        // Creates the user directly on the server and keeps its id to compare with what the app
        // stores.
        String id = http("/ylgj/stub/user", "tel=" + TEL + "&password=pw1").getString("id");
        FAMain main = Robolectric.buildActivity(FAMain.class).setup().get();
        View unlogin = main.findViewById(R.id._tv_unlogin);
        assertEquals(View.VISIBLE, unlogin.getVisibility());
        main.findViewById(R.id.btn_me).performClick();
        ALogin login = started(main, ALogin.class);
        login._et_tel.setText(TEL);
        login._et_password.setText("pw1");
        login._bt_login.performClick();
        waitFor("logged in", () -> login.isFinishing());
        // The result back on the main screen hides the label, and the app keeps the server's id
        // and the phone.
        returnResult(main, login);
        assertEquals(View.INVISIBLE, unlogin.getVisibility());
        assertEquals(id, app().getLoginId());
        assertEquals(TEL, app().getTelephone());
    }

    @Test
    public void tabLoginDialogAndWrongPassword() throws Exception {
        http("/ylgj/stub/user", "tel=" + TEL + "&password=pw1");
        FAMain main = Robolectric.buildActivity(FAMain.class).setup().get();
        // Tab 0 while logged out shows a dialog whose confirm button opens the login screen.
        main.findViewById(R.id.tab_0_li).performClick();
        assertEquals("请先登录", title());
        confirmDialog();
        ALogin login = started(main, ALogin.class);
        login._et_tel.setText(TEL);
        login._et_password.setText("bad");
        login._bt_login.performClick();
        waitForTitle("密码错误");
        // A wrong password clears the field and leaves the app with no login id.
        assertEquals("", login._et_password.getText().toString());
        assertNull(app().getLoginId());
    }

    @Test
    public void forgotPasswordGivesLoginTheNewOne() throws Exception {
        http("/ylgj/stub/user", "tel=" + TEL + "&password=pw1");
        ALogin login = Robolectric.buildActivity(ALogin.class).setup().get();
        login._tv_forgetpassword.performClick();
        APasswordFind find = started(login, APasswordFind.class);
        find._et_phone.setText(TEL);
        find._tv_verify.performClick();
        // The code is sent in the background, so the test polls until the server has recorded one.
        waitFor("SMS code", () -> !sms("forgotCode").isEmpty());
        find._et_verificationcode.setText(sms("forgotCode"));
        find._bt_submit.performClick();
        // The reset screen starts only after the server checks the code; peek leaves the intent in
        // the queue for started.
        waitFor("reset screen", () -> shadowOf(find).peekNextStartedActivity() != null);
        APasswordReset reset = started(find, APasswordReset.class);
        reset._et_newpassword.setText("pw2");
        reset._et_confirm.setText("pw2");
        reset._bt_submit.performClick();
        waitFor("reset", () -> reset.isFinishing());
        // Results go back in reverse order, reset to find and then find to login, which puts the
        // new password on the login screen.
        returnResult(find, reset);
        returnResult(login, find);
        assertEquals(TEL, login._et_tel.getText().toString());
        assertEquals("pw2", login._et_password.getText().toString());
        assertEquals("0", loginState("pw2"));
    }

    /** After a failed submit clears the phone, typing it again makes the code button work; back from the reset screen its countdown goes on. */
    @Test
    public void passwordFindChecksCodeThenAllowsNewCode() throws Exception {
        http("/ylgj/stub/user", "tel=" + TEL + "&password=pw1");
        ActivityController<APasswordFind> c = Robolectric.buildActivity(APasswordFind.class).setup();
        APasswordFind find = c.get();
        find._et_phone.setText(TEL);
        find._bt_submit.performClick();
        // Submitting with no code shows the prompt at once, without a request.
        assertEquals(find.getString(R.string.hasyetinputvcode), title());
        find._et_verificationcode.setText("000000");
        find._bt_submit.performClick();
        waitForTitle("验证码错误");
        // After the server refuses the code, the phone field is empty.
        assertEquals("", find._et_phone.getText().toString());
        find._et_phone.setText(TEL);
        find._tv_verify.performClick();
        // The countdown shows its starting value right on the tap, before the server answers.
        assertEquals("180秒", find._tv_verify.getText().toString());
        waitFor("SMS code", () -> !sms("forgotCode").isEmpty());
        find._et_verificationcode.setText(sms("forgotCode"));
        find._bt_submit.performClick();
        waitFor("reset screen", () -> shadowOf(find).peekNextStartedActivity() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String left = find._tv_verify.getText().toString();
        // These lifecycle steps are the ones an activity goes through when its caller comes back
        // to the front. A tap afterwards must leave the captured text unchanged.
        c.pause().stop().restart().resume();
        find._tv_verify.performClick();
        assertEquals(left, find._tv_verify.getText().toString());
    }

    @Test
    public void changePasswordFromSettings() throws Exception {
        // The saved session lets Settings open as a logged-in user.
        loggedIn(TEL, "pw1", "2");
        ASettings settings = Robolectric.buildActivity(ASettings.class).setup().get();
        settings.findViewById(R.id._li_modify_pwd).performClick();
        APasswordModify modify = started(settings, APasswordModify.class);
        modify._et_oldpassword.setText("pw1");
        modify._et_newpassword.setText("pw2");
        modify._et_confirm.setText("pw2");
        modify._bt_submit.performClick();
        waitForTitle("操作成功");
        // Confirming the success dialog finishes the screen, and the server then accepts the new
        // password.
        confirmDialog();
        assertTrue(modify.isFinishing());
        assertEquals("0", loginState("pw2"));
    }

    @Test
    public void changePasswordChecksConfirmationAndOldPassword() throws Exception {
        loggedIn(TEL, "pw1", "2");
        APasswordModify modify = Robolectric.buildActivity(APasswordModify.class).setup().get();
        modify._et_oldpassword.setText("bad");
        modify._et_newpassword.setText("pw2");
        modify._et_confirm.setText("pw3");
        modify._bt_submit.performClick();
        // The mismatch is caught on the click, with no request.
        assertEquals("密码不一致", title());
        modify._et_confirm.setText("pw2");
        modify._bt_submit.performClick();
        waitForTitle("操作失败");
        // Matching new passwords with a wrong old one go to the server, which refuses them, so the
        // old password still works.
        assertEquals("0", loginState("pw1"));
    }

    @Test
    public void logOutFromSettings() throws Exception {
        loggedIn(TEL, "pw1", "2");
        ASettings settings = Robolectric.buildActivity(ASettings.class).setup().get();
        settings.findViewById(R.id._li_logout).performClick();
        // The login id is cleared on the click itself, before the main screen is started.
        assertNull(app().getLoginId());
        waitFor("main screen", () -> shadowOf(settings).peekNextStartedActivity() != null);
        assertEquals(FAMain.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // The server's session for TEL is marked logged out.
        assertEquals("0", http("/ylgj/stub/session", "tel=" + TEL).getString("loggedIn"));
    }
}
