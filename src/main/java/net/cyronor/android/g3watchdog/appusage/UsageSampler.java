/*
 * Keeps a rolling list of traffic snapshots and reduces them to a Summary; each snapshot holds
 * device-wide rx/tx plus per-uid rx/tx. A caller adds a Snapshot with addSample and fills it
 * through addUid. summarize first drops snapshots older than the 60-second window. It then adds up
 * device totals over the rest, and per-app totals for uids the AppUsageManager reports as tracked.
 * The newest snapshot supplies each app's lastTotal and the unattributed figure.
 */
package net.cyronor.android.g3watchdog.appusage;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays") 

public class UsageSampler
{
	private String tag;
	private String samplesKey;
	private Context context;
	private int intervalSeconds;
	private ArrayList<Snapshot> samples;
	private AppUsageManager filter;

	private static final class UidSample
	{
		int uid;
		long rx;
		long tx;
		long time;

		UidSample(int uid, long rx, long tx, long time)
		{
			this.uid = uid;
			this.rx = rx;
			this.tx = tx;
			this.time = time;
		}
	}

	public static final class Snapshot
	{
		long time;
		long rx;
		long tx;
		long sumRx;
		long sumTx;
		/**
		 * Keyed by uid; sumRx and sumTx include every uid passed to addUid, tracked or not.
		 */
		Map<Integer, UidSample> byUid;

		Snapshot(long time, long rx, long tx)
		{
			this.time = time;
			this.rx = rx;
			this.tx = tx;
			this.sumRx = 0;
			this.sumTx = 0;
			byUid = new HashMap<Integer, UidSample>();
		}

		public final synchronized void addUid(int uid, long rx, long tx)
		{
			byUid.put(uid, new UidSample(uid, rx, tx, time));
			sumRx += rx;
			sumTx += tx;
		}
	}

	private UsageSampler(Context context, String tag)
	{
		this.tag = tag;

		this.samplesKey = "UBA_LOG_SAMPLES_" + tag;

		this.context = context;
		// Length in seconds of the window that summarize keeps.
		this.intervalSeconds = 60;

		this.samples = new ArrayList<UsageSampler.Snapshot>();
		this.filter = AppUsageManager.getInstance(context); 
	}

	public UsageSampler(Context context, String tag, byte unused)
	{
		this(context, tag);
	}

	public final synchronized void clearSamples()
	{
		samples.clear();
	}

	public final synchronized Snapshot addSample(long now, long rx, long tx)
	{
		Snapshot snap = new Snapshot(now, rx, tx);
		samples.add(snap);
		return snap;
	}

	public static final class AppTotal
	{
		public int uid;
		public long bytesIn;
		public long bytesOut;
		public long lastTotal;

		public AppTotal(int uid, long inBytes, long outBytes, long lastTot)
		{
			this.uid = uid;
			this.bytesIn = inBytes;
			this.bytesOut = outBytes;
			this.lastTotal = lastTot;
		}

		AppTotal(int uid)
		{
			this(uid, 0, 0, 0);
		}
	}

	public static final class Summary
	{
		long startTime;
		long appRx;
		long appTx;
		long totalRx;
		long totalTx;
		long otherRx;
		long otherTx;
		long unattributed;
		List<AppTotal> apps;

		public Summary(long startTime, long appRx, long appTx, long totalRx,
				long totalTx, long unattributed, List<AppTotal> apps)
		{
			this.startTime = startTime;
			this.appRx = appRx;
			this.appTx = appTx;
			this.totalRx = totalRx;
			this.totalTx = totalTx;
			// Device traffic not covered by tracked apps, floored at zero.
			this.otherRx = Math.max(totalRx - appRx, 0);
			this.otherTx = Math.max(totalTx - appTx, 0);
			this.unattributed = unattributed;
			this.apps = apps;
		}
	}

	public final synchronized Summary summarize()
	{
		long startTime = 0;
		long runRx = 0;
		long runTx = 0;

		long totalRx = 0;
		long totalTx = 0;
		trimBefore(System.currentTimeMillis());      

		Map<Integer, AppTotal> appMap = new HashMap<Integer, AppTotal>();

		for (Snapshot s : samples)
		{
			// The start time is the time of the first remaining sample.
			startTime = (startTime == 0) ? s.time : startTime;

			totalRx += s.rx;
			totalTx += s.tx;

			// Sum uid counts.
			for (UidSample us : s.byUid.values())
			{
				int uid = us.uid;
				// Untracked uids are left out of appMap and the app rx/tx totals, but their
				// traffic still counts in the device totals.
				if (!filter.isTracked(uid))
					continue;

				AppTotal at = appMap.get(uid);

				if (at == null)
				{
					at = new AppTotal(uid);
					appMap.put(uid, at);
				}

				long rx = us.rx;
				long tx = us.tx;
				at.bytesIn += rx;
				at.bytesOut += tx;

				runRx += rx;
				runTx += tx;
			}      
		}

		List<AppTotal> apps = new ArrayList<AppTotal>(appMap.values());
		int count = samples.size();
		long unattributed = 0;
		if (count > 0)
		{
			// Per-app last totals and unattributed traffic come from the most recent sample.
			Snapshot last = samples.get(count-1);

			for (AppTotal at : apps)
			{      
				int uid = at.uid;
				UidSample sample = last.byUid.get(uid);


				// A tracked app with no sample in the newest snapshot gets a lastTotal of 0.
				if (sample == null)
				{
					sample = new UidSample(uid, 0, 0, last.time);
				}

				long rx = sample.rx;
				long tx = sample.tx;
				at.lastTotal = rx + tx;
			}

			long appTotal = last.sumRx + last.sumTx;
			long deviceTotal = last.rx + last.tx;   
			// Example: a device total of 1000 bytes and uid samples summing to 800 give 200
			// unattributed; uid sums above the device total give 0. Untracked uids are included in
			// the uid sums here.
			unattributed = Math.max(deviceTotal - appTotal, 0);
		}

		return new Summary(startTime, runRx, runTx, totalRx, totalTx, unattributed, apps);
	}

	public static void sortByTotal(List<AppTotal> list)
	{
		Collections.sort(list, new Comparator<AppTotal>() {
			public int compare(AppTotal a, AppTotal b)
			{
				final long atot = a.bytesIn + a.bytesOut;
				final long btot = b.bytesIn + b.bytesOut;
				// Orders by descending bytesIn+bytesOut; Collections.sort is stable, so ties keep
				// their order.
				return btot > atot ? 1 : (btot < atot ? -1 : 0);
			}
		});
	}

	final synchronized void trimBefore(long now)
	{      
		// Example: now = 120000 ms gives a cutoff of 60000, so a sample at 30000 is removed and
		// one at 70000 stops the scan.
		long cutoff = now - (this.intervalSeconds * 1000);

		Iterator<Snapshot> it = samples.iterator();
		while (it.hasNext())
		{
			Snapshot s = it.next();
			// Stops at the first sample inside the window, so it relies on samples being added in
			// increasing time order.
			if (s.time >= cutoff) 
				break;
			it.remove();         
		}      
	}
}
