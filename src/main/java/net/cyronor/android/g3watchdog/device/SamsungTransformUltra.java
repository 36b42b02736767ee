/*
 * Device profile for the SPH-M930 models, built on SamsungGalaxy, that differs only by reporting
 * ppp0 as the mobile network interface name whatever the context.
 */
package net.cyronor.android.g3watchdog.device;

public class SamsungTransformUltra extends SamsungGalaxy
{
  public SamsungTransformUltra() {
    super(new String[] { "SPH-M930", "SPH-M930*" }, "Samsung Transform Ultra");
  }

  protected SamsungTransformUltra(String[] modelNames, String commercialName) {
    super(modelNames, commercialName);
  }

  @Override
  public String getMobileNetworkInterfaceName(DeviceContext ctx) {
    return "ppp0";
  }
}
