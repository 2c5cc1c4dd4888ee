// Stand-in for the ads SDK's AdRequest under its shrunk member names: a request that no ad
// server receives.
package com.google.android.gms.ads;

public class AdRequest {
    /** the id that stands for the emulator among the test devices */
    public static final String a = "EMULATOR";

    public static class Builder {
        /** addTestDevice */
        public Builder b(String device) {
            return this;
        }

        /** build */
        public AdRequest a() {
            return new AdRequest();
        }
    }
}
