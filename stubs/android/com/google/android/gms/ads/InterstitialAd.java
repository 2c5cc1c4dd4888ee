// Stand-in for the ads SDK's interstitial ad: it loads and shows nothing and never calls its
// listener.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    /** No ad is served here. */
    public void loadAd(AdRequest request) {
    }
}
