// Stand-in for Play services AdvertisingIdClient (not on Maven Central): there is no ad-id service, so the id is always null.
package com.google.android.gms.ads.identifier;

import java.io.IOException;

import android.content.Context;

public final class AdvertisingIdClient {

    private AdvertisingIdClient() {
    }

    /** The advertising id info of the device. */
    public static final class Info {
        private final String id;

        Info(final String id) {
            this.id = id;
        }

        /** Returns the advertising id, or null when none is available. */
        public String getId() {
            return id;
        }
    }

    /**
     * No advertising id service is available to this build, so the returned info carries a null
     * id (the caller then keeps its stored id). Declared to throw IOException like a real service
     * lookup.
     */
    public static Info getAdvertisingIdInfo(final Context context) throws IOException {
        return new Info(null);
    }
}
