package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Galaxy Ace
 */
public class SamsungGalaxyAceDevice extends SamsungGalaxyGenericDevice {

    public SamsungGalaxyAceDevice() {
        super(new String[]{"GT-S5830", "GT-S58*"}, "Samsung Galaxy Ace");
    }

    protected SamsungGalaxyAceDevice(String[] modelNames, String displayName) {
        super(modelNames, displayName);
    }

    /**
     * The old interface is the default on every API level. Final, so Ace variants keep it.
     */
    @Override
    public final boolean getDefaultUseOldMobileCountingInterface(DeviceContext ctx) {
        return true;
    }

    @Override
    public final boolean useTrafficStatsFunctions(DeviceContext ctx) {
        return false;
    }

    /**
     * Overridable, so the S5830C and VE variants can revert to the default.
     */
    @Override
    public String getTetherInterface(DeviceContext ctx) {
        return "wlan0";
    }

}
