/*
 * Nexus 7 device profile: from Jelly Bean on, it turns off the TrafficStats functions and defaults
 * to the old mobile counting interface. Earlier releases fall back on DefaultDevice.
 */
package net.cyronor.android.g3watchdog.device;

/** Google Nexus 7.
 *
 */
public class GoogleNexus7
  extends DefaultDevice
{
  // ==================================================
  // = Constructor
  // ==================================================

  public GoogleNexus7()
  {
    // DeviceMgr normalizes this to the exact key NEXUS7. With no trailing '*', it matches only
    // that model name and no longer ones.
    super(new String[] { "Nexus 7" }, "Google Nexus 7");
  }

  // Allows derived device to declare their name with another constructor
  protected GoogleNexus7(String[] modelNames, String commercialName)
  {
    super(modelNames, commercialName);
  }

  // ==================================================
  // = Public Methods
  // ==================================================


  public boolean useTrafficStatsFunctions(DeviceContext dc)
  { 
    return dc.onAndroidJellyBeanOrNewer() ? false : super.useTrafficStatsFunctions(dc); 
  }

  public boolean getDefaultUseOldMobileCountingInterface(DeviceContext dc)
  { 
    return dc.onAndroidJellyBeanOrNewer() ? true : super.getDefaultUseOldMobileCountingInterface(dc); 
  }

}
