/*
 * Profile that makes the old interface the default from API 21 and picks rmnet1 for SM-G900V
 * models. It can be subclassed by variants.
 */
package net.cyronor.android.g3watchdog.device;

import android.os.Build;

/**
 * Samsung Galaxy S5
 */
public class SamsungGalaxyS5Device extends DefaultDeviceProfile {

    public SamsungGalaxyS5Device() {
        super(new String[] {"SM-G900H", "SM-G900V", "SM-G900*"}, "Samsung Galaxy S5");
    }

    protected SamsungGalaxyS5Device(String[] modelNames, String displayName) {
        super(modelNames, displayName);
    }

    @Override
    public final boolean useTrafficStatsFunctions(DeviceContext ctx) {
        // Only delegates; final keeps subclasses from changing it.
        return super.useTrafficStatsFunctions(ctx);
    }

    @Override
    public boolean getDefaultUseOldMobileCountingInterface(DeviceContext ctx) {
        // Left non-final so variants can override it, for example with the opposite answer from
        // API 21.
        return ctx.isApi21OrLater() ? true : super.getDefaultUseOldMobileCountingInterface(ctx);
    }

    @Override
    public final String getDataInterface(DeviceContext ctx) {
        // SM-G900V models use rmnet1
        return ctx.isApi21OrLater() && Build.MODEL != null && Build.MODEL.startsWith("SM-G900V") ? "rmnet1" : super.getDataInterface(ctx);
    }
}
