package net.cyronor.android.g3watchdog.device;

import net.cyronor.android.g3watchdog.settings.SettingsMgr;

/**
 * HTC Velocity 4G specifics: on Android ICS or newer, TrafficStats functions are not used
 * and the old mobile counting interface is used.
 */
public class HtcVelocity4G extends DefaultDevice {

    /**
     * Subclasses reuse every override below through the protected constructor with their own model
     * specs.
     */
    public HtcVelocity4G() {
        super(new String[] { "HTC Velocity 4G*" }, "HTC Velocity 4G");
    }

    protected HtcVelocity4G(String[] modelspecs, String commercialName) {
        super(modelspecs, commercialName);
    }

    @Override
    public boolean useTrafficStatsFunctions(DeviceContext ctx) {
        // TrafficStats functions are not used on ICS or newer
        return ctx.onAndroidIcsOrNewer() ? false : super.useTrafficStatsFunctions(ctx);
    }

    @Override
    public boolean getDefaultUseOldMobileCountingInterface(DeviceContext ctx) {
        // On ICS or newer, the old mobile counting interface is used by default
        return ctx.onAndroidIcsOrNewer() ? true : super.getDefaultUseOldMobileCountingInterface(ctx);
    }

    /**
     * On ICS or newer the parent's 0.37.1 step is skipped, not extended. Before ICS only the
     * parent's step runs.
     */
    @Override
    public void upgradeTo0_37_1(DeviceContext ctx) {
        // On ICS or newer, switch to the old mobile counting interface
        if (ctx.onAndroidIcsOrNewer())
            SettingsMgr.createOrGetInstance(ctx.context).setUseOldMobileCountingInterface(true);
        else
            super.upgradeTo0_37_1(ctx);
    }
}
