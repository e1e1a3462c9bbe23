/*
 * Picks an image through a helper fragment, copies it into the cache, decodes a scaled-down bitmap
 * and shows it in an ImageView, remembering the copy for each view. Control runs from execute to
 * PickFragment.pick, then the picker, then PickFragment.onActivityResult, then onPicked, which
 * calls copyToCache and decode and then updates PATHS, the only state shared across calls. Each
 * successful pick replaces the view's earlier path and deletes that file when it lies in the cache
 * folder. One fragment for each activity is reused through its tag.
 */
package raldano.freightpublisher.widget.picselect;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Lets the user pick a photo with the system's picker (ACTION_GET_CONTENT, image/*) and shows it
 * in an ImageView. The picked image is copied to a file in the cache (picselect/), whose path
 * getPath gives for upload.
 * <p>
 * The picker is started from a headless fragment added to the ImageView's activity, so its
 * result (request code REQUEST_PICK) goes to that fragment and never to the activity's own
 * onActivityResult: the calling screens need not forward anything.
 */
public class PicSelect {

    /** Request code of the picker, in the fragment's own request-code space. */
    public static final int REQUEST_PICK = 0x5053;

    private static final String TAG = "PicSelect";
    /**
     * Tag under which the one PickFragment of an activity is added and found again.
     */
    private static final String FRAGMENT_TAG = "raldano.freightpublisher.PicSelect";
    /**
     * Images whose longer side exceeds this many pixels are decoded at power-of-two samples until
     * they fit; smaller ones keep their size.
     */
    private static final int MAX_SIDE = 1024;

    /**
     * Weak keys let an entry go once its view is no longer reachable.
     */
    private static final Map<ImageView, String> PATHS = new WeakHashMap<ImageView, String>();

    /** Opens the picker; the picked photo is shown in imageView. */
    @SuppressWarnings("deprecation")
    public static void execute(Context context, ImageView imageView) {
        // The view's context may wrap the activity, for example a themed context, so it is
        // unwrapped to reach a fragment manager.
        Activity activity = findActivity(imageView.getContext());
        // With no running activity there is nowhere to host the picker, so the call only logs and
        // returns.
        if (activity == null || activity.isFinishing()) {
            Log.w(TAG, "the image view belongs to no running activity");
            return;
        }
        FragmentManager fm = activity.getFragmentManager();
        // After recreation the framework restores the fragment under the same tag, so it is looked
        // up before a new one is made.
        PickFragment fragment = (PickFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new PickFragment();
            // Committed at once, even after state is saved, so the fragment is attached before
            // pick calls startActivityForResult; an unattached fragment cannot start an activity.
            fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
        }
        fragment.pick(imageView);
    }

    /** The file of the photo picked for imageView, or null when none was picked. */
    public static String getPath(ImageView imageView) {
        // Also keeps the earlier path after a failed pick, since failure returns before PATHS is
        // touched.
        return PATHS.get(imageView);
    }

    /**
     * On failure the view keeps its old image and path and the new copy is removed. On success the
     * new path is stored before the old file is deleted.
     */
    static void onPicked(Context context, ImageView imageView, Uri uri) {
        String path = copyToCache(context, uri);
        Bitmap bitmap = path == null ? null : decode(path);
        if (bitmap == null) {
            if (path != null && isInCache(context, path)) {
                new File(path).delete();
            }
            Toast.makeText(context, "图片读取失败", Toast.LENGTH_SHORT).show();
            return;
        }
        String old = PATHS.put(imageView, path);
        if (old != null && !old.equals(path) && isInCache(context, old)) {
            new File(old).delete();
        }
        imageView.setImageBitmap(bitmap);
    }

    private static String copyToCache(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String ext = null;
        try {
            // Maps the provider's MIME type to an extension, for example image/png to png. A
            // missing or unknown type, or a provider that throws, leaves ext null, and jpg is used
            // instead.
            ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(
                    context.getContentResolver().getType(uri));
        } catch (RuntimeException e) {
            Log.w(TAG, "no type for " + uri, e);
        }
        if (ext == null) {
            ext = "jpg";
        }
        InputStream in = null;
        OutputStream out = null;
        File file = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // A provider may return a null stream, which counts as a failed pick.
            if (in == null) {
                return null;
            }
            File dir = cacheDir(context);
            // Its result is ignored; if the folder can't be made, createTempFile throws
            // IOException and the catch returns null.
            dir.mkdirs();
            file = File.createTempFile("pic_", "." + ext, dir);
            out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "cannot read " + uri, e);
            if (file != null) {
                file.delete();
            }
            return null;
        } finally {
            // finally runs before the path reaches the caller, so the output file is closed before
            // decode reads it.
            close(in);
            close(out);
        }
    }

    /** The image scaled down so that its longer side is at most MAX_SIDE, or null. */
    private static Bitmap decode(String path) {
        // Two passes: this one reads only the size. For example, 4000×3000 tries sample 1 (4000),
        // 2 (2000) and then 4 (1000 ≤ 1024), so it decodes at about 1000×750. If the size can't be
        // read, the loop stays at 1 and the second decode returns null, which onPicked treats as
        // failure.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        int sample = 1;
        while (Math.max(o.outWidth, o.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        // Fresh options, because the old ones still ask for bounds only and would decode no
        // bitmap.
        o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, o);
    }

    private static File cacheDir(Context context) {
        return new File(context.getCacheDir(), "picselect");
    }

    private static boolean isInCache(Context context, String path) {
        // The trailing separator keeps a sibling folder such as picselect2 from counting as
        // inside.
        return path.startsWith(cacheDir(context).getAbsolutePath() + File.separator);
    }

    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                Log.w(TAG, "close", e);
            }
        }
    }

    private static Activity findActivity(Context context) {
        // Walks the chain of base contexts; it returns null when the chain ends without reaching
        // an activity.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Starts the picker and receives its result. The target view is found again by its id when
     * the activity was recreated meanwhile.
     */
    @SuppressWarnings("deprecation")
    public static class PickFragment extends Fragment {
        private static final String KEY_TARGET_ID = "targetId";

        /**
         * Not saved with the state, so after recreation it is null and targetId is used instead.
         */
        private ImageView target;
        /**
         * Stays NO_ID when the view has no id, so a recreated fragment cannot find it and the
         * result is dropped.
         */
        private int targetId = View.NO_ID;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                targetId = savedInstanceState.getInt(KEY_TARGET_ID, View.NO_ID);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt(KEY_TARGET_ID, targetId);
        }

        void pick(ImageView imageView) {
            target = imageView;
            targetId = imageView.getId();
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                // The fragment's own startActivityForResult, so the result comes back to this
                // fragment and not to the activity.
                startActivityForResult(intent, REQUEST_PICK);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), "没有可选择图片的应用", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Other request codes go to the default handling.
            if (requestCode != REQUEST_PICK) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            ImageView view = target;
            if (view == null && targetId != View.NO_ID && getActivity() != null) {
                // Looks the view up in the recreated activity; a view with that id that isn't an
                // ImageView is ignored.
                View v = getActivity().findViewById(targetId);
                view = v instanceof ImageView ? (ImageView) v : null;
            }
            // Cleared on every result, cancelled or not, so the fragment stops holding the view.
            target = null;
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null
                    || view == null || getActivity() == null) {
                return;
            }
            // The application context carries the toast and file work, so they don't depend on
            // this activity.
            onPicked(getActivity().getApplicationContext(), view, data.getData());
        }
    }
}
