package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for the App Indexing service, which can't be had here: starting and ending a view
 * reports nothing.
 */
public class AppIndex {

    public static final Object API = new Object();
    public static final AppIndex AppIndexApi = new AppIndex();

    /**
     * Reports nothing, unlike the real API, which records the view.
     */
    public void start(GoogleApiClient client, Action action) {
    }

    public void end(GoogleApiClient client, Action action) {
    }
}
