package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Repp: TrafficStats functions are used and the old mobile counting interface is not the default.
 */
public class SamsungRepp extends DefaultDevice {

	public SamsungRepp() {
		super(new String[] { "SCH-R680" }, "Samsung Repp");
	}
	
	protected SamsungRepp(String[] modelspecs, String commercialName) {
		super(modelspecs, commercialName);
	}
	
	/**
	 * Both answers are fixed on every Android version, whatever DefaultDevice would decide.
	 */
	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext ctx) {
		return false;
	}
	
	@Override
	public boolean useTrafficStatsFunctions(DeviceContext ctx) {
		return true;
	}
}
