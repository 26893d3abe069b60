package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' listener (not served here): told when the user closes an ad.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }
}
