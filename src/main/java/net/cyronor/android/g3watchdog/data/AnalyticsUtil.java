/*
 * Keeps one shared instance that reads the country and the operator from the phone's telephony
 * service, plus a static helper that keeps a random install id in settings. The instance must be
 * created with getInstance(ctx) before the no-argument getInstance() is used, which otherwise
 * throws.
 */
package net.cyronor.android.g3watchdog.data;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.UUID;

import net.cyronor.android.g3watchdog.error.LoggedException;
import net.cyronor.android.g3watchdog.settings.SettingsManager;
import net.cyronor.android.g3watchdog.util.Util;

public final class AnalyticsUtil {
	// static
	private static AnalyticsUtil instance = null;

	// fields
	private TelephonyManager telephonyManager;
	private SettingsManager settings;

	// public methods
	public static synchronized AnalyticsUtil getInstance(Context ctx) {
		if (instance == null) {
			instance = new AnalyticsUtil(ctx);
		}
		return instance;
	}

	public static synchronized AnalyticsUtil getInstance() {
		if (instance == null) {
			throw new LoggedException("3gw.AnalyticsUtil",
				"Can't get AnalyticsUtil singleton: not created yet.");
		} else {
			return instance;
		}
	}

	// private constructor: singleton
	private AnalyticsUtil(Context ctx) {
		telephonyManager = (TelephonyManager)
			ctx.getSystemService(Context.TELEPHONY_SERVICE);
		settings = SettingsManager.getInstance(ctx);
	}

	/**
	 * Returns null when no id is stored and canCreate is false; otherwise the new random UUID is
	 * stored, so later calls return that same id.
	 */
	public static String getOrCreateInstallId(boolean canCreate) {
		String installId = SettingsManager.getString("installId");
		if (installId == null && canCreate) {
			installId = UUID.randomUUID().toString();
			SettingsManager.setString("installId", installId);
		}
		return installId;
	}

	public final String getCountryCode() {
		String res;
		if (isCdmaPhone()) {
			// network country is not used on CDMA phones
			res = "";
		} else {
			res = telephonyManager.getNetworkCountryIso();
		}
		// Reached with an empty string on CDMA phones or when the network reports no country; e.g.
		// a non-CDMA phone with no network country and a default locale country of "FR" yields
		// "fr".
		if (res.length() == 0) {
			// no country from the network: fall back to system locale
			res = Util.getDefaultLocale().getCountry();
		}
		return res.toLowerCase();
	}

	public final String getOperatorName() {
		String res = "";
		if (! isCdmaPhone()) {
			res = telephonyManager.getNetworkOperatorName().trim();
			// Blank or single-character names are treated as missing.
			if (res.length() < 2) {
				res = "";
			}
		}
		return res;
	}

	// private methods
	private boolean isCdmaPhone() {
		return telephonyManager.getPhoneType()
			== TelephonyManager.PHONE_TYPE_CDMA;
	}
}



// vim: fdm=syntax fdl=1
