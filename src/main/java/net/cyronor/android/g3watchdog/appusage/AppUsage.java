/*
 * Holds the traffic totals for one uid and converts them to and from a single comma-separated
 * line. The constructor allocates one PeriodCounters and one UsageCounter per NetworkType ordinal,
 * plus a sum slot and a count slot per Period ordinal. serialize writes the fields in the order
 * parse reads them: uid, package, labels, uninstalled flag, eight longs per network type, then a
 * sum/count pair per period. Callers read and write period byte counts through getPeriodValues and
 * setPeriodValues, which map a Period to the matching rx/tx pair of one network's counters.
 */
package net.cyronor.android.g3watchdog.appusage;

import net.cyronor.android.g3watchdog.counters.PeriodCounters.NetworkType;
import net.cyronor.android.g3watchdog.counters.PeriodCounters.Period;
import net.cyronor.android.g3watchdog.counters.PeriodCounters;
import net.cyronor.android.g3watchdog.util.Util;

import java.io.Serializable;

public class AppUsage implements Serializable, Cloneable
{
	public int uid;
	public String packageName;
	public String[] labels;
	public String labelText;
	public boolean uninstalled;
	public PeriodCounters[] networkTotals;
	/**
	 * Indexed by NetworkType ordinal and never serialized, so a parsed instance starts with fresh
	 * stamps carrying the current time.
	 */
	public UsageCounter[] networkStamps;	
	public int[] periodCounts;
	public long[] periodSums;
	public boolean changed;
	
	// Convenience struct to hold transferred bytes counters and an associated timestamp.
	public static final class UsageCounter
	{
		public long txSince;
		public long rxSince;
		public long txBytes;
		public long rxBytes;
		public long timestamp;
		
		public UsageCounter()
		{
			reset();
		}
		
		/**
		 * Zeroes all four counters and records the current wall-clock time, marking the moment
		 * counting restarted.
		 */
		public final void reset()
		{
			txSince = 0;
			rxSince = 0;
			
			txBytes = 0;
			rxBytes = 0;
			
			timestamp = System.currentTimeMillis();
		}
	}
	
	@Override
	public Object clone()
	{
		// Object.clone copies fields shallowly, so the copy shares the counter, stamp and period
		// arrays with this instance.
		return this.copy();
	}
	
	public AppUsage(int uid, String packageName, String labels) 
	{
		this(uid, packageName, splitLabels(labels));
	}
	private AppUsage(int uid, String packageName, String[] labels) 
	{
		this.uid =uid;
		this.packageName = packageName;	
		this.labels = labels;
		// labelText is the joined form of labels with each ", " reduced to ","; serialize later
		// swaps these commas for '|'.
		this.labelText = Util.arrayToString(labels).replace(", ", ",");
		uninstalled = false;
				
		networkTotals = new PeriodCounters[NetworkType.values().length];
		networkStamps = new UsageCounter[NetworkType.values().length];
		for (NetworkType nt : NetworkType.values())
		{
			networkTotals[nt.ordinal()] = new PeriodCounters();
			networkStamps[nt.ordinal()] = new UsageCounter();
		}
		
		periodCounts = new int[Period.values().length];
		periodSums = new long[Period.values().length];
		for (Period p: Period.values())
		{
			periodCounts[p.ordinal()] = 0;
			periodSums[p.ordinal()] = 0;
		}
		
		changed = false;
	}
	
	/**
	 * Expects the layout written by serialize, though trailing period fields may be missing.
	 * Example with two network types: indices 0 to 3 are the header, 4 to 19 are the counters, and
	 * period data starts at index 20.
	 */
	public static AppUsage parse(String serialized)
	{
		// Parse (most) active fields.
		String[] parts = serialized.split(",");
		int uid = Integer.parseInt(parts[0]);
		String packageName = parts[1];
		// Labels were stored with '|' instead of ',' so they survive the comma split; restoring
		// the commas lets the constructor split them into labels again.
		String labels = parts[2].replace('|', ',');
		AppUsage au = new AppUsage(uid, packageName, labels);
		// Boolean.valueOf yields true only for "true" in any letter case; any other text becomes
		// false.
		au.uninstalled = Boolean.valueOf(parts[3]);
		int i = 4;
		
		// Parse one PeriodCounters (8 longs) per network type. 
		for (NetworkType nt: NetworkType.values())
		{
			PeriodCounters uc = au.networkTotals[nt.ordinal()];
			uc.planRx = Long.valueOf(parts[i++]);
			uc.planTx = Long.valueOf(parts[i++]);
			uc.dayRx = Long.valueOf(parts[i++]);
			uc.dayTx = Long.valueOf(parts[i++]);
			uc.weekRx = Long.valueOf(parts[i++]);
			uc.weekTx = Long.valueOf(parts[i++]);
			uc.monthRx = Long.valueOf(parts[i++]);
			uc.monthTx = Long.valueOf(parts[i++]);
		}
		
		// Parse historic fields; once they run out, the remaining ones are 0.
		boolean incomplete = false;
		for (Period p: Period.values())
		{
			try
			{
				// If the sum read runs past the end, the exception leaves both slots of that
				// period at 0. If only the count is missing, the sum is kept and the count stays
				// 0. Every later period then gets 0.
				au.periodSums[p.ordinal()] = incomplete ? 0 : Long.valueOf(parts[i++]);
				au.periodCounts[p.ordinal()] = incomplete ? 0 : Integer.valueOf(parts[i++]);
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				incomplete = true;
			}
		}
		return au;
	}
	
	public final String serialize()
	{
		StringBuffer sb = new StringBuffer();
		
		// Serialize the (most) active fields.
		String label = labelText.replace(',', '|').replace('\n', ' ');
		sb.append(uid).append(",").append(packageName).append(",").append(label).append(",")
		.append(uninstalled);
		
		// Serialize PeriodCounters (8 longs) per network type.
		for (NetworkType nt: NetworkType.values())
		{
			PeriodCounters uc = networkTotals[nt.ordinal()];
			sb.append(String.format(",%d,%d,%d,%d,%d,%d,%d,%d", 
					uc.planRx, uc.planTx, uc.dayRx, uc.dayTx, uc.weekRx, uc.weekTx, uc.monthRx, uc.monthTx));
		}
		
		// Sums and counts for each period (day, plan, etc).
		for (Period p: Period.values())
		{
			long periodSum = periodSums[p.ordinal()];
			int periodCount = periodCounts[p.ordinal()];
			sb.append(String.format(",%d,%d", periodSum, periodCount));
		}
		return sb.toString();
	}
	
	private static String[] splitLabels(String labels)
	{
		String[] array = labels.split(",");
		for (int i=0; i<array.length; i++)
			array[i] = array[i].trim();
		return array;
	}
	
	public final void setLabelText(String labels)
	{
		this.labelText = labels;
		this.labels = splitLabels(labels);
	}
	
	public final long getTotal(Period period, NetworkType nt)
	{
		long[] values = getPeriodValues(period, nt);
		return values[0] + values[1];
	}
	
	/**
	 * Returns a new two-element array {rx, tx}, which getTotal adds together; a period without a
	 * case yields {0, 0}.
	 */
	public final long[] getPeriodValues(Period period, NetworkType nt)
	{
		long rx = 0, tx = 0;
		PeriodCounters uc = networkTotals[nt.ordinal()];
		
		switch (period)
		{
		case PLAN: 
			rx = uc.planRx; tx = uc.planTx; 
			break;
		case DAY: 
			rx = uc.dayRx; tx = uc.dayTx; 
			break;
		case WEEK: 
			rx = uc.weekRx; tx = uc.weekTx; 
			break;
		case MONTH: 
			rx = uc.monthRx; tx = uc.monthTx; 
			break;
		default:
			break;
		}
		
		return new long[] {rx, tx};
	}
	
	/**
	 * Writes into the PeriodCounters object held for that network; a period without a case is
	 * ignored.
	 */
	public final void setPeriodValues(Period period, NetworkType nt, long rx, long tx)
	{
    	PeriodCounters uc = networkTotals[nt.ordinal()];
    	
    	switch (period)
    	{
    	case PLAN: uc.planRx = rx; uc.planTx = tx; break;
    	case DAY: uc.dayRx = rx; uc.dayTx = tx; break;
    	case WEEK: uc.weekRx = rx; uc.weekTx = tx; break;
    	case MONTH: uc.monthRx = rx; uc.monthTx = tx; break;
    	default: break;
    	}
	}
	
	public final UsageCounter getStamp(NetworkType nt)
	{
		return networkStamps[nt.ordinal()];		
	}
	
    /**
     * Clears one network's eight counters and restarts its stamp, leaving periodSums and
     * periodCounts untouched.
     */
    public final void resetNetwork(NetworkType nt)
    {
    	final PeriodCounters uc = networkTotals[nt.ordinal()];
    	uc.planRx = uc.planTx = uc.dayRx = uc.dayTx = uc.weekRx = uc.weekTx = uc.monthRx = uc.monthTx = 0;
    	getStamp(nt).reset();
    }
	
	public final AppUsage copy()
	{
		try
		{
			return (AppUsage) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Object.clone throws this only when Cloneable is not implemented, and this class
			// implements it.
			return null;
		}
	}
	
	// Copy one period data to the same period in another (target) instance, for all networks. 
	public final void copyPeriodTo(Period period, AppUsage target)
	{
        for (NetworkType nt: NetworkType.values())
        {
        	long[] vals = this.getPeriodValues(period, nt);
        	target.setPeriodValues(period, nt, vals[0], vals[1]);
        }
    }
	
	@Override
	public String toString()
	{
		return String.format("AppUsage for uid=%d (labels=\"%s\"), packageName=%s, uninstalled=%s\n", 
				uid, labelText, packageName, uninstalled);
	}
	
	// Return whether or not any traffic was ever recorded for this app.
	public final boolean hasUsage()
	{
		long usage = 0;
		for (NetworkType nt: NetworkType.values())
		{
			PeriodCounters uc = networkTotals[nt.ordinal()];
			usage += uc.planRx + uc.planTx + uc.dayRx + uc.dayTx + uc.weekRx + uc.weekTx + uc.monthRx + uc.monthTx;
			// Returns at the first network type whose running sum is positive; if every counter is
			// zero the result is false.
			if (usage > 0)
				return true;
		}
		return false;
	}
}
