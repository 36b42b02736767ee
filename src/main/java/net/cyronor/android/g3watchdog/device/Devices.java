package net.cyronor.android.g3watchdog.device;

/** Container for supported devices.
 */
public class Devices
{
  // ==================================================
  // = Private Constants
  // ==================================================

  
  private static final Device[] SUPPORTED_DEVICES = {
    new DefaultDevice(),
    new AndroidEmulator(),
    new Archos101G9(),
    new Archos80G9(),
    new AsusPadFone2(),
    new GoogleNexus7(),
    new HtcRaider(),
    new HtcVelocity4G(),
    new HtcVivid(),
    new LgSwift(),
    new MotorolaRazrXT910(),
    new MotorolaRazriXT890(),
    new MotorolaXoom(),
    new SamsungCaptivateGlide(),
    new SamsungConquer(),
    new SamsungGalaxy(),
    new SamsungGalaxyAce(),
    new SamsungGalaxyAceS5830CIM(),
    new SamsungGalaxyAceS5839(),
    new SamsungGalaxyGrandDuos(),
    new SamsungGalaxyFit(),
    new SamsungGalaxyGio(),
    new SamsungGalaxyMini(),
    new SamsungGalaxyNoteI717(),
    new SamsungGalaxyProclaim(),
    new SamsungGalaxyRZ(),
    new SamsungGalaxyS3(),
    new SamsungGalaxyS4I9505(),
    new SamsungGalaxySAviator(),
    new SamsungGalaxySFascinate(),
    new SamsungGalaxySSkyrocket(),
    new SamsungGalaxyTab8_9(),
    new SamsungGalaxyTab10_1(),
    new SamsungGalaxyY(),
    new SamsungGalaxyXcover(),
    new SamsungRepp(),
    new SamsungTransformUltra(),
    new SonyXperiaIonLT28(),
  };

  
  // ==================================================
  // = Public Methods
  // ==================================================

  public static Device[] getSupportedDevices() { return SUPPORTED_DEVICES; }

}
