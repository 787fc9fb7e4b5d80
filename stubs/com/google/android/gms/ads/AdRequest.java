// Stand-in for the Google Mobile Ads SDK's AdRequest. No ad is requested or served.
package com.google.android.gms.ads;

public class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static class Builder {

        /**
         * The device ID is dropped here; the Google Mobile Ads builder records it so that device
         * is served test ads.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
