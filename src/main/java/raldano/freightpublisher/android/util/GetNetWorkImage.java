/*
 * Runs off the main thread and downloads each URL in turn through download. download returns null
 * for an unmapped URL, a non-200 answer, undecodable data or an IOException, so the result keeps
 * the input's order and length.
 */
package raldano.freightpublisher.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import raldano.freightpublisher.net.SingletonRequestQueue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the given image URLs; the result holds one Bitmap per URL, null where a download
 * failed.
 */
public class GetNetWorkImage extends AsyncTask<String, Void, Bitmap[]> {

    @Override
    protected Bitmap[] doInBackground(String... urls) {
        Bitmap[] bitmaps = new Bitmap[urls.length];
        for (int i = 0; i < urls.length; i++) {
            bitmaps[i] = download(urls[i]);
        }
        return bitmaps;
    }

    private Bitmap download(String url) {
        // A null from rewriteUrl means the URL has no server to map to; nothing is opened.
        String target = SingletonRequestQueue.rewriteUrl(url);
        if (target == null) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            // getResponseCode connects and waits for the answer; anything but 200 counts as a
            // failed download.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                // decodeStream returns null for data it can't decode, which leaves a null slot.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Disconnects whether the download returned a bitmap, returned null or threw.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
