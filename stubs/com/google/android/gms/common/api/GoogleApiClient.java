package com.google.android.gms.common.api;

import android.content.Context;

/**
 * Stand-in for the Play services client, which can't be had here: connecting reaches nothing.
 */
public class GoogleApiClient {

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }

    /**
     * Connects to nothing and fires no callbacks, unlike the real client.
     */
    public void connect() {
    }

    public void disconnect() {
    }
}
