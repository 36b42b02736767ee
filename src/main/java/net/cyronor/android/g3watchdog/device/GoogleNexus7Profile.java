package net.cyronor.android.g3watchdog.device;

import android.os.Build;
import net.cyronor.android.g3watchdog.settings.SettingsManager;

/**
 * A customized device profile for Google Nexus 7 devices.
 *
 */
public final class GoogleNexus7Profile extends DefaultDeviceProfile {

	public GoogleNexus7Profile() {
		super(new String[] { "Nexus 7" },
			  "Google Nexus 7");
	}

	/**
	 * API 18 and above counts on rmnet_usb0.
	 */
	@Override
	public String getDataInterface(DeviceContext deviceContext) {
		return deviceContext.apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR2/*JB MR-2*/
			? "rmnet_usb0"
			: super.getDataInterface(deviceContext);
	}


	@Override
	public boolean useTrafficStatsFunctions(DeviceContext deviceContext) {
		// 16 and 17 do not use TrafficStats; 18 and above do; below 16 defers to the default. The
		// default branch only sees levels other than 16 to 18.
		switch (deviceContext.apiLevel) {
		case Build.VERSION_CODES.JELLY_BEAN: // JB
		case Build.VERSION_CODES.JELLY_BEAN_MR1: // JB MR-1
			return false;
		case Build.VERSION_CODES.JELLY_BEAN_MR2: // JB MR-2
			return true;
		default:
			if (deviceContext.apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				return true;
			else
				return super.useTrafficStatsFunctions(deviceContext);
		}
	}

	@Override
	public boolean getDefaultUseOldMobileCountingInterface(DeviceContext deviceContext) {
		// Mirror of the TrafficStats choice: the old interface is the default on 16 and 17, not
		// from 18 on.
		switch (deviceContext.apiLevel) {
		case Build.VERSION_CODES.JELLY_BEAN: // JB
		case Build.VERSION_CODES.JELLY_BEAN_MR1: // JB MR-1
			return true;
		case Build.VERSION_CODES.JELLY_BEAN_MR2: // JB MR-2
			return false;
		default:
			if (deviceContext.apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				return false;
			else
				return super.getDefaultUseOldMobileCountingInterface(deviceContext);
		}
	}

	@Override
	public void upgradeTo0_38_8(DeviceContext deviceContext) {
		// Old counting interface on 16 and 17, new one from 18 on; below 16 the default no-op
		// runs.
		SettingsManager.getInstance(deviceContext.context);
		switch (deviceContext.apiLevel) {
		case Build.VERSION_CODES.JELLY_BEAN: // JB
		case Build.VERSION_CODES.JELLY_BEAN_MR1: // JB MR-1:
			SettingsManager.setUseOldCountingInterface(true);
			break;
		case Build.VERSION_CODES.JELLY_BEAN_MR2: // JB MR-2
			SettingsManager.setUseOldCountingInterface(false);
			break;
		default:
			if (deviceContext.apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				SettingsManager.setUseOldCountingInterface(false);
			else
				super.upgradeTo0_38_8(deviceContext);
		}
	}
}
