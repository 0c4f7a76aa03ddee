// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK, not rebuilt here):
// there is no ad service to start, so initialize reaches nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
        // No ad service: nothing to start.
    }
}
