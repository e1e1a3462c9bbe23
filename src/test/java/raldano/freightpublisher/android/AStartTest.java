package raldano.freightpublisher.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The launcher waits, logs in again with the saved session, and opens the main screen. */
public class AStartTest extends AppTestBase {

    @Test
    public void startOpensMainScreenWithMap() throws Exception {
        AStart start = Robolectric.buildActivity(AStart.class).setup().get();
        waitFor("FAMain", () -> start.isFinishing());
        Intent next = Shadows.shadowOf(app()).getNextStartedActivity();
        assertEquals(FAMain.class.getName(), next.getComponent().getClassName());

        ActivityController<FAMain> c = Robolectric.buildActivity(FAMain.class, next).setup();
        assertTrue(c.get().fragment instanceof FNavigation);
        // recreated (as on a rotation), it shows one map, the fragment it keeps track of
        c.recreate();
        assertEquals(Arrays.asList(c.get().fragment), c.get().getSupportFragmentManager().getFragments());
    }

    @Test
    public void startLogsInAgainWithSavedPhone() throws Exception {
        loggedIn("13800000001", "pw1", "2");
        http("/ylgj/user/logout", "tel=13800000001");
        AStart start = Robolectric.buildActivity(AStart.class).setup().get();
        waitFor("FAMain", () -> start.isFinishing());
        assertEquals("1", http("/ylgj/stub/session", "tel=13800000001").getString("loggedIn"));
    }
}
