package com.google.android.gms.appindexing;

import android.net.Uri;

/**
 * Stand-in for an App Indexing page description, which can't be had here: it holds nothing.
 */
public class Thing {

    public static class Builder {
        public Builder setName(String name) {
            return this;
        }

        public Builder setUrl(Uri url) {
            return this;
        }

        /**
         * Drops the name and URL set, unlike the real builder.
         */
        public Thing build() {
            return new Thing();
        }
    }
}
