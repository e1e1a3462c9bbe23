package raldano.freightpublisher.android;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import raldano.freightpublisher.FreightPublisherApp;
import raldano.freightpublisher.dao.FileUtils;
import raldano.freightpublisher.js.JSON;
import ylgj.StubServer;

/**
 * Runs each test against the backend stand-in on this machine's port 8080 (the server setting's
 * default): one started in-process, or one already started by hand.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String SERVER = "http://127.0.0.1:8080";
    static StubServer server;

    @Before
    public void setUpBackend() throws Exception {
        if (server == null) {
            try {
                server = StubServer.start(8080);
            } catch (BindException e) {
                System.out.println("using the stand-in server already running on port 8080");
            }
        }
        http("/ylgj/stub/reset", "");
        // FileUtils keeps the first context it was given: each test has a new application.
        Field f = FileUtils.class.getDeclaredField("mFileUtils");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Ends the message-push threads a login leaves polling (ALogin.startThread), so they reach no later test. */
    @After
    public void stopPushThreads() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : t.getValue()) {
                if (frame.getClassName().startsWith(ALogin.class.getName() + "$")) {
                    t.getKey().interrupt();
                }
            }
        }
    }

    /** Stops the stand-in, so that the app's requests fail as with no network; the next test starts it again. */
    static void serverDown() {
        server.stop();
        server = null;
    }

    FreightPublisherApp app() {
        return (FreightPublisherApp) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds; fails after 15 s. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** POSTs a form to the stand-in and returns its answer. */
    static JSON http(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(body);
        }
        return new JSON(body.toString("UTF-8"));
    }

    /** Makes a user on the stand-in and saves its session as the login screen does. */
    JSON loggedIn(String tel, String password, String userState) throws Exception {
        http("/ylgj/stub/user", "tel=" + tel + "&password=" + password + "&state=" + userState);
        JSON login = http("/ylgj/user/login", "userType=1&tel=" + tel + "&password=" + password);
        FileUtils.getInstance(app()).storeLoginInfo(tel, password, login);
        return login;
    }
}
