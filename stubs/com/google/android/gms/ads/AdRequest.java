/*
 * Stand-in for Google Play services' ad request (com.google.android.gms.ads.AdRequest): an empty
 * request, built by its Builder; the AdView stand-in loads no ad for it.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
