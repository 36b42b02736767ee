package net.cyronor.android.g3watchdog.device;

/** Archos 80 G9.
 * This device does not use the TrafficStats functions.
 *
 */
public class Archos80G9
  extends DefaultDevice
{
  // ==================================================
  // = Constructor
  // ==================================================

  public Archos80G9()
  {
    super(new String[] { "archos 80G9" }, "Samsung Repp");
  }

  // Allows derived device to declare their name with another constructor
  protected Archos80G9(String[] modelNames, String commercialName)
  {
    super(modelNames, commercialName);
  }

  // ==================================================
  // = Public Methods
  // ==================================================


  public boolean getDefaultUseOldMobileCountingInterface(DeviceContext dc) { return true; }

  /**
   * Both overrides are unconditional, ignoring API level, TrafficStats availability and the user
   * setting read by DefaultDevice.
   */
  public boolean useTrafficStatsFunctions(DeviceContext dc) { return false; }

}
