// Stand-in for com.google.ads.mediation.admob.AdMobAdapter (Google Mobile Ads SDK, not rebuilt
// here): only its class is used, as the key of an ad request's network extras bundle.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
