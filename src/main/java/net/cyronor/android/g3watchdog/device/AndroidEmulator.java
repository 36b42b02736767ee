package net.cyronor.android.g3watchdog.device;

/** Device used for the SDK emulator (model name "sdk").
 */
// All three network interfaces are forced to "eth0" on the emulator.
public class AndroidEmulator
  extends DefaultDevice
{
  // ==================================================
  // = Constants
  // ==================================================

  public static final String MODEL_NAME = "sdk";
  /**
   * Returned for mobile, WiMAX and Wi-Fi alike, so all three names are equal on the emulator.
   */
  private static final String DUMMY_INTERFACE = "eth0";

  // ==================================================
  // = Constructor
  // ==================================================

  public AndroidEmulator()
  {
    // No trailing "*", so DeviceMgr matches this only exactly, as the key "SDK".
    super(new String[] { MODEL_NAME }, "Android Emulator");
  }

  // Allows derived device to declare their name with another constructor
  protected AndroidEmulator(String[] modelNames, String commercialName)
  {
    super(modelNames, commercialName);
  }

  // ==================================================
  // = Public Methods
  // ==================================================

  // All interfaces are forced to eth0, see above
  public String getMobileNetworkInterfaceName(DeviceContext dc) { return DUMMY_INTERFACE; }
  public String getWimaxNetworkInterfaceName(DeviceContext dc) { return DUMMY_INTERFACE; }
  public String getWifiNetworkInterfaceName(DeviceContext dc) { return DUMMY_INTERFACE; }

}
