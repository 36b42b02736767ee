/*
 * Registers the Captivate Glide's model strings and display name, and overrides nothing from
 * DefaultDevice.
 */
package net.cyronor.android.g3watchdog.device;

/**
 * Samsung Captivate Glide: default device behaviour.
 */
public class SamsungCaptivateGlide extends DefaultDevice {

	public SamsungCaptivateGlide() {
		super(new String[] { "SAMSUNG-SGH-I927*", "SGH-i927*" }, "Samsung Captivate Glide");
	}

	/**
	 * Lets a subclass keep this behaviour under its own model strings and name.
	 */
	protected SamsungCaptivateGlide(String[] modelspecs, String commercialName) {
		super(modelspecs, commercialName);
	}
}
