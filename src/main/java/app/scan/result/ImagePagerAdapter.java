package app.scan.result;

import android.content.Context;
import android.net.Uri;

import java.util.List;

public class ImagePagerAdapter extends b.d0.a.a_2 {

    public List<Uri> uris;
    public Context context;
    public boolean multiple;
    public PagerCallback callback;

    public ImagePagerAdapter(Context context, List<Uri> uris, PagerCallback callback, boolean multi) {

        this.context = context;
        // The list is kept by reference, so changes to it change the page count.
        this.uris = uris;
        this.callback = callback;
        this.multiple = multi;
    }

    @Override
    public int a() {
        return this.uris.size();
    }

    public interface PagerCallback{
    }
}
