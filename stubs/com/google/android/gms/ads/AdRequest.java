package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' ad request (not served here). No ad service is reached, so the
 * test devices it names go nowhere.
 */
public class AdRequest {

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
