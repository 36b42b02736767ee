package net.cyronor.android.g3watchdog.device;

import net.cyronor.android.g3watchdog.settings.SettingsMgr;

/** HTC Raider.
 *
 */
public class HtcRaider
  extends DefaultDevice
{
  // ==================================================
  // = Constructor
  // ==================================================

  public HtcRaider()
  {
    // The trailing "*" makes this a prefix: every model whose key starts with "HTCX710A" maps
    // here.
    super(new String[] { "HTC-X710a*" }, "HTC Raider");
  }

  // Allows derived device to declare their name with another constructor
  protected HtcRaider(String[] modelNames, String commercialName)
  {
    super(modelNames, commercialName);
  }

  // ==================================================
  // = Public Methods
  // ==================================================

  // ------------------------------------------------------------------------------------
  //  On Android 4.0+ this device does not use the TrafficStats functions and
  //  uses the old mobile counting interface by default.
  // ------------------------------------------------------------------------------------

  public boolean useTrafficStatsFunctions(DeviceContext dc)
  { 
    // On ICS+ returns false whatever the user setting says.
    return dc.onAndroidIcsOrNewer() ? false : super.useTrafficStatsFunctions(dc); 
  }

  public boolean getDefaultUseOldMobileCountingInterface(DeviceContext dc)
  { 
    return dc.onAndroidIcsOrNewer() ? true : super.getDefaultUseOldMobileCountingInterface(dc); 
  }

  // ==================================================
  // = Version-specific code is below
  // ==================================================

  public void upgradeTo0_38_1(DeviceContext dc)
  {
    // On ICS+ the stored setting is forced to the old interface so it matches what
    // useTrafficStatsFunctions now returns; older levels keep the no-op.
    if (dc.onAndroidIcsOrNewer()) {
      // Switches the setting to the old mobile counting interface
      SettingsMgr.createOrGetInstance(dc.context).setUseOldMobileCountingInterface(true);
    }
    else super.upgradeTo0_38_1(dc);
  }

}
