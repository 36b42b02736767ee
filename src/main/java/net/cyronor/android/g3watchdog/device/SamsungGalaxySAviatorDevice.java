/*
 * Profile whose answers below API 14 depend on ctx.on4G. Its 0.38.0 upgrade forces the old
 * counting interface on those levels.
 */
package net.cyronor.android.g3watchdog.device;

import net.cyronor.android.g3watchdog.settings.SettingsManager;

/**
 * Samsung Galaxy S Aviator
 */
public final class SamsungGalaxySAviatorDevice extends DefaultDeviceProfile {

    public SamsungGalaxySAviatorDevice() {
        super(new String[] {"SCH-R930"}, "Samsung Galaxy S Aviator");
    }

    @Override
    public final String getDataInterface(DeviceContext ctx) {
        // Below API 14 the data interface is pdpbr1 on 4G and ppp0 otherwise. From API 14 the
        // parent decides.
        return ctx.isBelowApi14() ? (ctx.on4G ? "pdpbr1" : "ppp0") : super.getDataInterface(ctx);
    }

    @Override
    public final boolean useTrafficStatsFunctions(DeviceContext ctx) {
        // False only when both conditions hold, i.e. below API 14 and not on 4G. A 4G connection
        // below API 14 still gets the parent's answer.
        return ctx.isBelowApi14() && !ctx.on4G ? false : super.useTrafficStatsFunctions(ctx);
    }

    @Override
    public final boolean getDefaultUseOldMobileCountingInterface(DeviceContext ctx) {
        // Below API 14 the old interface is the default regardless of ctx.on4G.
        return ctx.isBelowApi14() ? true : super.getDefaultUseOldMobileCountingInterface(ctx);
    }

    @Override
    public final void upgradeTo0_38_0(DeviceContext ctx) {
        // Below API 14 the stored setting is forced on, with the instance lookup running before
        // the static setter. Other levels run the parent's step.
        if (ctx.isBelowApi14()) {
            SettingsManager.getInstance(ctx.context);
            SettingsManager.setUseOldCountingInterface(true);
        } else {
            super.upgradeTo0_38_0(ctx);
        }
    }
}
