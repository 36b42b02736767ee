/*
 * Galaxy profile listing four model names with no overrides of its own. Its protected constructor
 * lets variants reuse the generic rules.
 */
package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Galaxy S3 defaults
 */
public class SamsungGalaxyS3Device extends SamsungGalaxyGenericDevice {

    public SamsungGalaxyS3Device() {
        super(new String[] {"SAMSUNG-SGH-I747", "SGH-I747*", "SGH-T999V", "GT-I9305"}, "Samsung Galaxy S3");
    }

    protected SamsungGalaxyS3Device(String[] modelNames, String displayName) {
        super(modelNames, displayName);
    }
}
