package net.cyronor.android.g3watchdog.device;

import android.content.Context;
import android.os.Build;

import net.cyronor.android.g3watchdog.net.NetTypes;

/**
 * A class that wraps values given by the device. Contains:
 * <ul>
 * <li>context
 * <li>API level
 * <li>whether the device is on 4G
 * </ul>
 *
 */
public final class DeviceContext {

	/**
	 * Public and writable; the isApi checks read it at call time, so changing it changes every
	 * answer.
	 */
	public int apiLevel;

	public boolean on4G;

	public Context context;

	/**
	 * The API level is captured once here; a null context skips the 4G check and leaves on4G
	 * false.
	 */
	public DeviceContext(Context context) {
		this.context = context;
		this.apiLevel = Build.VERSION.SDK_INT;
		this.on4G = (context != null) ? NetTypes.isOn4G(context) : false;
	}

	@Override
	public String toString() {
		return String.format("<DeviceContext context=%s apiLevel=%d isOn4G=%s>", context, apiLevel, on4G);
	}

	/**
	 * @return true if the API level is below 14.
	 */
	public boolean isBelowApi14() {
		return apiLevel < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * @return true if the API level is exactly 14.
	 */
	public boolean isApi14() {
		return apiLevel == Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * @return true if the API level is equal or more than 14.
	 */
	public boolean isApi14OrLater() {
		return apiLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * @return true if the API level is equal of more than 16 (Android 4.1).
	 */
	public boolean isApi16OrLater() {
		return apiLevel >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * @return true if the API level is equal of more than 19 (Android 4.4).
	 */
	public boolean isApi19OrLater() {
		return apiLevel >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * @return true if the API level is equal of more than 21 (Android 5.0).
	 */

	public boolean isApi21OrLater() {
		return apiLevel >= Build.VERSION_CODES.LOLLIPOP;
	}

}
