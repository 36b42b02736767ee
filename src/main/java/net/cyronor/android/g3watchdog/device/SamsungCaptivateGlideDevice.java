/*
 * Profile for two model patterns; it overrides nothing, so every answer comes from
 * DefaultDeviceProfile.
 */
package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Captivate Glide
 */
public final class SamsungCaptivateGlideDevice extends DefaultDeviceProfile {

    public SamsungCaptivateGlideDevice() {
        super(new String[]{"SAMSUNG-SGH-I927*", "SGH-i927*"}, "Samsung Captivate Glide");
    }
}
