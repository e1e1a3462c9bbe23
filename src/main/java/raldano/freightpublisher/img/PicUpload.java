/*
 * Uploads run on their own thread: execute starts one that calls upload, which checks the file,
 * sends the URL through SingletonRequestQueue.rewriteUrl, writes each field as a part, then the
 * file part and the closing boundary, and maps the reply to a result code. Each exit from upload
 * goes through report, so at most one result reaches the listener, and none when it is null.
 */
package raldano.freightpublisher.img;

import android.content.ContentValues;

import raldano.freightpublisher.net.SingletonRequestQueue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Uploads a picture with form fields as a multipart/form-data POST on a worker thread. The file
 * goes in the part named {@link #FILE_FIELD}. The listener is called once, from that thread.
 */
public class PicUpload {
    /**
     * If fields also holds this key, both parts are sent under the same name.
     */
    public static final String FILE_FIELD = "file";

    /** The file is missing or unreadable; message says which. */
    public static final int UPLOAD_FILE_NOT_EXISTS = 1;
    /** The server could not be reached or the transfer broke; message is the error. */
    public static final int UPLOAD_NETWORK_ERROR = 2;
    /** The server answered with a status other than 200; message is its body. */
    public static final int UPLOAD_SERVER_ERROR = 3;
    /** The server answered 200; message is its body. */
    public static final int UPLOAD_SUCCESS = 4;

    /**
     * responseCode is one of the UPLOAD_ constants, not the HTTP status.
     */
    public interface OnProcessListener {
        void msg(int responseCode, String message);
    }

    /**
     * Returns at once; each call starts a new thread, so a listener that touches views must post
     * back to the UI thread itself.
     */
    public static void execute(final String url, final ContentValues fields, final String filePath, final OnProcessListener listener) {
        new Thread() {
            @Override
            public void run() {
                upload(url, fields, filePath, listener);
            }
        }.start();
    }

    private static void upload(String url, ContentValues fields, String filePath, OnProcessListener listener) {
        // A null path is reported as a missing file rather than throwing from new File.
        File file = filePath == null ? null : new File(filePath);
        // isFile rejects directories and canRead checks access before any connection is opened.
        if (file == null || !file.isFile() || !file.canRead()) {
            report(listener, UPLOAD_FILE_NOT_EXISTS, "file not found: " + filePath);
            return;
        }
        // Null here means the URL was null, or it names a fixed host before any context has
        // reached SingletonRequestQueue; it is reported as a network error without connecting.
        String target = SingletonRequestQueue.rewriteUrl(url);
        if (target == null) {
            report(listener, UPLOAD_NETWORK_ERROR, "no server for " + url);
            return;
        }
        // The boundary text must not occur inside any part, since the server splits the body at
        // it.
        String boundary = "----PicUpload" + System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(target).openConnection();
            // Connect and read may each wait up to 60 s before an IOException, which delays the
            // callback by as much.
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Chunk length 0 lets HttpURLConnection choose its default chunk size, so the body
            // streams without first buffering the whole file for a Content-Length.
            conn.setChunkedStreamingMode(0);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            if (fields != null) {
                // valueSet gives each key once; any value is written by toString, and a null value
                // as an empty part.
                for (Map.Entry<String, Object> field : fields.valueSet()) {
                    Object value = field.getValue();
                    out.write(("--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n"
                            + "Content-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
                    out.write((value == null ? "" : value.toString()).getBytes("UTF-8"));
                    out.write("\r\n".getBytes("UTF-8"));
                }
            }
            // The file part comes after all fields and carries the file's own name as the
            // filename.
            out.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + FILE_FIELD + "\"; filename=\"" + file.getName() + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[4096];
                int n;
                // Copies in 4 KB blocks: a 10000-byte file goes out as writes of 4096, 4096 and
                // 1808 bytes.
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                // The file is closed even when writing to the connection fails.
                in.close();
            }
            // The leading CRLF ends the file bytes; the trailing -- marks the last boundary.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.flush();
            out.close();

            // An IOException while reading the status is reported as a network error too.
            int code = conn.getResponseCode();
            // For 400 and above the error stream is read; it can be null, and then the message is
            // empty.
            InputStream body = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String message = body == null ? "" : read(body);
            // Only exactly 200 counts as success: a 201 or a 302 still gives UPLOAD_SERVER_ERROR
            // with its body.
            report(listener, code == HttpURLConnection.HTTP_OK ? UPLOAD_SUCCESS : UPLOAD_SERVER_ERROR, message);
        } catch (IOException e) {
            e.printStackTrace();
            // String.valueOf turns a null exception message into the text "null".
            report(listener, UPLOAD_NETWORK_ERROR, String.valueOf(e.getMessage()));
        } finally {
            if (conn != null) {
                // Runs on every path once a connection was opened, failures included.
                conn.disconnect();
            }
        }
    }

    /**
     * Reads the whole body into memory and decodes it as UTF-8 whatever charset the reply
     * declares; the stream is closed even if a read fails.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static void report(OnProcessListener listener, int code, String message) {
        if (listener != null) {
            listener.msg(code, message);
        }
    }
}
