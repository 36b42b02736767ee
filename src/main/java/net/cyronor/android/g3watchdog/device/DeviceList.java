/*
 * Holds the fixed table of profile instances that DeviceManager indexes once, by normalized model
 * name, to pick the profile for the running device. Each model name across the table must
 * normalize to a distinct key, or indexing throws.
 */
package net.cyronor.android.g3watchdog.device;

/**
 * Catalog of all known device profiles.
 *
 */
public final class DeviceList {

	/**
	 * Returns the table array itself, not a copy, so a caller that writes into it changes what
	 * later indexing sees.
	 */
	public static DeviceProfile[] getDevices() {
		// DefaultDeviceProfile's "*" becomes the empty prefix, the catch-all used when no exact
		// name or prefix matches; for instance "GT-S5360Z" normalizes to "GTS5360Z", misses the
		// exact map and hits the "GTS5360" prefix of the Galaxy Y profile.
		return DEVICES;
	}

	/**
	 * All known device profiles.
	 */
	private static final DeviceProfile[] DEVICES = {
		new DefaultDeviceProfile(),
		new AndroidEmulatorProfile(),
		new SamsungReppArchos101Profile(),
		new SamsungReppArchos80Profile(),
		new AsusPadFone2Profile(),
		new GoogleNexus7Profile(),
		new GoogleNexus6Profile(),
		new GoogleNexus5Profile(),
		new GoogleNexus4Profile(),
		new HtcOneM7Profile(),
		new HtcOneM8Profile(),
		new HtcOneM9Profile(),
		new HtcRaiderProfile(),
		new HtcVelocity4GProfile(),
		new HtcVividProfile(),
		new LgP990Profile(),
		new LgGt540SwiftProfile(),
		new LgG3Profile(),
		new MotorolaMotoGProfile(),
		new MotorolaRazrXt910Profile(),
		new MotorolaRazrIXt890Profile(),
		new XoomDevice(),
		new OnePlusOneDevice(),
		new SamsungCaptivateGlideDevice(),
		new SamsungConquerDevice(),
		new SamsungGalaxyGenericDevice(),
		new SamsungGalaxyAceDevice(),
		new SamsungGalaxyAceS5830CDevice(),
		new SamsungGalaxyAceVeDevice(),
		new SamsungGalaxyGrandDuosDevice(),
		new SamsungGalaxyFitDevice(),
		new SamsungGalaxyGioDevice(),
		new SamsungGalaxyMiniNextDevice(),
		new SamsungGalaxyNoteI717Device(),
		new SamsungGalaxyNote4Device(),
		new SamsungGalaxyProclaimDevice(),
		new SamsungGalaxyRZDevice(),
		new SamsungGalaxyS3Device(),
		new SamsungGalaxyS3I9300Device(),
		new SamsungGalaxyS4I9505Device(),
		new SamsungGalaxyS4MiniDevice(),
		new SamsungGalaxyS5G900fDevice(),
		new SamsungGalaxyS5Device(),
		new SamsungGalaxyS6EdgeDevice(),
		new SamsungGalaxyS6EdgeLteADevice(),
		new SamsungGalaxySAviatorDevice(),
		new SamsungGalaxySFascinateDevice(),
		new SamsungGalaxySSkyrocketProfile(),
		new SamsungGalaxyTabP7300Profile(),
		new SamsungGalaxyTabP7500Profile(),
		new SamsungGalaxyYProfile(),
		new SamsungGalaxyXcoverProfile(),
		new SamsungReppR680Profile(),
		new SamsungTransformUltraProfile(),
		new SonyXperiaIonProfile(),
		new SonyXperiaZProfile(),
	};

}
