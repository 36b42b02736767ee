package net.cyronor.android.g3watchdog.device;

/** Archos 101 G9.
 *
 */
public class Archos101G9
  extends DefaultDevice
{
  // ==================================================
  // = Constructor
  // ==================================================

  public Archos101G9()
  {
    // Normalized by DeviceMgr to the exact key "ARCHOS101G9"; there is no "*", so longer model
    // names do not match.
    super(new String[] { "archos 101G9" }, "Samsung Repp");
  }

  // Allows derived device to declare their name with another constructor
  protected Archos101G9(String[] modelNames, String commercialName)
  {
    super(modelNames, commercialName);
  }

}
