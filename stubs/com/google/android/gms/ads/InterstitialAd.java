package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for a full-screen ad of the ad service, which can't be had here: no ad ever loads, so
 * show() has nothing to show.
 */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Requests nothing, unlike the real class, which fetches an ad.
     */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
