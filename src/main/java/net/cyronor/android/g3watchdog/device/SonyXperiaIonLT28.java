/*
 * Device profile for model LT28i. On Android ICS or newer it turns off the traffic stats functions
 * and uses the old mobile counting interface, both as the default and when upgrading stored
 * settings. On older Android it leaves every decision to DefaultDevice.
 */
package net.cyronor.android.g3watchdog.device;

import net.cyronor.android.g3watchdog.settings.SettingsMgr;

public class SonyXperiaIonLT28 extends DefaultDevice
{
	public SonyXperiaIonLT28() {
		super(new String[] { "LT28i" }, "Sony Xperia ion LT28 LTE");
	}
  
  protected SonyXperiaIonLT28(String[] modelNames, String commercialName) {
    super(modelNames, commercialName);
  }

	// Only if ICS+
  @Override
	public boolean useTrafficStatsFunctions(DeviceContext ctx)
	{
	  if (ctx.onAndroidIcsOrNewer())
	    return false;
	  else
	    return super.useTrafficStatsFunctions(ctx);
	}

  // Only if ICS+
  @Override
  public boolean getDefaultUseOldMobileCountingInterface(DeviceContext ctx) {
    if (ctx.onAndroidIcsOrNewer())
      return true;
    else
      return super.getDefaultUseOldMobileCountingInterface(ctx);
  }

  @Override
  public void upgradeTo0_38_5(DeviceContext ctx) {
    if (ctx.onAndroidIcsOrNewer()) {
      // Persists the same choice that getDefaultUseOldMobileCountingInterface returns on ICS+, so
      // upgraded settings match new installs.
      SettingsMgr.createOrGetInstance(ctx.context).setUseOldMobileCountingInterface(true);
    } else {
      super.upgradeTo0_38_5(ctx);
    }
  }
}
