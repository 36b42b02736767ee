package net.cyronor.android.g3watchdog.device;

import net.cyronor.android.g3watchdog.net.NetHelper;
import net.cyronor.android.g3watchdog.net.NetworkMonitor;
import net.cyronor.android.g3watchdog.settings.SettingsMgr;

/** Default device to use for all unknown devices (root model name "*").
 */
public class DefaultDevice
  extends AbstractDeviceImpl
{
  // ==================================================
  // = Constants
  // ==================================================

  private static final String COMMERCIAL_NAME = "Default Device";

  public static final String MODEL_NAME = "";
  /**
   * A trailing "*" marks a prefix model name in DeviceMgr; "*" alone yields the empty root, which
   * matches every model.
   */
  public static final String MODEL_ROOT_NAME = "*";

  /**
   * A separate instance from the DefaultDevice listed in Devices and from any fallback DeviceMgr
   * creates.
   */
  public static DefaultDevice INSTANCE = new DefaultDevice();

  // ==================================================
  // = Constructor
  // ==================================================

  public DefaultDevice()
  {
    super(new String[] { MODEL_ROOT_NAME }, COMMERCIAL_NAME);
  }

  // Allows derived device to declare their name with another constructor
  protected DefaultDevice(String[] modelNames, String commercialName)
  {
    super(modelNames, commercialName);
  }

  // ==================================================
  // = Public Methods
  // ==================================================

  /** Mobile counting method in default device should not be changed automatically.
   */
  public boolean needsReCheckMobileCountingMethod(DeviceContext dc) 
  { return false; }

  /** Old mobile counting method is used only if new TrafficStats functions 
   * are not available. 
   */
  public boolean getDefaultUseOldMobileCountingInterface(DeviceContext dc)
  { return !NetworkMonitor.trafficStatsMethodsAvailable(); }

  /**
   * True only when TrafficStats methods exist and the user setting does not select the old
   * interface; the setting is read on every call.
   */
  public boolean useTrafficStatsFunctions(DeviceContext dc) 
  { return NetworkMonitor.trafficStatsMethodsAvailable() && !SettingsMgr.createOrGetInstance(dc.context).getUseOldMobileCountingInterface(); }

  /**
   * Resolved on every call, not cached.
   */
  public String getMobileNetworkInterfaceName(DeviceContext dc)
  { 
    return NetHelper.getMobileNetworkInterfaceNameViaPseudoFilesMethod(dc.context);
  }

  public String getWimaxNetworkInterfaceName(DeviceContext dc)
  {
    return NetHelper.getWimaxNetworkInterfaceNameViaPseudoFilesMethod(dc.context);
  }

  public String getWifiNetworkInterfaceName(DeviceContext dc)
  {
    return NetHelper.getWifiNetworkInterfaceNameViaPseudoFilesMethod(dc.context);
  }

  // ==================================================
  // = Version-specific code is below
  // ==================================================

  public void upgradeTo0_34_0(DeviceContext dc) { /* nothing to do */ }

  /**
   * No-op hooks let subclasses override only the upgrades that concern them.
   */
  public void upgradeTo0_37_1(DeviceContext dc) { /* nothing to do */ }

  public void upgradeTo0_38_0(DeviceContext dc) { /* nothing to do */ }

  public void upgradeTo0_38_1(DeviceContext dc) { /* nothing to do */ }

  public void upgradeTo0_38_2(DeviceContext dc) { /* nothing to do */ }

  public void upgradeTo0_38_5(DeviceContext dc) { /* nothing to do */}

}
