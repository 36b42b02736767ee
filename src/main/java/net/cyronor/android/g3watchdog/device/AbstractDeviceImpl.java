/*
 * Stores a device's model names and commercial name and answers the Device interface, with every
 * behavioral and upgrade method throwing ShouldImplementException. DefaultDevice overrides all of
 * them, and the concrete devices shown extend DefaultDevice, so these throwing bodies run only for
 * a subclass that bypasses it.
 */
package net.cyronor.android.g3watchdog.device;

import net.cyronor.android.g3watchdog.Util;
import net.cyronor.android.g3watchdog.error.ShouldImplementException;

/** Abstract base implementation of Device, that includes a number
 * of utility fields and methods to help in implementing subclasses,
 * mainly the fields "commercialName" and "modelNames", and getters
 * for these fields.
 */
public class AbstractDeviceImpl
  implements Device
{
  // ==================================================
  // = Private Fields
  // ==================================================

  private static final String TAG = "3gw.AbstrDeviceImpl";

  /** Corresponds to Build.MODEL */
  protected String[] modelNames;

  /**
   * Shown by toString and used by DeviceMgr when it reports a duplicated model name. The
   * constructor accepts null here.
   */
  protected String commercialName;

  // ==================================================
  // = Constructor
  // ==================================================

  protected AbstractDeviceImpl(String[] modelNames, String commercialName)
  {
    // Checked only when assertions are enabled. DeviceMgr loops over these names and asserts that
    // each one normalizes to a non-empty key.
    assert modelNames != null && modelNames.length > 0;
    // The array is kept as passed and getModelNames returns the same reference, so changing its
    // contents changes this device's names.
    this.modelNames = modelNames;
    this.commercialName = commercialName;
  }

  // ==================================================
  // = Public Methods
  // ==================================================

  public String toString()
  {
    return String.format("<Device %s (%s)>", commercialName, Util.objArrayToString(modelNames));
  }

  public String getCommercialName() { return commercialName; }

  public String[] getModelNames() { return this.modelNames; }

  /**
   * The exception is tagged with this class's TAG, so the error names the base class rather than
   * the device that failed to override the method.
   */
  public boolean getDefaultUseOldMobileCountingInterface(DeviceContext dc) { throw new ShouldImplementException(TAG); }

  public boolean useTrafficStatsFunctions(DeviceContext dc)  { throw new ShouldImplementException(TAG); }

  public boolean needsReCheckMobileCountingMethod(DeviceContext dc)  { throw new ShouldImplementException(TAG); }

  public String getMobileNetworkInterfaceName(DeviceContext dc)  { throw new ShouldImplementException(TAG); }

  public String getWimaxNetworkInterfaceName(DeviceContext dc)  { throw new ShouldImplementException(TAG); }

  public String getWifiNetworkInterfaceName(DeviceContext dc)  { throw new ShouldImplementException(TAG); }

  public void upgradeTo0_34_0(DeviceContext dc)  { throw new ShouldImplementException(TAG); }

  public void upgradeTo0_37_1(DeviceContext dc)  { throw new ShouldImplementException(TAG); }

  public void upgradeTo0_38_0(DeviceContext dc)  { throw new ShouldImplementException(TAG); }

  public void upgradeTo0_38_1(DeviceContext dc)  { throw new ShouldImplementException(TAG); }

  public void upgradeTo0_38_2(DeviceContext dc)  { throw new ShouldImplementException(TAG); }

  public void upgradeTo0_38_5(DeviceContext dc)  { throw new ShouldImplementException(TAG); }

}
