package net.cyronor.android.g3watchdog.device;

import android.os.Build;

import net.cyronor.android.g3watchdog.error.LoggedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A manager that provides the device profile that fits the device we execute on.
 * Profiles are matched against their model names.
 */
public class DeviceManager {

	public DeviceProfile currentProfile;

	/**
	 * Built once under the class lock; the current profile is resolved on that first call and
	 * never refreshed.
	 */
	public static synchronized DeviceManager getInstance() {
		if (instance == null)
			instance = new DeviceManager(DeviceList.getDevices());
		return instance;
	}

	/**
	 * buildIndex must run before findProfile, which reads the indexes it creates.
	 */
	private DeviceManager(DeviceProfile[] devices) {
		assert devices != null;
		this.devices = devices;
		buildIndex();
		currentProfile = findProfile(Build.MODEL);
	}



	/**
	 * Searches the known devices for the profile matching the given model.
	 *
	 */
	private DeviceProfile findProfile(String deviceModel) {
		// deviceModel must not be null, since it is dereferenced directly.
		String normalizedModelName = normalizeModel(deviceModel);

		DeviceProfile device = modelMap.get(normalizedModelName);

		if (device == null) {
			// Try with wildcard indexes when the model is not found in simple form.
			for (String s : wildcardPrefixes) {
				// Prefixes are sorted so longer ones sharing a start come first, making the first
				// hit the most specific.
				if (normalizedModelName.startsWith(s)) {
					device = wildcardMap.get(s);
					break;
				}
			}
			// No prefix matched: fall back to the generic entry, which buildIndex() always defines.
			if (device == null)
				device = wildcardMap.get("");
		}

		return device;
	}

	// ---------------------------------------------------------------------------------------

	/**
	 * The registry of known devices.
	 */
	private DeviceProfile[] devices;

	private Map<String, DeviceProfile> modelMap;
	private Map<String, DeviceProfile> wildcardMap;

	private List<String> wildcardPrefixes;


	/**
	 * Normalizes a device model name, so that we can do comparisons that are case-insensitive and ignore separators (dash, space).
	 */
	private static String normalizeModel(String modelName) {
		// Example: "HTC One_M8" becomes "HTCONE_M8"; underscores are kept.
		return modelName.replaceAll("[ \\-]", "").toUpperCase();
	}

	/**
	 * Builds indexes for faster device matching.
	 */
	private void buildIndex() {
		modelMap = new HashMap<String, DeviceProfile>();
		wildcardMap = new HashMap<String, DeviceProfile>();
		wildcardPrefixes = new ArrayList<String>();

		boolean hasGenericDefined = false;
		for (DeviceProfile p : devices) {
			String[] modelNames = p.getModelNames();
			for (String m : modelNames) {
				assert m.length() > 0;
				// Index under the normalized name, as lookups are normalized too.
				String normalizedName = normalizeModel(m);
				assert normalizedName.length() > 0;
				DeviceProfile p2;
				// Example: "XT106*" is stored under prefix "XT106"; "*" alone gives the empty
				// prefix that matches every model.
				if (normalizedName.endsWith("*")) {
					String wildcard = normalizedName.substring(0, normalizedName.length() - 1);
					if (wildcard.length() == 0)
						hasGenericDefined = true;
					p2 = wildcardMap.containsKey(wildcard) ? wildcardMap.get(wildcard) : null;
					if (p2 == null) {
						wildcardMap.put(wildcard, p);
						wildcardPrefixes.add(wildcard);
					}
				}
				else {
					p2 = modelMap.containsKey(normalizedName) ? modelMap.get(normalizedName) : null;
					if (p2 == null)
						modelMap.put(normalizedName, p);
				}
				// The same normalized name in two entries, such as "Nexus 4" and "NEXUS-4", aborts
				// indexing.
				if (p2 != null)
					throw new LoggedException("3gw.DeviceMgr", "Duplicate model name \"%s\" for device %s (already used in %s)",
							normalizedName,
							p.getDisplayName(),
							p2.getDisplayName());
			}
		}
		// Guarantees the empty-prefix fallback exists, so findProfile never returns null.
		if (!hasGenericDefined) {
			wildcardMap.put("", new DefaultDeviceProfile());
			wildcardPrefixes.add("");
		}
		// Sort wildcards as we look for the longest/best match
		Collections.sort(wildcardPrefixes, new Comparator() {
			// Reverse lexicographic order: "XT106" precedes "XT10", and the empty prefix sorts
			// last.
			@Override public int compare(Object o1, Object o2) {
				return ((String)o2).compareTo((String)o1);
			}
		});
	}

	/**
	 * Singleton.
	 */
	private static DeviceManager instance = null;
}
