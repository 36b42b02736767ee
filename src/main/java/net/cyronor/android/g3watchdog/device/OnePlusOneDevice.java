/*
 * Single-model profile that overrides nothing, keeping every DefaultDeviceProfile answer.
 */
package net.cyronor.android.g3watchdog.device;

/**
 * OnePlus One
 */
public final class OnePlusOneDevice extends DefaultDeviceProfile {

    public OnePlusOneDevice() {
        super(new String[]{"A0001"}, "OnePlus One");
    }

}
