/*
 * Supplies a pager with one zoomable image page per URI, decoding each image within 1200x1600 when
 * its page is created. Each page's view is its own key object and is removed again in destroyItem.
 * A TouchZoomListener on every page reports zoom state through the adapter's PagerCallback, and
 * getItemPosition makes a data change rebuild all pages.
 */
package app.scan.result;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import app.util.BitmapHelpers;

import com.garsano.reader_scanner.scanner.TouchImageView;

import java.io.IOException;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {

    /**
     * The page count follows this list's current size, so changes must be followed by
     * notifyDataSetChanged.
     */
    public List<Uri> uris;
    public Context context;
    public boolean multiple;
    public PagerCallback callback;

    public ImagePagerAdapter(Context context, List<Uri> uris, PagerCallback callback, boolean multi) {

        this.context = context;
        this.uris = uris;
        this.callback = callback;
        this.multiple = multi;
    }

    @Override
    public int getCount() {
        return this.uris.size();
    }

    /**
     * Each page is a zoomable TouchImageView showing the image at uris[position]. A page that
     * cannot be decoded stays empty.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TouchImageView imageView = new TouchImageView(context);
        try {
            Bitmap bitmap = BitmapHelpers.decodeUri(context, uris.get(position), 1200, 1600);
            imageView.setImageBitmap(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The listener reads this adapter's callback on every touch.
        imageView.setOnTouchListener(new TouchZoomListener(this, imageView));
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by the view itself, because instantiateItem returns the view.
        return view == object;
    }

    /**
     * Every page is rebuilt on notifyDataSetChanged, so a removed page leaves the pager.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public interface PagerCallback{
        void onPaddingChanged(boolean noPadding);
    }
}
