/*
 * Sends a POST with no body to a URL rewritten by SingletonRequestQueue and returns the reply read
 * as UTF-8 text. It waits up to 60 s to connect and 60 s per read, and disconnects in the finally
 * block whether it returns or throws.
 */
package raldano.freightpublisher.android.autoUpdate;

import raldano.freightpublisher.net.SingletonRequestQueue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateHelper {

    /**
     * POSTs to the URL with an empty body and returns the answer's body; an answer other than 200
     * is an IOException.
     */
    public static StringBuilder post_to_server(String url) throws IOException {
        String target = SingletonRequestQueue.rewriteUrl(url);
        // A URL that rewriteUrl cannot map gives null, which becomes an IOException before any
        // connection is opened.
        if (target == null) {
            throw new IOException("no server for " + url);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        try {
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Opening and closing the output stream sends the POST with an empty body;
            // getResponseCode then waits for the answer.
            conn.getOutputStream().close();
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            try {
                char[] buf = new char[1024];
                int n;
                // Reads in chunks of up to 1024 chars until read returns -1 at the end of the
                // stream.
                while ((n = reader.read(buf)) != -1) {
                    sb.append(buf, 0, n);
                }
            } finally {
                reader.close();
            }
            return sb;
        } finally {
            conn.disconnect();
        }
    }
}
