package net.cyronor.android.g3watchdog.device;

/** Asus PadFone 2.
 *
 */
public class AsusPadFone2
  extends DefaultDevice
{
  // ==================================================
  // = Constructor
  // ==================================================

  public AsusPadFone2()
  {
    super(new String[] { "PadFone 2" }, "Asus PadFone 2");
  }

  // Allows derived device to declare their name with another constructor
  protected AsusPadFone2(String[] modelNames, String commercialName)
  {
    super(modelNames, commercialName);
  }

  // ==================================================
  // = Public Methods
  // ==================================================

  // ------------------------------------------------------------------------------------
  //  On Android 4.0+ this device:
  //    * uses the mobile interface name "rmnet_usb0",
  //    * does not use the TrafficStats functions,
  //    * uses the old mobile counting interface by default.
  // ------------------------------------------------------------------------------------

  public String getMobileNetworkInterfaceName(DeviceContext dc)
  { 
    // ICS means apiLevel >= 14; below that the pseudo-files lookup of DefaultDevice is used.
    return dc.onAndroidIcsOrNewer() ? "rmnet_usb0" : super.getMobileNetworkInterfaceName(dc);
  }

  /**
   * Returning false here overrides the user setting that DefaultDevice would consult.
   */
  public boolean useTrafficStatsFunctions(DeviceContext dc)
  { 
    return dc.onAndroidIcsOrNewer() ? false : super.useTrafficStatsFunctions(dc); 
  }

  /**
   * Kept consistent with useTrafficStatsFunctions: on ICS+ the default setting is the old
   * interface.
   */
  public boolean getDefaultUseOldMobileCountingInterface(DeviceContext dc)
  { 
    return dc.onAndroidIcsOrNewer() ? true : super.getDefaultUseOldMobileCountingInterface(dc); 
  }

}
