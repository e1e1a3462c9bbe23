package raldano.freightpublisher.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import raldano.freightpublisher.widget.MatrixImageView;

/**
 * Shows bitmaps full size in a Gallery as zoomable images, repeating without end: position p
 * shows image p % count. A null bitmap shows an empty item.
 */
public class ImageZoomAdapter extends ImageAdapter {

    public ImageZoomAdapter(Context context, Bitmap[] images) {
        super(context, images);
    }

    @Override
    protected ImageView newImageView(Context context) {
        return new MatrixImageView(context);
    }
}
