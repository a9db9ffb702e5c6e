/*
 * Stand-in for Google Play services' ad listener (com.google.android.gms.ads.AdListener): the
 * callbacks the AdView stand-in makes; they do nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }
}
