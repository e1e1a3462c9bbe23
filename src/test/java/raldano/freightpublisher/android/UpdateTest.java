/*
 * Tests of the version check that FAMain runs at start and that ASettings runs when
 * _li_checkUpdate is tapped. Posting to /ylgj/stub/version sets the version the server reports;
 * when it is newer than V1.0, the NEWER dialog appears. Confirming that dialog downloads the
 * package to hcdh_update.apk on external storage. An ACTION_VIEW install intent is expected only
 * after sameSignatures() has made the archive report this app's package name and signatures.
 * Without that, the download completes but no install is started and no file is left.
 */
package raldano.freightpublisher.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** The version check at start and on demand, the download and the install offer. */
public class UpdateTest extends AppTestBase {
    /**
     * The V2.0 in this title matches versionName=2.0 as posted to the stub.
     */
    static final String NEWER = "发现新版本:V2.0 ,是否更新？";
    /**
     * The install intent's data and the content check both refer to this file.
     */
    final File apk = new File(Environment.getExternalStorageDirectory(), "hcdh_update.apk");

    /** Confirms the newer-version dialog and waits for the install offer of the downloaded package. */
    void downloadAndExpectInstall(Activity screen) throws Exception {
        waitFor("update dialog", () -> NEWER.equals(MeTest.dialogTitle()));
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // A one-element array lets the polling lambda keep the intent it found, because a lambda
        // cannot assign a local variable.
        Intent[] next = new Intent[1];
        waitFor("install offer", () -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, next[0].getAction());
        assertEquals("application/vnd.android.package-archive", next[0].getType());
        assertEquals(Uri.fromFile(apk), next[0].getData());
        // An APK is a zip archive, and zip files begin with the bytes "PK", so this shows that a
        // real package was written.
        assertEquals("PK", new String(java.nio.file.Files.readAllBytes(apk.toPath()), 0, 2, "ISO-8859-1"));
    }

    /** The package to be downloaded has this app's name and signatures. */
    void sameSignatures() {
        Signature[] sigs = {new Signature("cafe01")};
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        // The same Signature array goes on the installed package and on the archive, so the two
        // compare equal.
        pm.getInternalMutablePackageInfo(app().getPackageName()).signatures = sigs;
        PackageInfo archive = new PackageInfo();
        archive.packageName = app().getPackageName();
        archive.signatures = sigs;
        // Makes the package manager answer for the downloaded file's path with the prepared
        // PackageInfo.
        pm.setPackageArchiveInfo(apk.getAbsolutePath(), archive);
    }

    @Test
    public void mainOffersNewerVersionOfSamePackageAndSignatures() throws Exception {
        // No login is needed: the check runs when FAMain starts.
        http("/ylgj/stub/version", "versionCode=2&versionName=2.0");
        sameSignatures();
        downloadAndExpectInstall(Robolectric.buildActivity(FAMain.class).setup().get());
    }

    @Test
    public void settingsChecksOnDemand() throws Exception {
        loggedIn("13900000011", "pw1234", "0");
        http("/ylgj/stub/version", "versionCode=2&versionName=2.0");
        sameSignatures();
        ASettings settings = MeTest.settings();
        settings.findViewById(R.id._li_checkUpdate).performClick();
        downloadAndExpectInstall(settings);
    }

    @Test
    public void updateOfferedOnlyForNewerVersionOfOwnPackage() throws Exception {
        loggedIn("13900000012", "pw1234", "0");
        FAMain same = Robolectric.buildActivity(FAMain.class).setup().get();
        // With no stub posted, the server reports code 1, the same as the installed V1.0, so no
        // update is offered.
        waitFor("checked", () -> same.m_newVerCode == 1);
        ASettings settings = MeTest.settings();
        settings.findViewById(R.id._li_checkUpdate).performClick();
        waitFor("current", () -> "当前版本:V1.0 已是最新版!".equals(MeTest.dialogTitle()));

        // No sameSignatures() here, so the newer download must not lead to an install.
        http("/ylgj/stub/version", "versionCode=2&versionName=2.0");
        FAMain main = Robolectric.buildActivity(FAMain.class).setup().get();
        waitFor("update dialog", () -> NEWER.equals(MeTest.dialogTitle()));
        View confirm = ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button);
        confirm.performClick();
        waitFor("downloaded", () -> !main.m_progressDlg.isShowing());
        // The download finished (its progress dialog is hidden), yet no file remains and no
        // activity was started.
        assertFalse(apk.exists());
        assertNull(shadowOf(main).getNextStartedActivity());

        settings.findViewById(R.id._li_checkUpdate).performClick();
        waitFor("update dialog in settings", () -> NEWER.equals(MeTest.dialogTitle()));
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        waitFor("downloaded in settings", () -> !settings.m_progressDlg.isShowing());
        assertFalse(apk.exists());
        assertNull(shadowOf(settings).getNextStartedActivity());

        // a failed download closes the progress dialog; the update dialog stays for another try
        serverDown();
        // The confirm button of main's update dialog, found earlier, is still usable, so tapping
        // it again retries the download.
        confirm.performClick();
        // The progress dialog opens on the tap itself, before the download fails.
        assertTrue(main.m_progressDlg.isShowing());
        waitFor("download failed", () -> !main.m_progressDlg.isShowing());
    }

    @Test
    public void settingsShowsVersionName() throws Exception {
        loggedIn("13900000013", "pw1234", "0");
        // The version name is shown with a V in front, matching V1.0 in the up-to-date message.
        assertEquals("V1.0", ((TextView) MeTest.settings().findViewById(R.id._tv_versionname)).getText().toString());
    }
}
