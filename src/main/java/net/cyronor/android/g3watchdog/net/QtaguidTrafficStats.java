package net.cyronor.android.g3watchdog.net;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

/**
 * Reads and provides counters from the xt_qtaguid kernel module traffic stats interface
 * (/proc/net/xt_qtaguid/stats).
 *
 * Columns used: 1 = iface, 3 = uid_tag_int, 4 = cnt_set, 5 = rx_bytes, 7 = tx_bytes.
 */
public class QtaguidTrafficStats implements UsageSource {

	public static String statsName = "XtQtaguidStats";
	
	//
	// Members
	//

	/** Holds the usage data.
	 * It's a Map: ifaceName (String) -> Map (uid -> Counters{set 0 rxBytes, set 0 txBytes, set 1 rxBytes, set 1 txBytes}). */
	private Map<String, Map<Integer, long[]>> usage;
	/** Signals whether usage stats are loaded/supported. */
	private boolean loaded;

	
	//
	// API
	//
	
	/** Returns the UsageSource name. */
	@Override
	public final String getName() {
		return statsName;
	}

	/** Returns whether the UsageSource is available (ie usage data are enabled & loaded). */
	@Override
	public final boolean isAvailable() {
		return loaded;
	}

	/** Tries to load internal data. Returns true if the stats file could be read. */
	@Override
	public final boolean isSupported() {
		try {
			// The map is rebuilt on every call, so the counters reflect the file at read time and
			// never accumulate across calls.
			usage = new Hashtable<String, Map<Integer, long[]>>();
			final BufferedReader reader = new BufferedReader(
					new FileReader("/proc/net/xt_qtaguid/stats"));
			try {
				String line;
				int lineNumber = 0;
				while ((line=reader.readLine())!=null) {
					// The post-increment makes only the very first line count as the header; data
					// rows start at the second line.
					if (lineNumber++ == 0) {
						// This line is the column names
						assert line.startsWith("idx");
						continue;
					}
					final String[] fields = line.split(" ");
					assert fields.length >= 9;
					final String ifaceName = fields[1];
					// A field that isn't a number makes valueOf throw NumberFormatException, which
					// the IOException handler below doesn't catch.
					final int uid = Integer.valueOf(fields[3]);
					final int cntSet = Integer.valueOf(fields[4]);
					final long rxBytes = Long.valueOf(fields[5]);
					final long txBytes = Long.valueOf(fields[7]);
					
					// Get the uid map
					Map<Integer, long[]> ifaceUids = usage.get(ifaceName);
					if (ifaceUids==null) {
						ifaceUids = new Hashtable<Integer, long[]>();
						usage.put(ifaceName, ifaceUids);
					}
					// If the kernel provides several data for a single interface name/uid couple, then
					// add up everything in the accumulators.
					long[] counters = ifaceUids.get(uid);
					// A new array lives only locally until the put below stores it; an existing
					// array is updated in place and put back under the same key.
					if (counters==null) {
						counters = new long[4];
					}
					// Any counter set other than 0 (asserted to be 1) goes into slots 2 and 3.
					if (cntSet==0) {
						counters[0] += rxBytes;
						counters[1] += txBytes;
					}
					else {
						assert cntSet==1;
						counters[2] += rxBytes;
						counters[3] += txBytes;
					}
					ifaceUids.put(uid, counters);
				}
			}
			finally {
				reader.close();
			}
		}
		catch (final IOException ex) {
			// On a read failure the partly filled map is dropped, so the result is false instead
			// of partial data.
			usage = null;
		}
		loaded = usage!=null;
		return loaded;
	}
		
	/** Returns an array[long] containing usage data for a given uid.
	 * Array contents is {rxBytes, txBytes}, summed over all interfaces and counter sets.
	 * Array is null if no usage data available. */
	@Override
	public final long[] getUsage(int uid) {
		if (!loaded) {
			return null;
		}
		// Sums up all uid interface values
		long rxBytes0=0, txBytes0=0, rxBytes1=0, txBytes1=0;
		for (String ifaceName : usage.keySet()) {			
			long[] counters = null;
			if (loaded) {
				final Map<Integer, long[]> ifaceUids = usage.get(ifaceName);
				if (ifaceUids != null) {
					counters = ifaceUids.get(uid);
				}
				if (counters == null) {
					counters = ZERO_COUNTERS;
				}
			}
			rxBytes0 += counters[0];  
			txBytes0 += counters[1];  
			rxBytes1 += counters[2];  
			txBytes1 += counters[3];			
		}
		// Both counter sets are merged, e.g. rx 100 in set 0 and 40 in set 1 give rxBytes 140.
		return new long[] {rxBytes0+rxBytes1, txBytes0+txBytes1};
	}

	
	
	/**
	 * Shared by every interface where the uid has no entry; it is only read, never written.
	 */
	private static final long[] ZERO_COUNTERS = new long[] {0, 0, 0, 0};
}
