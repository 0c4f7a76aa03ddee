package app.pdf;

import android.os.Bundle;

import c.c.b.b.a.e_2;

import com.garsano.reader_scanner.PageOrganizerActivity;
import com.google.ads.mediation.admob.AdMobAdapter;

/**
 * Makes one call on the current thread, then builds and loads the ad request on the UI thread.
 */
public class LoadAdTask implements Runnable {
    public final PageOrganizerActivity activity;
    public LoadAdTask(PageOrganizerActivity activity) {
        this.activity = activity;
    }

    public void run() {
        b.a0.t.Q(activity);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // adView is static and may be null, in which case no ad is loaded.
                if (PageOrganizerActivity.adView != null) {
                    Bundle extras = new Bundle();
                    // The npa extra set to "1" requests non-personalized ads through the AdMob
                    // adapter.
                    extras.putString("npa", "1");
                    e_2.a_2 builder = new e_2.a_2();
                    builder.a(AdMobAdapter.class, extras);
                    e_2 adGer = new e_2(builder);
                    PageOrganizerActivity.adView.b(adGer);
                }
            }
        });
    }
}
