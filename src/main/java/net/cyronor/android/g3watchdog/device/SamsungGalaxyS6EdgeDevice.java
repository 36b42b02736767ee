/*
 * Single-model profile that keeps every DefaultDeviceProfile answer.
 */
package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Galaxy S6 Edge SM-G925F
 */
public final class SamsungGalaxyS6EdgeDevice extends DefaultDeviceProfile {

    public SamsungGalaxyS6EdgeDevice() {
        super(new String[]{"SM-G925F"}, "Samsung Galaxy S6 Edge");
    }
}
