/*
 * Carries one app's record for a day: identity, install/update/uninstall flags, session timing
 * statistics and traffic byte counters by network kind. It can be built from arguments, from a CSV
 * line or from a JSON object, and written back as JSON or as a CSV line, in milliseconds or with
 * times rounded to seconds. In CSV, text fields are protected by putting a backslash before each
 * comma, and splitting honours that escape. deepCopy, toJson and toCsv are synchronized on the
 * instance, but the public fields themselves have no locking.
 */
package net.cyronor.android.g3watchdog.data;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import net.cyronor.android.g3watchdog.error.LoggedException;

public final class AppDayData implements Cloneable {
	// public static final
	public static final String SEPARATOR = ",";
	public static final String ESCAPED_SEPARATOR = "\\" + SEPARATOR;
	/**
	 * Splits only on a comma that has no backslash before it, e.g. a,b\,c,d gives a, b\,c and d;
	 * unescape later restores the middle field to b,c.
	 */
	private static final Pattern SPLIT_PATTERN =
		Pattern.compile("(?<!\\\\)" + SEPARATOR);

	// public fields
	public int uid;
	public String packageName;
	public String appName;
	public String versionName;
	public int versionCode;
	public boolean installedToday;
	public boolean updatedToday;
	public boolean uninstalledToday;
	public int sessionCount;
	public long timeSpentMs;
	public long timeSpentInCurrentSessionMs;
	public long minTimeSpentMs;
	public long maxTimeSpentMs;
	public long avgTimeSpentMs;
	public long stdDeviationTimeSpentMs;
	public long mobile4gRxBytes;
	public long mobile4gTxBytes;
	public long roamingRxBytes;
	public long roamingTxBytes;
	public long wifiRxBytes;
	public long wifiTxBytes;

	//
	// public methods
	//

	public AppDayData(
		int uid, String aPkgName, String appName, String aVersionName,
		int aVersionCode) {
		// dumb copy of args
		this.uid = uid;
		this.packageName = aPkgName;
		this.appName = appName;
		// A null version name becomes empty, because escape() in toCsv calls replace on it and
		// would throw on null.
		this.versionName = aVersionName != null ? aVersionName.trim() : "";
		this.versionCode = aVersionCode;
		// initialize other fields
		this.uninstalledToday = false;
		this.updatedToday = false;
		this.installedToday = false;
		this.sessionCount = 0;
		this.stdDeviationTimeSpentMs = 0;
		this.timeSpentMs = 0;
		this.avgTimeSpentMs = 0;
		this.minTimeSpentMs = 0;
		this.maxTimeSpentMs = 0;
		this.timeSpentInCurrentSessionMs = 0;
		// traffic counters
		this.timeSpentMs = 0;
		this.wifiTxBytes = 0;
		this.wifiRxBytes = 0;
		this.roamingTxBytes = 0;
		this.roamingRxBytes = 0;
		this.mobile4gTxBytes = 0;
		this.mobile4gRxBytes = 0;
	}

	/**
	 * Reads the fields in the order toCsv(false) writes them: uid, package, app name, version
	 * name, version code, flags, session count, six timing values, then six traffic counters, 19
	 * fields in all.
	 */
	public AppDayData(String csv) {
		// remove trailing newline
		if (csv.endsWith("\n")) {
			csv = csv.substring(0, csv.length() - 1);
		}
		String[] fields = SPLIT_PATTERN.split(csv);
		try {
			int fi = 0;
			this.uid = Integer.valueOf(fields[fi++]);
			this.packageName = unescape(fields[fi++]);
			this.appName = unescape(fields[fi++]);
			this.versionName = unescape(fields[fi++]);
			this.versionCode = Integer.valueOf(fields[fi++]);
			// Bit 0x1 is installed, 0x2 is updated and 0x4 is uninstalled; e.g. 5 means installed
			// and uninstalled today, but not updated.
			int flags = Integer.valueOf(fields[fi++]);
			this.installedToday = (flags & 0x1) != 0;
			this.updatedToday = (flags & 0x2) != 0;
			this.uninstalledToday = (flags & 0x4) != 0;
			this.sessionCount = Integer.valueOf(fields[fi++]);
			this.timeSpentMs = Long.valueOf(fields[fi++]);
			this.timeSpentInCurrentSessionMs = Long.valueOf(fields[fi++]);
			this.minTimeSpentMs = Long.valueOf(fields[fi++]);
			this.maxTimeSpentMs = Long.valueOf(fields[fi++]);
			this.avgTimeSpentMs = Long.valueOf(fields[fi++]);
			this.stdDeviationTimeSpentMs = Long.valueOf(fields[fi++]);
			this.mobile4gRxBytes = Long.valueOf(fields[fi++]);
			this.mobile4gTxBytes = Long.valueOf(fields[fi++]);
			this.roamingRxBytes = Long.valueOf(fields[fi++]);
			this.roamingTxBytes = Long.valueOf(fields[fi++]);
			this.wifiRxBytes = Long.valueOf(fields[fi++]);
			this.wifiTxBytes = Long.valueOf(fields[fi++]);
		} catch (Exception e) {
			// Too few fields (array index out of range) or a non-numeric value ends up here,
			// wrapped so the caller sees one exception type.
			throw new LoggedException(e, LoggedException.DEFAULT_TAG,
				"Can't deserialize AppDayData CSV string");
		}
	}

	/**
	 * Reads the keys toJson writes, which differ from the field names in places (appUid,
	 * sessionCnt, the ...InASessionMs keys).
	 */
	public AppDayData(JSONObject jo) {
		try {
			// Missing identity keys or any of the three flag keys throw JSONException, which is
			// wrapped below.
			this.uid = jo.getInt("appUid");
			this.packageName = jo.getString("packageName");
			this.appName = jo.getString("appName");
			this.versionName = jo.getString("versionName");
			this.versionCode = jo.getInt("versionCode");
			// mandatory boolean fields
			this.installedToday = jo.getBoolean("installedToday");
			this.updatedToday = jo.getBoolean("updatedToday");
			this.uninstalledToday = jo.getBoolean("uninstalledToday");
			// optional fields
			this.sessionCount = jo.optInt("sessionCnt", 0);
			this.timeSpentMs = jo.optLong("timeSpentMs", 0);
			this.timeSpentInCurrentSessionMs =
				jo.optLong("timeSpentInCurrentSessionMs", 0);
			this.minTimeSpentMs = jo.optLong("minTimeSpentInASessionMs", 0);
			this.maxTimeSpentMs = jo.optLong("maxTimeSpentInASessionMs", 0);
			this.avgTimeSpentMs = jo.optLong("avgTimeSpentInASessionMs", 0);
			this.stdDeviationTimeSpentMs =
				jo.optLong("stdDeviationTimeSpentInASessionMs", 0);
			this.mobile4gRxBytes = jo.optLong("mobile4gRxBytes", 0);
			this.mobile4gTxBytes = jo.optLong("mobile4gTxBytes", 0);
			this.roamingRxBytes = jo.optLong("roamingRxBytes", 0);
			this.roamingTxBytes = jo.optLong("roamingTxBytes", 0);
			this.wifiRxBytes = jo.optLong("wifiRxBytes", 0);
			this.wifiTxBytes = jo.optLong("wifiTxBytes", 0);
		} catch (JSONException e) {
			throw new LoggedException(e, LoggedException.DEFAULT_TAG,
				"Can't deserialize AppDayData JSON object");
		}
	}

	/**
	 * Object.clone copies field by field; every field is a primitive or an immutable String, so
	 * the copy shares no mutable state. The catch cannot trigger, because the class implements
	 * Cloneable.
	 */
	public synchronized AppDayData deepCopy() {
		try {
			return (AppDayData) this.clone();
		} catch (CloneNotSupportedException e) {
			throw new LoggedException(e, "3gw.AppDayData",
				"Can't deepCopy app day data");
		}
	}

	/**
	 * With seconds8601Format, timing values are rounded to whole seconds and the current-session
	 * time is left out; byte counters stay unchanged.
	 */
	public synchronized JSONObject toJson(boolean seconds8601Format) {
		JSONObject res = new JSONObject();
		try {
			res.put("appUid", this.uid);
			res.put("packageName", this.packageName);
			res.put("appName", this.appName);
			res.put("versionName", this.versionName);
			res.put("versionCode", this.versionCode);
			// mandatory boolean fields
			res.put("installedToday", this.installedToday);
			res.put("updatedToday", this.updatedToday);
			res.put("uninstalledToday", this.uninstalledToday);
			// optional fields, only written when non-zero
			if (this.sessionCount != 0) {
				res.put("sessionCnt", this.sessionCount);
			}
			if (this.timeSpentMs != 0) {
				// Rounding example: 1499 ms gives 1 and 1500 ms gives 2.
				res.put("timeSpentMs", seconds8601Format
					? Math.round(this.timeSpentMs / 1000f) : this.timeSpentMs);
			}
			// The current-session value has no seconds form, so it is only written in millisecond
			// mode.
			if (! seconds8601Format
				&& this.timeSpentInCurrentSessionMs != 0) {
				res.put("timeSpentInCurrentSessionMs",
					this.timeSpentInCurrentSessionMs);
			}
			if (this.minTimeSpentMs != 0) {
				res.put("minTimeSpentInASessionMs", seconds8601Format
					? Math.round(this.minTimeSpentMs / 1000f)
					: this.minTimeSpentMs);
			}
			if (this.maxTimeSpentMs != 0) {
				res.put("maxTimeSpentInASessionMs", seconds8601Format
					? Math.round(this.maxTimeSpentMs / 1000f)
					: this.maxTimeSpentMs);
			}
			if (this.avgTimeSpentMs != 0) {
				res.put("avgTimeSpentInASessionMs", seconds8601Format
					? Math.round(this.avgTimeSpentMs / 1000f)
					: this.avgTimeSpentMs);
			}
			if (this.stdDeviationTimeSpentMs != 0) {
				res.put("stdDeviationTimeSpentInASessionMs", seconds8601Format
					? Math.round(this.stdDeviationTimeSpentMs / 1000f)
					: this.stdDeviationTimeSpentMs);
			}
			if (this.mobile4gRxBytes != 0) {
				res.put("mobile4gRxBytes", this.mobile4gRxBytes);
			}
			if (this.mobile4gTxBytes != 0) {
				res.put("mobile4gTxBytes", this.mobile4gTxBytes);
			}
			if (this.roamingRxBytes != 0) {
				res.put("roamingRxBytes", this.roamingRxBytes);
			}
			if (this.roamingTxBytes != 0) {
				res.put("roamingTxBytes", this.roamingTxBytes);
			}
			if (this.wifiRxBytes != 0) {
				res.put("wifiRxBytes", this.wifiRxBytes);
			}
			if (this.wifiTxBytes != 0) {
				res.put("wifiTxBytes", this.wifiTxBytes);
			}
		} catch (JSONException e) {
			throw new LoggedException(e, "3gw.AppDayData",
				"Can't serialize app day data via JSON");
		}
		return res;
	}

	/**
	 * Uses the column order the CSV constructor reads; in seconds mode the current-session column
	 * is dropped, so the line has one field fewer.
	 */
	public synchronized String toCsv(boolean seconds8601Format) {
		StringBuilder res = new StringBuilder();
		res.append(this.uid)
			.append(',')
			.append(escape(this.packageName))
			.append(',')
			.append(escape(this.appName))
			.append(',')
			.append(escape(this.versionName))
			.append(',')
			.append(this.versionCode)
			.append(',');

		// append individual bits for various flags
		int flags = 0;
		if (this.installedToday) {
			flags = flags | 0x1;
		}
		if (this.updatedToday) {
			flags = flags | 0x2;
		}
		if (this.uninstalledToday) {
			flags = flags | 0x4;
		}
		res.append(flags)
			.append(',');

		res.append(this.sessionCount)
			.append(',');

		// Each time value becomes Math.round(ms / 1000f), e.g. 2600 ms is written as 3.
		if (seconds8601Format) {
			res.append(Math.round(this.timeSpentMs / 1000f))
				.append(',')
				.append(Math.round(this.minTimeSpentMs / 1000f))
				.append(',')
				.append(Math.round(this.maxTimeSpentMs / 1000f))
				.append(',')
				.append(Math.round(this.avgTimeSpentMs / 1000f))
				.append(',')
				.append(Math.round(this.stdDeviationTimeSpentMs / 1000f))
				.append(',');
		} else {
			res.append(this.timeSpentMs)
				.append(',')
				.append(this.timeSpentInCurrentSessionMs)
				.append(',')
				.append(this.minTimeSpentMs)
				.append(',')
				.append(this.maxTimeSpentMs)
				.append(',')
				.append(this.avgTimeSpentMs)
				.append(',')
				.append(this.stdDeviationTimeSpentMs)
				.append(',');
		}
		// Traffic
		res.append(this.mobile4gRxBytes)
			.append(',')
			.append(this.mobile4gTxBytes)
			.append(',')
			.append(this.roamingRxBytes)
			.append(',')
			.append(this.roamingTxBytes)
			.append(',')
			.append(this.wifiRxBytes)
			.append(',')
			.append(this.wifiTxBytes)
			// newline
			.append('\n');
		return res.toString();
	}


	//
	// static public methods
	//
	public static String escape(String csvField) {
		// Puts a backslash before every comma, e.g. a,b becomes a\,b, so SPLIT_PATTERN keeps it as
		// one field; null input throws NullPointerException.
		return csvField.replace(SEPARATOR, ESCAPED_SEPARATOR);
	}

	public static String unescape(String csvField) {
		// Reverses escape by dropping the backslash in front of each escaped comma.
		return csvField.replace(ESCAPED_SEPARATOR, SEPARATOR);
	}

	// Splits a CSV line on unescaped separators.
	public static String[] splitCsv(String csv) {
		// Same split as the CSV constructor; the parts keep their escapes until they are passed to
		// unescape.
		return SPLIT_PATTERN.split(csv);
	}
}



// vim: fdm=syntax fdl=1
