/*
 * Starts the Mobile Ads SDK on the thread that runs it, then posts the banner request to the UI
 * thread. The request carries an AdMobAdapter extras bundle with "npa" set to "1", which asks for
 * non-personalized ads.
 */
package app.pdf;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.ads.mediation.admob.AdMobAdapter;

public class LoadAdTask implements Runnable {
    public final Activity activity;
    public final AdView adView;
    public LoadAdTask(Activity activity, AdView adView) {
        this.activity = activity;
        this.adView = adView;
    }

    public void run() {
        MobileAds.initialize(activity);
        // loadAd touches the view, so it is posted to the activity's UI thread after
        // initialization returns.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // adView may be null, in which case no ad is loaded.
                if (adView != null) {
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    AdRequest.Builder builder = new AdRequest.Builder();
                    // Extras are keyed by the adapter class, so only the AdMob adapter reads
                    // "npa".
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                    AdRequest adRequest = builder.build();
                    adView.loadAd(adRequest);
                }
            }
        });
    }
}
