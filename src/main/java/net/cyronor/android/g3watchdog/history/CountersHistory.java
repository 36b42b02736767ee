package net.cyronor.android.g3watchdog.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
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
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.cyronor.android.g3watchdog.R;

/**
 * Per-period rx/tx counters in a private SharedPreferences store. Each key is a "yyyy-MM-dd"
 * period start date and each value is "rx,tx". Subclasses decide which period is current and how
 * live counters are updated.
 */
public abstract class CountersHistory
{
	public static final String EXPORT_DIR = "3gwatchdog";
	
	// "YYYY-MM-DD" date format, used internally as a memo key
	// And also to export rows in CSV format	
	public static final String DATE_FORMAT = "yyyy-MM-dd";

  /**
   * SimpleDateFormat is not thread-safe, so each thread gets its own instance. Locale.US keeps the
   * parsed digits independent of the device locale.
   */
  private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
    @Override protected SimpleDateFormat initialValue() {
      return new SimpleDateFormat(DATE_FORMAT, Locale.US);
    }
  };
  
	protected String
	  TAG,
	  storeId,
	  counterType;
	
	protected Context context;
	protected SharedPreferences storage;
	
  protected CountersHistory(Context context, String counterType, String storeId)
	{
    this.storage = null;
    this.context = context;
    this.counterType = counterType;
		// For example, counterType "day" gives the tag "3gdog.dayCtrHistory".
		TAG = String.format("3gdog.%sCtrHistory", counterType);
		this.storeId = storeId;
		
		storage = context.getSharedPreferences(
		  storeId,
		  Context.MODE_PRIVATE
		);
	}
	

  public void storeCounters(Calendar periodStartDate, long rx, long tx)
	{
		// Save counters in storage, deleting previous entry for same day if it exists (ie. overwrite).
		String formattedDate = getFormattedDate(periodStartDate);
		
		SharedPreferences.Editor editor = storage.edit();
		// Rx 1024 and tx 256 are stored as "1024,256". getCounters splits on that comma.
		editor.putString(formattedDate, String.format("%d,%d", rx, tx));
		// commit() writes synchronously, so the entry is persisted before this method returns.
		editor.commit();

		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, String.format("Save counters @%s to storage", formattedDate));
	}
	

	public void removeCounters(Calendar periodStartDate) {
	  removeCounters(getFormattedDate(periodStartDate));
	}

  public void removeCounters(String formattedDate)
	{
		SharedPreferences.Editor editor = storage.edit();
		editor.remove(formattedDate);
		editor.commit();

		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, String.format("Deleted counters @%s from storage", formattedDate));
	}
	

  public PeriodCounters getCounters(Calendar periodStartDate) {
    return getCounters(getFormattedDate(periodStartDate));
	}
	
  public PeriodCounters getCounters(String formattedDate)
	{
    PeriodCounters counters = null;
		
		// Returns null when no entry exists for that date.
		String value = storage.getString(formattedDate, null);
		if (value != null)
		{
			String[] parts = value.split(",");
      // A value without a comma or without numbers makes this throw instead of returning null.
      long rx = Long.valueOf(parts[0]);
			long tx = Long.valueOf(parts[1]);
			counters = new PeriodCounters(formattedDate, rx, tx);
		}
		return counters;
	}
	

  public List<PeriodCounters> getAllPeriodCounters()
	{
		Map<String, ?> periodMap = storage.getAll();		
		Set<String> periodSet = periodMap.keySet();
		String[] periodArray = periodSet.toArray(new String[periodSet.size()]);
		// Keys are fixed-width "yyyy-MM-dd" strings, so lexical order is chronological order.
		Arrays.sort(periodArray);


		// === HACK-1 ==========================================================================
		// Drop the oldest stored period if both its counters are 0
		int entryCnt = periodArray.length;
		// A single stored period is never dropped, even when both its counters are 0.
		if (entryCnt > 1)
		{
			String firstDate = periodArray[0]; // Sorted by date
			PeriodCounters pc = getCounters(firstDate);
			if ((pc.rx == 0) && (pc.tx == 0))
			{
				// This permanently deletes the entry from storage as a side effect of reading the
				// list.
				removeCounters(firstDate);
				if (Log.isLoggable(TAG, Log.INFO))
					Log.i(TAG, String.format("HACK! Removed 1st stored period (%s), counters were 0", firstDate));
				
				// Copy the remaining dates into a new array
				String[] periodArrayFixed = new String[entryCnt - 1];
				System.arraycopy(periodArray, 1, periodArrayFixed, 0, entryCnt - 1);
				periodArray = periodArrayFixed;
			}
		}	
		// === end HACK-1 =====================================================================
		
		
		List<PeriodCounters> periodCountersList = new ArrayList<PeriodCounters>();
		// The list comes back in ascending date order.
		for (String dateStr : periodArray) {
		  periodCountersList.add(getCounters(dateStr));
		}

		return periodCountersList;
	}
	

	/**
	 * Exports counters in csv format to file on sdcard, overwriting any previous file with same name
	 * ie. {counterType}-YYYY-MM-DD.csv where the date is the one of the export.
	 * Returns OK status or error message.
	 */
  public String exportToCsv() {
		String errMsg = null;
    File csvFile = null;
    try
		{
      File sdRoot = Environment.getExternalStorageDirectory(); 
      if (!sdRoot.canWrite()) {
	      throw new Exception(context.getString(R.string.cannotWriteToSdCard));
	    }
      
      File exportDir = new File(sdRoot, EXPORT_DIR);
      if (!exportDir.exists())
  	  {
      	if (!exportDir.mkdir()) {
          throw new Exception(context.getString(R.string.cannotCreateExportDir));
      	}
      }
      // The name uses today's date, e.g. "plan-YYYY-MM-DD.csv". Exporting twice on the same day
      // overwrites the file.
      String filename = String.format("%s-%s.csv", counterType, getFormattedDate());
      csvFile = new File(exportDir, filename);
      try
      {
        BufferedWriter out = new BufferedWriter(new FileWriter(csvFile));
        try {
        out.write("Date,Received (bytes),Transmitted (bytes)\n");
      
        for (PeriodCounters dc : getAllPeriodCounters()) {
          // Columns match the caption line: date, rx, tx. importFromCsv expects exactly these
          // three fields.
          out.write(String.format("%s,%d,%d\n", dc.date, dc.rx, dc.tx));
        }
        } finally {
          out.close();
        }
      }
      catch (IOException ex) {
        throw new Exception(context.getString(R.string.cannotWriteToFile, filename, ex));
      }
    }
    catch (Exception ex)
		{
    	// Every failure is returned as a message string rather than thrown to the caller.
    	errMsg = ex.getMessage();
    	Log.e(TAG, "exportToCsv: " + errMsg);
    }
    // csvFile is set here, because a null errMsg means the try block completed.
    if (errMsg == null) {
      // No error: return the OK status
    	errMsg = context.getString(R.string.exportStatus, csvFile.getPath());
    }
		return errMsg;
	}


  public String importFromCsv()
  {
    String errMsg = null;
    File fileToImport = null;
    
    // Counters of the current period, if found in the imported file; -1 if not
    long currentRx = -1;
    long currentTx = -1;
        
    try
    {
      File sdRoot = Environment.getExternalStorageDirectory();
      if (!sdRoot.canRead()) {
        throw new Exception(context.getString(R.string.cannotReadFromSdCard));
      }
      
      // If no EXPORT_DIR, nothing was exported, so nothing to import
      File exportDir = new File(sdRoot, EXPORT_DIR);
      if (!exportDir.exists()) {
        throw new Exception(context.getString(R.string.nothingToImportFromSdCard));
      }
        
      // Import file name contains date ie. counterType-YYYY-MM-DD.csv
      FileFilter csvfileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
          // Only names of the form counterType-YYYY-MM-DD.csv match, so exports of the other
          // counter type are ignored.
          return file.getName().matches(counterType + "\\-\\d{4}\\-\\d{2}\\-\\d{2}\\.csv");
        }
      };
      File[] files = exportDir.listFiles(csvfileFilter);
      
      // If no exported file, nothing to import
      if (files.length == 0) {
        throw new Exception(context.getString(R.string.nothingToImportFromSdCard));
      }
      
      // All names share the prefix and a fixed-width date, so name order is date order.
      Arrays.sort(files, new Comparator<File>() {
        public int compare(File o1, File o2) {
          return o1.getName().compareTo(o2.getName());
        }
      });
      
      // Select newer export file, ie. with newest date (last after sort)
      fileToImport = files[files.length - 1];

      // Read from file
      // If this fails for *any* reason:
      //  - keep current counters (there were not any import)
      //  - return error status to user for handling
      List<PeriodCounters> importList;
      
      try
      {
        BufferedReader in = new BufferedReader(new FileReader(fileToImport));
        try {
        
        // Skip caption line
        in.readLine();
        
        importList = new ArrayList<PeriodCounters>();
   
        String line;
        while ((line = in.readLine()) != null)
        {
          String[] sections = line.split(",");
          // One malformed line aborts the whole import before storage is touched.
          if (sections.length != 3) {
            throw new Exception(context.getString(R.string.invalidFormatInImportedFile));
          }
          
          // The key is stored exactly as written in the file, not re-formatted from the parsed
          // date.
          String dateAsStr = sections[0]; // Directly serves as memo key
         
          // Check date and counters format
          Calendar periodStartDate;
          long rx;
          long tx;
          try
          {
            periodStartDate = parseDate(dateAsStr);
            rx = Long.parseLong(sections[1]);
            tx = Long.parseLong(sections[2]);
          }
          catch(Exception ex) {
            throw new Exception(context.getString(R.string.invalidFormatInImportedFile));
          }
          
          // Keep counters, stored in storage once the whole file is read
          importList.add(new PeriodCounters(dateAsStr, rx, tx));
          
          // Remember the counters of the current period
          if (isCurrentPeriod(periodStartDate)) {
            currentRx = rx;
            currentTx = tx;
          }
        }        
          
        } finally {
          in.close();
        }
      }
      catch (IOException ex) {
        throw new Exception(context.getString(R.string.cannotReadFromFile, fileToImport.getPath(), ex));
      }
     
      // Update internal counters, overwritting previous ones
      SharedPreferences.Editor editor = storage.edit();
      // SharedPreferences applies clear() before the puts on commit. Storage therefore ends up
      // holding exactly the imported rows. Nothing earlier modifies storage, so a failed read
      // keeps the old counters.
      editor.clear();
     
      for (PeriodCounters entry : importList) {
        editor.putString(entry.date, String.format("%d,%d", entry.rx, entry.tx));
      }      

      editor.commit();
    }
    catch (Exception ex)
    {
      errMsg = ex.getMessage();
      Log.e(TAG, "importFromCsv: " + errMsg);
    }  
    
    // Update live counters
    if (errMsg == null && currentRx != -1) {
      setCurrentPeriodLiveCounters(currentRx, currentTx);
    }
    
    if (errMsg == null) {
      // No error: return the OK status
      errMsg = context.getString(R.string.importStatus, fileToImport.getPath());
    }
    
    return errMsg;
  }
  
  
  private String getFormattedDate(Calendar date) {
    // Produces the same "yyyy-MM-dd" form used for storage keys and export file names.
    return (String)DateFormat.format(DATE_FORMAT, date);
  }
  
  private String getFormattedDate() {
    return getFormattedDate(new GregorianCalendar());
  }
  
  /**
   * Tells whether a parsed row date is the start of the period currently being counted.
   */
  protected abstract boolean isCurrentPeriod(Calendar periodStartDate);
  
  /**
   * Pushes the imported counters of the current period to the live counters.
   */
  protected abstract void setCurrentPeriodLiveCounters(long rx, long tx);
  
  public String getCounterType() {
    return counterType;
  }


  public static Calendar parseDate(String dateAsStr) throws ParseException
  {
    // Throws ParseException when the text does not begin with a date. Text after the date is
    // ignored.
    Date date = dateFormat.get().parse(dateAsStr);
    // Uses the default time zone, the same one the formatter parses in.
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return cal;
  }

  
  /**
   * One stored row: the period start date key plus received and transmitted byte counts.
   */
  public static class PeriodCounters
	{
    String date;
    long rx;
    long tx;
 
    public PeriodCounters(String date, long rx, long tx) {
      this.date = date;
      this.rx = rx;
      this.tx = tx;
    }
	}
}
