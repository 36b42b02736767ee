package net.cyronor.android.g3watchdog.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.counters.PeriodCounters.NetworkType;
import net.cyronor.android.g3watchdog.sdcard.SdCardHelper;
import net.cyronor.android.g3watchdog.service.StartEndDateStore;

/**
 * Base class for data counter history classes. Provides standard load and save
 * operations to/from storage, as well as export and import from/to csv file on
 * SD-Card.
 * <p>
 * Counters for past periods are saved to "share preferences" storage.
 * <p>
 * Past period counters are stored using the period start date (yyyy-MM-dd) as
 * key, with the local, wifi and roaming rx/tx counters as value.
 */
public abstract class CounterHistory {

	// Members 
	
	protected Context context;
	
	/** Past values storage for this period */
	protected SharedPreferences prefs = null;
	/**
	 * Name of the SharedPreferences file for this period. Each subclass passes its own, so the
	 * periods never share keys.
	 */
	protected String prefsName;
	
	/** Period name like "plan", "day", "week" or "month" */ 
	protected String periodName;
	
	/**
	 * Built from periodName, so "day" gives "3gdog.dayCtrHistory". All Log.isLoggable checks use
	 * this tag.
	 */
	protected String logTag;

	/** Service used to persist start and end dates */
	protected StartEndDateStore storageService;
	
	/** Current network type being imported */
	protected NetworkType currentType;
	
	
	/** Simple data object with counters for 1 period. */
	static final public class PeriodCounters {
		/**
		 * Start-date key in yyyy-MM-dd form.
		 */
		String period;
		/**
		 * received and transmitted are -1 when the stored value has no pair for the requested
		 * network type.
		 */
		long received;
		long transmitted;
		
		public PeriodCounters(String period, long received, long transmitted) {
			this.period = period;
			this.received = received;
			this.transmitted = transmitted;
		}
	}
	
	/** SimpleDateFormat is not thread-safe, so one instance is kept per thread. */
    private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal() {
        @Override
        protected final Object initialValue() {
            // Fixed to Locale.US so parsing does not depend on the device locale.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        }
    };
    
    
	/**
	 * Construct a history manager using a Shared preference store with name.
	 * 
	 * @param periodName period name like "plan", "day", "week" or "month"
	 * @param prefsName unique name of a SharedPreferences.
	 */
	protected CounterHistory(Context context, String periodName, String prefsName) {
		this.context = context;
		this.periodName = periodName;
		logTag = String.format("3gdog.%sCtrHistory", periodName);
		this.prefsName = prefsName;

		// MODE_PRIVATE keeps the store readable only by this app.
		this.prefs = context.getSharedPreferences(prefsName, 
				Context.MODE_PRIVATE);
		this.storageService = new StartEndDateStore(context);
	}

	
	/** Save period counters for key period to storage. */
	public final void saveCounters(
			Calendar calendar, 
			long localRx, long localTx,
			long wifiRx, long wifiTx,
			long roamingRx, long roamingTx) {	
		// The key is the period start date, so a second save in the same period overwrites the
		// first.
		String key = formatDate(calendar);
		Editor editor = prefs.edit();
		// Layout is local rx,tx, wifi rx,tx, roaming rx,tx, e.g. "10,20,0,0,5,6". loadCounters and
		// importFromCsv read the fields by these positions.
		String value = String.format("%d,%d,%d,%d,%d,%d", localRx, localTx,
				wifiRx, wifiTx, roamingRx, roamingTx);
		editor.putString(key, value);
		// commit() writes synchronously before returning.
		editor.commit();
		if (Log.isLoggable(logTag, Log.DEBUG)) {
			Log.d(logTag, String.format("Save counters @%s to storage", key));
		}
	}	
	
	/** Remove saved counters for given date key. */
	private void deleteCounters(String key) {
		Editor editor = prefs.edit();
		editor.remove(key);
		editor.commit();
		if (Log.isLoggable(logTag, Log.DEBUG)) {
			Log.d(logTag, String.format("Deleted counters @%s from storage", key));		
		}
	}
	
	/** Removes all period counters for which date is after current period ones. */
	final public int removeFuturePeriods() {
		int removedCnt;
		Calendar todayPeriodCal = currentPeriod();
		// A null current period, e.g. no plan calendar, removes nothing.
		if (todayPeriodCal == null) {
			removedCnt = 0;
		}
		else {
			String todayPeriodKey = formatDate(todayPeriodCal);
			List<String> keys2Delete = new ArrayList<String>();
			Set<String> keys = prefs.getAll().keySet();
			Iterator<String> keyIterator = keys.iterator();
			while (keyIterator.hasNext()) {
				String key = keyIterator.next();
				// Keys are zero-padded yyyy-MM-dd, so string order equals date order. Strictly
				// greater keeps the current period's own key.
				if (key.compareTo(todayPeriodKey) > 0) {
					// lexicographic compare, don't add
					// today counters key
					keys2Delete.add(key);
				}
			}
			// Keys are removed after the scan, all through one editor and one commit.
			if (!keys2Delete.isEmpty()) {
				Editor editor = prefs.edit();
				Iterator<String> keyIterator2Delete = keys2Delete.iterator();
				while(keyIterator2Delete.hasNext()) {
					editor.remove(keyIterator2Delete.next());
				}
				editor.commit();
			}
			removedCnt = keys2Delete.size();
		}
		return removedCnt;
	}
	
	/**
	 * Return a stored counter item for a given period using its start date key.
	 * If not found, or stored value is not a string, return null. */
	private PeriodCounters loadCounters(String dateKey, NetworkType type) {
		PeriodCounters counters = null;
		// -1 marks an absent pair. A value holding only the two local fields yields -1/-1 for wifi
		// and roaming.
		long rxValue = -1;
		long txValue = -1;

		// Load serialized value from storage
		String serialized = null;
		try {
			serialized = prefs.getString(dateKey, null);
		}
		catch (ClassCastException e) {
			// A non-string value under this key is treated as missing, so null is returned.
			if (Log.isLoggable(logTag, Log.WARN)) {
				Log.w(logTag, String.format("getCounters(%s): %s => ignored", 
						dateKey, e));
			}		
		}

		// Parse serialized value to rx/tx
		if (serialized != null) {
			// A stored value may hold 2, 4 or 6 fields. The length checks below leave -1 rather
			// than read a pair that is not there.
			String[] tokens = serialized.split(",");
			
			switch (type) {
			case LOCAL:
				// local = first 2 values
				rxValue = Long.valueOf(tokens[0]);
				txValue = Long.valueOf(tokens[1]);
				break;
				
			case WIFI:
				// wifi = values at pos 3,4 (if any)
				if (tokens.length > 2 ) {
					rxValue = Long.valueOf(tokens[2]);
					txValue = Long.valueOf(tokens[3]);
				}
				break;
				
			case ROAMING:
				// roaming = values at pos 5,6 (if any)
				if (tokens.length > 4 ) {
					rxValue = Long.valueOf(tokens[4]);
					txValue = Long.valueOf(tokens[5]);
				}
				break;
			}

			counters = new PeriodCounters(dateKey, rxValue, txValue);
		}
		return counters;
	}	

	
	/** Return all saved data counters for all stored periods, ordered by date. */
	public final List<PeriodCounters> getAllCounters(NetworkType type) {
	    // Gets and sort keys (string keys, lexicographically similar to increasing
		// dates compare). Keys are copied to an array before sorting.
		Set<String> keys = prefs.getAll().keySet();
		String[] keyArray = keys.toArray(new String[keys.size()]);
		// Sorting the zero-padded keys gives chronological order.
		Arrays.sort(keyArray);
		
		// If the 1st stored period has only 0 or null counters, delete it.
		if (keyArray.length > 1) { // only if more than 1 stored period
			String key0 = keyArray[0];
			boolean allCountersAre0 = true;
			// Every network type is checked, not just the requested one. Any nonzero value,
			// including the -1 of an absent pair, keeps the period.
			for (NetworkType t : NetworkType.values()) {
				PeriodCounters counters = loadCounters(key0, t);
			    if (counters != null) {
				    if (counters.received != 0 || counters.transmitted != 0) {
				    	allCountersAre0 = false;
				    	break;
				    }
			    }
			}
			
			if (allCountersAre0) {
				deleteCounters(key0);
				if (Log.isLoggable(logTag, Log.WARN)) {
					Log.w(logTag, 
							String.format("Removed 1st stored period (%s), "
							  + "counters were 0 or null", key0));
				}			
				
				// drop 1st element from key list
				String[] keyArrayTmp = new String[keyArray.length - 1];
				System.arraycopy(keyArray, 1, keyArrayTmp, 0, keyArrayTmp.length);
				keyArray = keyArrayTmp;
			}
		}
		
		// For each period, get associated data counters, deleting
		// the null ones from storage.
		List<PeriodCounters> counterList = new ArrayList<PeriodCounters>();
		for (String key : keyArray) {
			PeriodCounters counters = loadCounters(key, type);
			// null here means the stored value was not a string. Such keys are deleted, so this
			// read also cleans storage.
			if (counters == null) {
				deleteCounters(key);
				if (Log.isLoggable(logTag, Log.WARN)) {
					Log.w(logTag, String.format(
							"Deleted invalid counters for period %s", key));
				}
			}
			else {
				counterList.add(counters);
			}
		}
		
	    return counterList;
	}	
	
    /**
     * Writes this period's counters for one network type to "<type>-<period>-<yyyy-MM-dd>.csv" in
     * the export dir, and returns a status or error message. A second export on the same day
     * overwrites the file.
     */
    public final String exportToCsv(NetworkType type) {
    	File file = null;
    	String errMsg = null;
		try {
			File dir = SdCardHelper.getExportDir(context);
			String networkTypeName;
			switch (type) {
			case LOCAL:
				networkTypeName = "mobile";
				break;
			case WIFI:
				networkTypeName = "wifi";
				break;
			case ROAMING:
				networkTypeName = "roaming";
				break;
			default:
				networkTypeName = "";
				break;
			}			
			// The name must keep matching the regex in importFromCsv, or exported files cannot be
			// re-imported.
			String filename = String.format("%s-%s-%s.csv", networkTypeName,
					periodName, formatDate(Calendar.getInstance()));
		    file = new File(dir, filename);
		    	
		    BufferedWriter writer = null;
		    try {
			    writer = new BufferedWriter(new FileWriter(file));
			    String headerLine = "Date,Received (bytes),Transmitted (bytes)\n";
			    writer.write(headerLine);
			    
			    // getAllCounters may delete entries from storage as a side effect.
			    List<PeriodCounters> allCounters = getAllCounters(type);
			    for (PeriodCounters counter : allCounters) {
			    	// Rows with -1 (no value stored for this type) are skipped.
			    	if (counter.received != -1) {
			    		String line = String.format("%s,%d,%d\n", counter.period,
			    				counter.received, counter.transmitted);
			    		writer.write(line);	    		
			    	}
			    }
			    writer.close();
		    }
		    catch (IOException e) {
		    	// Rethrown as a plain Exception so the outer catch turns it into the returned
		    	// message.
		    	throw new Exception(context.getString(
		    			R.string.cannotWriteToFile, filename, e));
		    }
		    finally {
		    	if (writer != null) {
		    		try { writer.close(); } catch (IOException e) { }
		    	}
		    }
		    errMsg = null;
		}
		catch (Exception e) {
			errMsg = e.getMessage();
			Log.e(logTag, "exportToCsv: " + errMsg);
		}
	    
	    // file is set before any write, so it is non-null whenever errMsg is null.
	    return errMsg == null ?
	    		context.getString(R.string.exportStatus, file.getPath()) : errMsg;
    }

    
    /** Import counters from selected network type based on last CSV export file
     * (if any) for period, and return a status string. */
    public final String importFromCsv(NetworkType type) {
    	// Kept in a field because the anonymous FileFilter below reads it.
    	currentType = type;
    	File file = null;
    	String errMsg = null;
    	long currentPeriodRx = -1;
    	long currentPeriodTx = -1;
    	
    	try {
			final File dir = SdCardHelper.getExportDir(context);
			if (!dir.exists()) {
				throw new Exception(
						context.getString(R.string.nothingToImportFromSdCard));
			}
			File[] files = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					String networkTypeName;
					switch (currentType) {
					case LOCAL:
						networkTypeName = "mobile";
						break;
					case WIFI:
						networkTypeName = "wifi";
						break;
					case ROAMING:
						networkTypeName = "roaming";
						break;
					default:
						networkTypeName = "";
						break;
					}
					String regex = 
						networkTypeName + "-" + periodName + "\\-\\d{4}\\-\\d{2}\\-\\d{2}\\.csv";
					return file.getName().matches(regex);
				}
			});
			if (files.length == 0) {
				// No compatible filename found => no file to import
				throw new Exception(
						context.getString(R.string.nothingToImportFromSdCard));
			}
			// Matching names differ only in their date part, so name order is date order and the
			// last file is the newest export.
			Arrays.sort(files, new Comparator() {
			    @Override
			    public int compare(Object o1, Object o2) {
			        String fn1 = ((File)o1).getName();
			        String fn2 = ((File)o2).getName(); 
			        return fn1.compareTo(fn2);
			    }
			});
			file = files[files.length - 1];
			
			List<PeriodCounters> allCounters = null;
		    BufferedReader reader = null;
		    try {
			    reader = new BufferedReader(new FileReader(file));
			    
			    // The first line is the header. An empty file yields no rows and imports nothing.
			    String line = reader.readLine();
			    if (line != null) {
			    	// skip header
			    	line = reader.readLine();
			    }
			    
			    allCounters = new ArrayList<PeriodCounters>();
			    while (line != null) {
			    	String[] tokens = line.split(",");
			    	// Each row must be date,rx,tx. Any other row aborts the whole import before
			    	// storage is touched.
			    	if (tokens.length != 3) {
			    		throw new Exception(
			    				context.getString(R.string.invalidFormatInImportedFile));
			    	}
			    	String dateStr = tokens[0];
			    	Calendar cal;
			    	long rx, tx;
			    	try {
			    		cal = parseDate(dateStr);
			    		rx = Long.parseLong(tokens[1]);
			    		tx = Long.parseLong(tokens[2]);
			    	}
			    	catch (Exception e) {
			    		throw new Exception(
			    				context.getString(R.string.invalidFormatInImportedFile));
			    	}

			    	if (isCurrentPeriod(cal)) {
			    		// save imported counters for later
			    		// (=> after file has been closed!)
			    		currentPeriodRx = rx;
			    		currentPeriodTx = tx;
			    	}
			    	allCounters.add(new PeriodCounters(dateStr, rx, tx));
			    	line = reader.readLine();
			    }
			    reader.close();
		    }
		    catch (IOException e) {
		    	throw new Exception(context.getString(
		    			R.string.cannotReadFromFile, file.getPath(), e));
		    }
		    finally {
		    	if (reader != null) {
		    		try { reader.close(); } catch (IOException e) { }
		    	}
		    }
			
		    // Storage is written only after the whole file has parsed, in one commit. Each row
		    // replaces only the requested type's pair and keeps the other types' fields.
		    Editor editor = prefs.edit();
		    Iterator<PeriodCounters> ctrIterator = allCounters.iterator();
		    while (ctrIterator.hasNext()) {
		    	PeriodCounters counters = ctrIterator.next();
		    	String serialized = prefs.getString(counters.period, null);
				// Parse serialized value to local/wifi/roaming rx/tx
		    	String[] tokens = (serialized == null) ? new String[0] : serialized.split(",");
		    	// A period not stored yet, or stored without this type's pair, gets -1 (no value)
		    	// in the pairs before and including this type's
		    	int stored = tokens.length;
		    	int needed = (type == NetworkType.LOCAL) ? 2 : (type == NetworkType.WIFI) ? 4 : 6;
		    	if (stored < needed) {
		    		tokens = Arrays.copyOf(tokens, needed);
		    		Arrays.fill(tokens, stored, needed, "-1");
		    	}
				switch (type) {
				case LOCAL:
					tokens[0] = String.valueOf(counters.received);
					tokens[1] = String.valueOf(counters.transmitted);
					break;
					
				case WIFI:
					tokens[2] = String.valueOf(counters.received);
					tokens[3] = String.valueOf(counters.transmitted);
					break;
					
				case ROAMING:
					tokens[4] = String.valueOf(counters.received);
					tokens[5] = String.valueOf(counters.transmitted);
					break;
				}
				StringBuilder sb = new StringBuilder();
				sb.append(tokens[0]).append(",").append(tokens[1]);
				// The rebuilt value keeps the field count of the stored (or padded) one: 2, 4 or 6.
				if (tokens.length == 4 || tokens.length == 6) {	
					sb.append(",").append(tokens[2]).append(",").append(tokens[3]); 
				}
				if (tokens.length == 6) {	
					sb.append(",").append(tokens[4]).append(",").append(tokens[5]); 
				}
		    	editor.putString(counters.period, sb.toString());
		    }
		    editor.commit();
		    
		    errMsg = null;
		}
		catch (Exception e) {
			errMsg = e.getMessage();
			Log.e(logTag, "importFromCsv: " + errMsg);
		}
    	
		// Broadcast imported current period counters
		if (errMsg == null && currentPeriodRx != -1) {
			broadcastCounters(type, currentPeriodRx, currentPeriodTx);
		}
		
	    return errMsg == null ? 
	    		context.getString(R.string.importStatus, file.getPath()) : errMsg;
    }	
    
    
   /** Return ISO date representation, eg "1979-10-30" */ 
	public static String formatDate(Calendar cal) {
		// The yyyy-MM-dd pattern is shared with storage keys, export filenames and parseDate. All
		// of them rely on it.
		return (String)DateFormat.format("yyyy-MM-dd", cal);
	}
	
   /** Return current day (today) date key */ 
	public static String todayKey() {
		return formatDate(Calendar.getInstance());
	}	

	/** Get the storage again, e.g. after its file was replaced by a restore. */
	public final void reload() {
		this.prefs = context.getSharedPreferences(prefsName, 
				Context.MODE_PRIVATE);
	}

	public final String getPeriodName() {
		return periodName;
	}
	
	
   /** Return calendar built based on ISO date representation, eg "1979-10-30",
    * or throws exception. SimpleDateFormat is used only as ThreadLocal.
    */ 
	public static Calendar parseDate(String dateStr) throws ParseException {
		// Per-thread instance, so concurrent callers never share parser state.
		SimpleDateFormat sdf = dateFormat.get();
		Date date = sdf.parse(dateStr);
		// The result is in the default time zone, with the time set to midnight of the parsed day.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}	
	

	/** True if calendar is for current period (ie counting the current days values). 
	 * To be overridden by subclass for period specifics. */
	abstract protected boolean isCurrentPeriod(Calendar cal);
	
	/** Need so send an Intent informing UI of updated current period counters
	 * subclass-specific */
	abstract protected void broadcastCounters(NetworkType type, long rxValue, long txValue);

	/** Subclass Calendar of the current period */
	abstract public Calendar currentPeriod();
	
}
