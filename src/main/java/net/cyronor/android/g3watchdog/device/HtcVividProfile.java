package net.cyronor.android.g3watchdog.device;

/**
 * Device profile for HTC Vivid.
 * <br>
 * Shares the HTC Velocity 4G profile behaviour.
 */
public final class HtcVividProfile extends HtcVelocity4GProfile {

	/**
	 * Inherits all Velocity 4G behaviour; only the matched model names differ.
	 */
	public HtcVividProfile() {
		super(new String[] { "HTC PH39100*" },
			  "HTC Vivid");
	}

}
