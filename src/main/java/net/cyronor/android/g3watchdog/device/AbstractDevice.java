/*
 * Base device profile that stores a profile's model names and display name and returns them
 * through final getters. Every other profile query and every upgrade step throws
 * NotImplementedException with a fixed log tag. Subclasses override only the answers they can
 * give, so any call that reaches this level fails at run time.
 */
package net.cyronor.android.g3watchdog.device;

import net.cyronor.android.g3watchdog.error.NotImplementedException;
import net.cyronor.android.g3watchdog.util.Util;

/**
 * An abstract device profile, providing default implementations for all the profile API.
 * These default implementations throw a NotImplementedException.
 */
public class AbstractDevice implements DeviceProfile {

    /**
     * The array is stored by reference, and getModelNames hands out that same array, so changes to
     * it are visible through the profile.
     */
    protected String[] modelNames;
    protected String displayName;

    protected AbstractDevice(String[] modelNames, String displayName) {
        // The non-empty check only runs when Java assertions are enabled; otherwise a null or
        // empty array is accepted.
        assert modelNames != null && modelNames.length > 0;
        this.modelNames = modelNames;
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        // Formats the display name followed by the model list rendered by Util.arrayToString.
        return String.format("<Device %s (%s)>", displayName, Util.arrayToString(modelNames));
    }

    @Override
    public final String getDisplayName() {
        return displayName;
    }

    @Override
    public final String[] getModelNames() {
        return modelNames;
    }

    /**
     * Every query from here on has the same default, so a subclass must override each one that its
     * callers use.
     */
    @Override
    public boolean getDefaultUseOldMobileCountingInterface(DeviceContext ctx) {
        throw new NotImplementedException("3gw.AbstrDeviceImpl");
    }

    @Override
    public boolean useTrafficStatsFunctions(DeviceContext ctx) {
        throw new NotImplementedException("3gw.AbstrDeviceImpl");
    }

    @Override
    public boolean needsReCheckMobileCountingMethod() {
        throw new NotImplementedException("3gw.AbstrDeviceImpl");
    }

    @Override
    public String getDataInterface(DeviceContext ctx) {
        throw new NotImplementedException("3gw.AbstrDeviceImpl");
    }

    @Override
    public String getFallbackInterface() {
        throw new NotImplementedException("3gw.AbstrDeviceImpl");
    }

    @Override
    public String getTetherInterface(DeviceContext ctx) {
        throw new NotImplementedException("3gw.AbstrDeviceImpl");
    }

    /**
     * One hook per upgrade step. Each throws by default, so a subclass that is asked to upgrade
     * must provide every step that gets invoked.
     */
    @Override
    public void upgradeTo0_34_0(DeviceContext ctx) {
        throw new NotImplementedException("3gw.AbstrDeviceImpl");
    }

    @Override
    public void upgradeTo0_37_1(DeviceContext ctx) {
        throw new NotImplementedException("3gw.AbstrDeviceImpl");
    }

    @Override
    public void upgradeTo0_38_0(DeviceContext ctx) {
        throw new NotImplementedException("3gw.AbstrDeviceImpl");
    }

    @Override
    public void upgradeTo0_38_1(DeviceContext ctx) {
        throw new NotImplementedException("3gw.AbstrDeviceImpl");
    }

    @Override
    public void upgradeTo0_38_2(DeviceContext ctx) {
        throw new NotImplementedException("3gw.AbstrDeviceImpl");
    }

    @Override
    public void upgradeTo0_38_5(DeviceContext ctx) {
        throw new NotImplementedException("3gw.AbstrDeviceImpl");
    }

    @Override
    public void upgradeTo0_38_8(DeviceContext ctx) {
        throw new NotImplementedException("3gw.AbstrDeviceImpl");
    }
}
