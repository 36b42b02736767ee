// Stand-in for the ad theme source (ad code not in this project): no ad is ever loaded or clicked.
package net.cyronor.android.g3watchdog.theme;

public class ThemeSource {

    /** True once an ad is loaded and can be shown; this build loads no ads. */
    public boolean isReady() {
        return false;
    }

    /** True if the displayed ad was clicked; this build shows no ads. */
    public boolean wasClicked() {
        return false;
    }
}
