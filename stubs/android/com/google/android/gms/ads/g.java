// Stand-in for the ads SDK's interstitial ad under its shrunk name: it loads and shows nothing and
// never calls its listener.
package com.google.android.gms.ads;

import android.content.Context;

public class g {
    public g(Context context) {
    }

    /** setAdUnitId */
    public void a(String adUnitId) {
    }

    /** setAdListener */
    public void a(AdListener listener) {
    }

    /** loadAd: no ad is served here */
    public void a(AdRequest request) {
    }
}
