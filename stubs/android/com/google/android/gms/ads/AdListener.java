// Stand-in for the ads SDK's AdListener under its shrunk member names.
package com.google.android.gms.ads;

public abstract class AdListener {
    /** onAdClosed */
    public void c() {
    }
}
