// Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads SDK, an ad service that is not
// rebuilt here): a plain FrameLayout that shows no ad. loadAd keeps the request and loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {
    private AdRequest request;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes the request; no ad service is reached, so the view stays empty. */
    public void loadAd(AdRequest request) {
        this.request = request;
    }

    /** Drops the request and any child views. */
    public void destroy() {
        request = null;
        removeAllViews();
    }
}
