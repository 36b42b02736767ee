package net.cyronor.android.g3watchdog.shadows;

import android.net.ConnectivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * On Robolectric at sdk 35 ConnectivityManager.getTetheredIfaces() waits forever for a tethering
 * service; this answers with a settable list instead.
 */
@Implements(ConnectivityManager.class)
public class ShadowTetheringConnectivityManager extends ShadowConnectivityManager {

    public static String[] tetheredIfaces = new String[0];

    @Implementation
    protected String[] getTetheredIfaces() {
        return tetheredIfaces;
    }
}
