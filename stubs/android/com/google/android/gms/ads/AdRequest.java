// Stand-in for the ads SDK's AdRequest: a request that no ad server receives.
package com.google.android.gms.ads;

public class AdRequest {
    /** the id that stands for the emulator among the test devices */
    public static final String DEVICE_ID_EMULATOR = "EMULATOR";

    public static class Builder {
        public Builder addTestDevice(String device) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
