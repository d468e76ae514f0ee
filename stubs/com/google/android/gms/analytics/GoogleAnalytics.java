package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the Google Analytics service, which can't be had here: it keeps the opt-out flag in
 * memory and reports nothing anywhere.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;
    private boolean appOptOut;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public boolean getAppOptOut() {
        return appOptOut;
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    /**
     * Does nothing, unlike the real service, which starts automatic activity reporting.
     */
    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
