package raldano.freightpublisher.net;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import raldano.freightpublisher.android.R;

/**
 * The app's one Volley queue, and the one place where a URL on the code's fixed server hosts is
 * sent to the host of the setting R.string.server_url instead.
 */
public class SingletonRequestQueue {
    private static final String[] FIXED_HOSTS = {"http://203.0.113.10:8080", "http://203.0.113.1:8080"};

    private static RequestQueue sQueue;
    private static Context sAppContext;

    /**
     * Called by the application when it is created: the setting is read through its context, and
     * a queue left by an earlier application object is stopped.
     */
    public static synchronized void init(Context context) {
        sAppContext = context.getApplicationContext();
        if (sQueue != null) {
            sQueue.stop();
            sQueue = null;
        }
    }

    public static synchronized RequestQueue getInstance(Context context) {
        if (sAppContext == null) {
            sAppContext = context.getApplicationContext();
        }
        if (sQueue == null) {
            sQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    return SingletonRequestQueue.rewriteUrl(originalUrl);
                }
            }));
        }
        return sQueue;
    }

    /**
     * Returns the URL to open: one on a fixed host moves to the setting's host, others stay. Null when the URL is null, or names a fixed host while no
     * context has given the setting yet.
     */
    public static String rewriteUrl(String url) {
        if (url == null) {
            return null;
        }
        for (String host : FIXED_HOSTS) {
            if (url.startsWith(host) && (url.length() == host.length() || "/?#".indexOf(url.charAt(host.length())) >= 0)) {
                String server = getServerUrl();
                if (server == null) {
                    return null;
                }
                return server + url.substring(host.length());
            }
        }
        return url;
    }

    /**
     * The setting without a trailing slash, or null before any context is known.
     */
    public static synchronized String getServerUrl() {
        if (sAppContext == null) {
            return null;
        }
        String server = sAppContext.getString(R.string.server_url).trim();
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server;
    }
}
