package net.cyronor.android.g3watchdog.device;

/** Provides a set of methods on implementation for a specific phone model.
 * If methods on a non-default Device are overridden, it means the default
 * behavior is not adapted to that model.
 */
public interface Device
{

  /**
   * Used in messages, including DeviceMgr's duplicate model name error.
   */
  public String getCommercialName();

  /**
   * Entries must be non-empty; a trailing "*" makes one a prefix match.
   */
  public String[] getModelNames();

  /**
   * Supplies the initial value of the setting; useTrafficStatsFunctions decides the current
   * behavior.
   */
  public boolean getDefaultUseOldMobileCountingInterface(DeviceContext dc);

  public boolean useTrafficStatsFunctions(DeviceContext dc);

  public boolean needsReCheckMobileCountingMethod(DeviceContext dc);



  // ==============================================================
  // = Network interface method
  // ==============================================================

  public String getMobileNetworkInterfaceName(DeviceContext dc);
  public String getWimaxNetworkInterfaceName(DeviceContext dc);
  public String getWifiNetworkInterfaceName(DeviceContext dc);



  // ==================================================
  // = Version-specific code is below
  // ==================================================

  public void upgradeTo0_34_0(DeviceContext dc);
  /**
   * Every implementation must provide each hook, even as a no-op.
   */
  public void upgradeTo0_37_1(DeviceContext dc);
  public void upgradeTo0_38_0(DeviceContext dc);
  public void upgradeTo0_38_1(DeviceContext dc);
  public void upgradeTo0_38_2(DeviceContext dc);
  public void upgradeTo0_38_5(DeviceContext dc);

}
