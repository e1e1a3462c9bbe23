/*
 * Serves one ImageView per Gallery position from a fixed bitmap array and reuses a recycled
 * ImageView when the Gallery offers one. Subclasses change only how a new view is made, through
 * newImageView.
 */
package raldano.freightpublisher.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * Shows bitmaps in a Gallery, one image per item, repeating without end: position p shows
 * image p % count. A null bitmap shows an empty item.
 */
@SuppressWarnings("deprecation")
public class ImageAdapter extends BaseAdapter {
    private final Context context;
    private final Bitmap[] images;

    public ImageAdapter(Context context, Bitmap[] images) {
        this.context = context;
        // A null array is treated as empty, so getCount returns 0 and the modulo below is never
        // reached with a zero length.
        this.images = images == null ? new Bitmap[0] : images;
    }

    @Override
    public int getCount() {
        // Integer.MAX_VALUE items make the Gallery seem endless; with 3 images, position 7 shows
        // image 7 % 3 = 1.
        return images.length == 0 ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int position) {
        return images[position % images.length];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView iv;
        // The instanceof test also rejects a null convertView, so a fresh view is made whenever no
        // ImageView can be reused.
        if (convertView instanceof ImageView) {
            iv = (ImageView) convertView;
        } else {
            iv = newImageView(context);
            iv.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        iv.setImageBitmap(images[position % images.length]);
        return iv;
    }

    /**
     * Subclass hook; the default view scales the whole bitmap to fit inside the item.
     */
    protected ImageView newImageView(Context context) {
        ImageView iv = new ImageView(context);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return iv;
    }
}
