package net.cyronor.android.g3watchdog.appusage;

import android.content.Context;

import java.util.List;

import net.cyronor.android.g3watchdog.counters.PeriodCounters.NetworkType;
import net.cyronor.android.g3watchdog.appusage.UsageSampler.AppTotal;
import net.cyronor.android.g3watchdog.appusage.UsageSampler.Snapshot;
import net.cyronor.android.g3watchdog.appusage.UsageSampler.Summary;
import net.cyronor.android.g3watchdog.error.LoggedException;
import net.cyronor.android.g3watchdog.net.NetworkMonitor.TrafficUpdate;
import net.cyronor.android.g3watchdog.report.AppUsageUpdater;
import net.cyronor.android.g3watchdog.report.UsageReportListener;

/**
 * Keeps per-application traffic samples for each network type, updated in
 * real time from the reports of the {@link AppUsageUpdater}.
 * 
 */
public final class RttAppUsageUpdater implements UsageReportListener {

	/** The singleton instance. */
	private static RttAppUsageUpdater instance = null;

	/**
	 * @return The {@link RttAppUsageUpdater} singleton instance. A
	 *         {@link LoggedException} is thrown if real time traffic
	 *         monitoring is not available on the device.
	 */
	public static synchronized RttAppUsageUpdater getInstance(Context ctx) {
		if (instance == null) {
			instance = new RttAppUsageUpdater(ctx);
		}
		return instance;
	}

	/** The linked {@link AppUsageUpdater} instance. */
	private AppUsageUpdater reportManager;
	/**
	 * One {@link UsageSampler} per network type, indexed by ordinal.
	 */
	private UsageSampler[] trackers;
	private UsageSampler.Snapshot activeSample;

	private int sampleIntervalMs;

	private RttAppUsageUpdater(Context ctx) {
		// Checked before any tracker is built or the listener registered, so the exception leaves
		// instance null and the next getInstance call tries again.
		if (!AppUsageUpdater.isAvailable(ctx)) {
			throw new LoggedException("3gw.RttAppUsageUpdater",
					"Real Time Traffic monitoring is not available on your device");
		}
		sampleIntervalMs = AppUsageManager.getInstance(ctx).getSampleInterval();
		// Sized from the enum and indexed by ordinal, so each NetworkType value gets exactly one
		// tracker.
		trackers = new UsageSampler[NetworkType.values().length];
		for (NetworkType nt : NetworkType.values()) {
			trackers[nt.ordinal()] = new UsageSampler(ctx, nt.name(), (byte) 0);
		}
		reportManager = AppUsageUpdater.getInstance(ctx);
		reportManager.register(this);
	}

	public synchronized void refresh(NetworkType networkType) {
		flushTracker(networkType);
	}

	/**
	 * Utility method to flush the given tracker.
	 * 
	 * @param networkType
	 *            The network type to refresh.
	 */
	private synchronized void flushTracker(NetworkType networkType) {
		UsageSampler tracker = getTracker(networkType);
		tracker.clearSamples();
	}

	public synchronized void updateAll() {
		for (NetworkType nt : NetworkType.values()) {
			trackers[nt.ordinal()].trimBefore(System.currentTimeMillis());
		}
	}

	public synchronized List<AppTotal> getUsage(NetworkType networkType) {
		Summary summary = getTracker(networkType).summarize();
		List<AppTotal> ret = summary.apps;
		long otherRx = summary.otherRx;
		long otherTx = summary.otherTx;
		// Traffic not attributed to a listed app is reported under uid -100
		if (otherRx + otherTx > 0) {
			// Appended only when nonzero and before sorting, so it is ranked with the apps; this
			// changes the list held by summary.
			ret.add(new AppTotal(-100, otherRx, otherTx, summary.unattributed));
		}
		UsageSampler.sortByTotal(ret);
		return ret;
	}

	private UsageSampler getTracker(NetworkType networkType) {
		return trackers[networkType.ordinal()];
	}

	@Override
	public void onSnapshotLoaded(NetworkType activeNetworkType,
			TrafficUpdate snapshot) {
		// Mobile deltas only go to the active mobile network type
		long localRx = 0;
		// Every tracker gets a sample for each snapshot, with zero deltas for the inactive mobile
		// type, so all three stay on the same timestamps.
		long localTx = 0;
		if (activeNetworkType == NetworkType.LOCAL) {
			localRx = snapshot.mobileRxDelta;
			localTx = snapshot.mobileTxDelta;
		}
		Snapshot localSample = getTracker(NetworkType.LOCAL).addSample(
				snapshot.timestamp, localRx, localTx);
		long roamingRx = 0;
		long roamingTx = 0;
		if (activeNetworkType == NetworkType.ROAMING) {
			roamingRx = snapshot.mobileRxDelta;
			roamingTx = snapshot.mobileTxDelta;
		}
		Snapshot roamingSample = getTracker(NetworkType.ROAMING).addSample(
				snapshot.timestamp, roamingRx, roamingTx);
		Snapshot wifiSample = getTracker(NetworkType.WIFI).addSample(
				snapshot.timestamp, snapshot.wifiRxDelta, snapshot.wifiTxDelta);
		// Decides which sample receives the per-app deltas reported by onUsageUpdated until the
		// next snapshot; any type other than LOCAL or ROAMING goes to WIFI.
		switch (activeNetworkType) {
		case LOCAL:
			activeSample = localSample;
			break;
		case ROAMING:
			activeSample = roamingSample;
			break;
		default:
			activeSample = wifiSample;
		}
	}

	@Override
	public void onUsageUpdated(int uid,
			NetworkType networkType, long rxDelta, long txDelta,
			long rxAdjusted, long txAdjusted) {
		// Deltas go to the sample picked by the last onSnapshotLoaded; the networkType argument is
		// not consulted.
		activeSample.addUid(uid, rxAdjusted, txAdjusted);
	}

	@Override
	public void refresh() {
		getTracker(NetworkType.LOCAL).trimBefore(System.currentTimeMillis());
		getTracker(NetworkType.ROAMING).trimBefore(System.currentTimeMillis());
		getTracker(NetworkType.WIFI).trimBefore(System.currentTimeMillis());
	}
}
