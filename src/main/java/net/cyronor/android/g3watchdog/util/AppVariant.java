package net.cyronor.android.g3watchdog.util;

import java.util.Hashtable;
import java.util.Map;

/**
 * Application variant (for distribution), with its version suffix.
 */
public final class AppVariant {
	/**
	 * Variant enumeration.
	 */
	public enum Variant {
		DEV,

		TEST,

		TEST_UNSECURE,

		BULK,

		GOOGLE_PLAY,

		GOOGLE_PLAY_TRAFFIC_LOGS,

		GOOGLE_PLAY_ALIX_LOGS,

		STORE,

		ADS,

		ADS_ALIX_LOGS,
	}

	/** Standard version number. */
	private static final String VERSION_MAIN = "0.44.4";

	/**
	 * Get app version string.
	 * 
	 * @return short version string.
	 */
	public static String getVersion() {
		return VERSION_MAIN;
	}

	/** Suffix to add to standard version numbers. */
	private static Map<Variant, String> SUFFIXES = new Hashtable<Variant, String>();
	static {
		SUFFIXES.put(Variant.ADS_ALIX_LOGS, "aal");
		SUFFIXES.put(Variant.ADS, "a");
		SUFFIXES.put(Variant.STORE, "s");
		SUFFIXES.put(Variant.GOOGLE_PLAY_ALIX_LOGS, "gal");
		SUFFIXES.put(Variant.GOOGLE_PLAY_TRAFFIC_LOGS, "gtl");
		SUFFIXES.put(Variant.GOOGLE_PLAY, "g");
		SUFFIXES.put(Variant.BULK, "b");
		SUFFIXES.put(Variant.TEST_UNSECURE, "tu");
		SUFFIXES.put(Variant.TEST, "t");
		SUFFIXES.put(Variant.DEV, "");
	}

	/** Variant this instance represents. */
	private Variant variant;

	/** Version suffix. */
	private String suffix;

	/** Additional label. */
	private String label;

	/**
	 * Constructor.
	 * 
	 * @param variant
	 * @param label
	 */
	public AppVariant(Variant variant, String label) {

		this.variant = variant;

		String tmp = SUFFIXES.get(variant);
		// Non-empty suffixes get an underscore prefix, so ADS gives "_a", while DEV gives "".
		this.suffix = tmp != null && tmp.length() > 0 ? "_" + tmp : "";

		// A null label is stored as "".
		this.label = label != null ? label : "";
	}
}
