// Stand-in for the Google Mobile Ads SDK's internal error logger (the name
// com.google.android.gms.ads.internal.util.GmsLog is the one the recovered code uses; the SDK is not
// rebuilt here): writes the message and cause to the Android log.
package com.google.android.gms.ads.internal.util;

import android.util.Log;

public final class GmsLog {
    private GmsLog() {
    }

    public static void error(String message, Throwable e) {
        Log.e("Ads", message, e);
    }
}
