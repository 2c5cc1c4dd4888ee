// Stand-in for the ads SDK's AdRequest under its shrunk member names: it only collects the test
// devices it is given.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {
    /** the id that stands for the emulator among the test devices */
    public static final String a = "EMULATOR";

    private final List<String> testDevices;

    private AdRequest(List<String> testDevices) {
        this.testDevices = testDevices;
    }

    public static class Builder {
        private final List<String> testDevices = new ArrayList<String>();

        /** addTestDevice */
        public Builder b(String device) {
            testDevices.add(device);
            return this;
        }

        /** build */
        public AdRequest a() {
            return new AdRequest(testDevices);
        }
    }
}
