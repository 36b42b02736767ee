package net.cyronor.android.g3watchdog.device;

import android.os.Build;

/**
 * Device profile for LG p990.
 * <br>
 * Network I/F is vsnet0 from API 18 on.
 *
 */
public final class LgP990Profile extends DefaultDeviceProfile {

	public LgP990Profile() {
		super(new String[] { "LG-P990" },
			  "LG LG-P990");
	}

	/**
	 * vsnet0 from API 18 on; earlier levels use the default mobile interface.
	 */
	@Override
	public String getDataInterface(DeviceContext deviceContext) {
		return deviceContext.apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR2/*JB MR-2*/
			? "vsnet0"
			: super.getDataInterface(deviceContext);
	}

}
