package net.cyronor.android.g3watchdog.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.SdkFlags;
import net.cyronor.android.g3watchdog.counters.PeriodCounters;
import net.cyronor.android.g3watchdog.counters.UsageCounters2;
import net.cyronor.android.g3watchdog.appusage.AppUsage;
import net.cyronor.android.g3watchdog.appusage.StdAppUsageUpdater;
import net.cyronor.android.g3watchdog.report.AppUsageUpdater;
import net.cyronor.android.g3watchdog.appusage.AppXxLastNsDayMgr;
import net.cyronor.android.g3watchdog.data.AnalyticsCollector;
import net.cyronor.android.g3watchdog.data.AnalyticsManager;
import net.cyronor.android.g3watchdog.data.AnalyticsUtil;
import net.cyronor.android.g3watchdog.error.LoggedException;
import net.cyronor.android.g3watchdog.history.CounterHistory;
import net.cyronor.android.g3watchdog.net.NetworkMonitor;
import net.cyronor.android.g3watchdog.net.NetworkStatsAdapter;
import net.cyronor.android.g3watchdog.sdcard.SdCardHelper;
import net.cyronor.android.g3watchdog.service.NetMonitorService;
import net.cyronor.android.g3watchdog.settings.SettingsManager;
import net.cyronor.android.g3watchdog.util.Result;
import net.cyronor.android.g3watchdog.util.TechParams;
import net.cyronor.android.g3watchdog.util.Util;

import org.json.JSONObject;

/**
 * Backups/restores database files in JSON format, zipped.
 */
public class DbBackupManager {

	/**
	 * Per-thread format of the date part of backup file names.
	 */
	public static ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal() {

		@Override
		protected final Object initialValue() {
			// SimpleDateFormat is not thread safe, hence one per thread. Locale.US keeps ASCII
			// digits so BACKUP_NAME_PATTERN's \d matches.
			return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
		}
	};
	
	// Constants ==============================================================
	
	private static final String TAG = "3gwp.DbBackupManager";

	/** Part of backup file name that is generated automatically. */
	private static final String BACKUP_NAME_PART = "dbf-%s.bak";
	
	/** Use to extract date from a backup file name. */
	public final static Pattern BACKUP_NAME_PATTERN = Pattern.compile(
			"dbf-(\\d{4})(\\d{2})(\\d{2})-(\\d{2})(\\d{2})(\\d{2})\\.bak(\\.zip)?");

	/** String used to name zipped files. */
	private static final String ZIPPED_FILE_EXT = ".zip";
	
	/** To parse a setting name in a JSON object. */
	public static final Pattern SETTING_PATTERN = Pattern
			.compile("(.+?): *(.+)");

	/** Names of the backed up preference files. */
	private static final String MAIN_PREFS_NAME = "TRAFFIC_COUNTERS";
	/**
	 * For older backups, restore also accepts these names as top-level JSON keys for settings,
	 * current, day, plan and start/end sections. Week and month have no such fallback.
	 */
	private static final String DAY_PREFS_NAME = "DAY_COUNTERS";
	private static final String WEEK_PREFS_NAME = "WEEK_COUNTERS";
	private static final String MONTH_PREFS_NAME = "MONTH_COUNTERS";
	private static final String QUOTA_PREFS_NAME = "QUOTA_COUNTERS";
	private static final String SETTINGS_PREFS_NAME = "SETTINGS";
	private static final String ANCHOR_DATES_FILE = "START_END_DATES";
	
	// Variables ==============================================================
	
	private Context appContext;

	// Methods ================================================================
	
	public static synchronized DbBackupManager getInstance(Context ctx) {
		if (INSTANCE == null) {
			INSTANCE = new DbBackupManager(ctx);
		}
		return INSTANCE;
	}
	private static DbBackupManager INSTANCE = null;
	private DbBackupManager(Context appContext)
	{
		// The application context is kept so the singleton does not hold an activity.
		this.appContext = appContext.getApplicationContext();
	}

	/**
	 * Writes current counters, histories and settings as JSON into a zipped
	 * backup file.
	 * <p/>
	 * @param backupFile
	 *            File to write; ".zip" is appended to its path if missing.
	 * @return a non null Result object.
	 */
	public final synchronized Result writeBackup(File backupFile) 
	{
		boolean writeSucceeded = false;
		String statusMessage;
		// The monitor lock keeps counters still while they are read. The order is this object's
		// lock, then the monitor lock; the restore takes only the monitor lock.
		synchronized (NetMonitorService.getMonitorLock())
		{
			try
			{
				JSONObject jso = new JSONObject();

				{ // Write version of backup format.
					jso.put("backupFormatVersion", "1.0");
				}

				{ // Write backup creation date.
					Calendar backupDate = Calendar.getInstance(Util.UTC);
					jso.put("backupDate",
							Util.formatMediumDateLongTime(backupDate));
				}

				{ // Write 3GWP version.
					jso.put("3gwVersion", Util.getAppVersion());
				}

				{ // Write current counters.
					SharedPreferences countersPrefs = appContext
							.getSharedPreferences(MAIN_PREFS_NAME,
									Context.MODE_PRIVATE);
					JSONObject currentUsageJso = new JSONObject();
					// Values go in with their stored type. Restore reads every key here with
					// getLong, so only numeric values restore.
					for (Map.Entry<String, ?> entry : countersPrefs.getAll()
							.entrySet()) { // Counters are restored as longs,
											// so they are not typed.
						currentUsageJso.put(entry.getKey(), entry.getValue());
					}
					jso.put("currentUsage", currentUsageJso);
				}

				{ // Write day counters history.
					SharedPreferences dayCountersPrefs = appContext
							.getSharedPreferences(DAY_PREFS_NAME,
									Context.MODE_PRIVATE);
					JSONObject dayCountersJso = new JSONObject();
					for (Map.Entry<String, ?> entry : dayCountersPrefs.getAll()
							.entrySet()) {
						dayCountersJso.put(entry.getKey(), entry.getValue());
					}
					jso.put("dayCountersHistory", dayCountersJso);
				}

				{ // Write week counters history.
					SharedPreferences weekCountersPrefs = appContext
							.getSharedPreferences(WEEK_PREFS_NAME,
									Context.MODE_PRIVATE);
					JSONObject weekCountersJso = new JSONObject();
					for (Map.Entry<String, ?> entry : weekCountersPrefs.getAll()
							.entrySet()) {
						weekCountersJso.put(entry.getKey(), entry.getValue());
					}
					jso.put("weekCountersHistory", weekCountersJso);
				}

				{ // Write month counters history.
					SharedPreferences monthCountersPrefs = appContext
							.getSharedPreferences(MONTH_PREFS_NAME,
									Context.MODE_PRIVATE);
					JSONObject monthCountersJso = new JSONObject();
					for (Map.Entry<String, ?> entry : monthCountersPrefs.getAll()
							.entrySet()) {
						monthCountersJso.put(entry.getKey(), entry.getValue());
					}
					jso.put("monthCountersHistory", monthCountersJso);
				}

				{ // Write plan counters history.
					SharedPreferences quotaCountersPrefs = appContext
							.getSharedPreferences(QUOTA_PREFS_NAME,
									Context.MODE_PRIVATE);
					JSONObject quotaCountersJso = new JSONObject();
					for (Map.Entry<String, ?> entry : quotaCountersPrefs.getAll()
							.entrySet()) {
						quotaCountersJso.put(entry.getKey(), entry.getValue());
					}
					jso.put("planCountersHistory", quotaCountersJso);
				}

				{ // Write settings.
					SharedPreferences settingsPrefs = appContext
							.getSharedPreferences(SETTINGS_PREFS_NAME,
									Context.MODE_PRIVATE);
					JSONObject settingsJso = new JSONObject();
					for (Map.Entry<String, ?> entry : settingsPrefs.getAll()
							.entrySet()) {
						/* Must store setting type so that the setting can be
						 * restored with the correct type. */
						Object v = entry.getValue();
						// Key becomes "name: Type", for example "x: Integer". Restore accepts only
						// Integer, Long, Float, Double, Boolean and String, so any other value
						// type stored here makes the whole restore fail.
						settingsJso.put(String.format("%s: %s", entry.getKey(),
								v.getClass().getSimpleName()), v);
					}
					jso.put("settings", settingsJso);
				}

				{ // Write period start/end date.
					SharedPreferences startEndDatesPrefs = appContext
							.getSharedPreferences(ANCHOR_DATES_FILE,
									Context.MODE_PRIVATE);
					JSONObject startEndDatesJso = new JSONObject();
					for (Map.Entry<String, ?> entry : startEndDatesPrefs.getAll()
							.entrySet()) {
						/* Dates are restored as longs, no need to
						 * duplicate type in entry key. */
						startEndDatesJso.put(entry.getKey(), entry.getValue());
					}
					jso.put("startEndDates", startEndDatesJso);
				}

				{ // Write app usages, if supported.
					if (AppUsageUpdater.isAvailable(appContext))
					{ // Yes, store app usage records keyed by their first field.
						final JSONObject usagesJso = new JSONObject();
						final StdAppUsageUpdater appUpdater = StdAppUsageUpdater
								.getOrCreate(appContext);
						for (String s : appUpdater.serializeApps())
						{
							// The key is the text before the first comma of each record. A record
							// without a comma makes substring(0, -1) throw, and the whole backup
							// is reported as failed. Records sharing a prefix keep only the last
							// one written.
							usagesJso.put(
									s.substring(0, s.indexOf(',')),
									s);
						}
						jso.put("usageByApp", usagesJso);
					}
				}
				
				// Pretty printed JSON.
				String json = jso.toString(2);

				// Write JSON as the single entry of a zip file, named after the
				// file without its zip extension.
				String backupFilePath = backupFile.getPath();
				String backupFileName = backupFile.getName();
				// Entry name is the file name without ".zip", which restoreBackup looks up.
				// "dbf-X.bak.zip" is written with entry "dbf-X.bak". A path "/d/b" is written to
				// "/d/b.zip" with entry "b".
				boolean isZipped = backupFilePath.endsWith(ZIPPED_FILE_EXT);
				if (isZipped)
				{
					backupFileName = backupFileName.substring(0,
									backupFileName.length() - ZIPPED_FILE_EXT.length());
				}
				else
				{
					backupFilePath += ZIPPED_FILE_EXT;
				}
				FileOutputStream fOut = new FileOutputStream(backupFilePath);
				ZipOutputStream zOut = new ZipOutputStream(
						fOut);
				try
				{
					ZipEntry entry = new ZipEntry(backupFileName);
					zOut.putNextEntry(entry);

					// Encoded with the platform default charset, which the restore's InputStreamReader
					// also uses.
					byte[] content = json.getBytes();
					zOut.write(content, 0, content.length);

					zOut.closeEntry();
					zOut.close();
				}
				finally
				{
					fOut.close();
				}

				statusMessage = appContext.getString(R.string.backupStatus,
						backupFile.getPath());
				if (Log.isLoggable(TAG, Log.INFO)) {
					Log.i(TAG, statusMessage);
				}
				writeSucceeded = true;
			}
			catch (Exception e) {
				statusMessage = appContext.getString(R.string.dbCantBackup,
						e.getMessage());
				Log.e(TAG, statusMessage);
			}
		}
		return new Result(writeSucceeded, statusMessage);
	}

	/**
	 * Creates a new backup file object in the backup folder, named after the
	 * current UTC date.
	 * <p/>
	 * @return the new backup File object.
	 */
	public final File createBackupFile()
	{
		SimpleDateFormat dateFormat = DATE_FORMAT.get();
		// The per-thread instance is public and mutable, so the zone is set on every call rather
		// than assumed.
		dateFormat.setTimeZone(Util.UTC);
		String backupFileName = String.format(BACKUP_NAME_PART,
				dateFormat.format(System.currentTimeMillis()))
				+ ZIPPED_FILE_EXT;
		// getBackupDir may throw. It is not caught here; performAutoBackup catches it.
		return new File(SdCardHelper.getBackupDir(appContext), backupFileName);
	}

	/** @return backup files sorted by decreasing name, or null if none. */
	public final File[] listBackupFiles()
	{
		File dir;
		try
		{
			dir = SdCardHelper.getBackupDir(appContext);
		}
		catch (Exception e)
		{
			return null; // Cannot access sd card backup folder.
		}
		
		File[] backupFiles = dir.listFiles(new FileFilter() {

			@Override
			public final boolean accept(File f) {
				return BACKUP_NAME_PATTERN.matcher(f.getName()).matches();
			}
		});
		if (backupFiles.length != 0) {
			// Names hold a fixed-width, zero-padded date, so decreasing name order is newest
			// first. A ".bak.zip" sorts before the ".bak" with the same stamp.
			Arrays.sort(backupFiles, new Comparator() { // Sort by decreasing
														// name.

				@Override
				public final int compare(Object lhs, Object rhs) {
					return ((File) rhs).getName().compareTo(
							((File) lhs).getName());
				}
			});
			return backupFiles;
		}
		// Callers get null, not an empty array, when nothing matches or the folder is unreachable.
		return null;
	}

	/**
	 * @param backupFile
	 *            a non null File object.
	 * @param backupDate
	 *            date of the backup, compared with the current date to choose which
	 *            period usages are restored.
	 * @return a non null Result object.
	 */
	public final Result restoreBackup(File backupFile, Calendar backupDate)
	{
		Result result;
		
		try
		{
			ZipFile zFile = null;
			InputStreamReader reader;
			
			String backupFileName = backupFile.getPath();
			if (backupFileName.endsWith(ZIPPED_FILE_EXT))
			{
				zFile = new ZipFile(backupFileName);
				String s = backupFile.getName();
				// There is only one entry, matching the zip filename, without the extension.
				s = s.substring(0, s.length() - ZIPPED_FILE_EXT.length());
				// The entry must be named after the zip file minus ".zip", so a renamed zip fails
				// with "Invalid zipped backup file".
				ZipEntry ze = zFile.getEntry(s);
				if (ze == null)
				{
					zFile.close();
					String errorMessage = appContext.getString(R.string.dbCantRestore,
							"Invalid zipped backup file");
					Log.e(TAG, errorMessage);
					return new Result(false, errorMessage);
				}
				reader = new InputStreamReader(zFile.getInputStream(ze));
			}
			else
			{
				//noinspection IOResourceOpenedButNotSafelyClosed
				reader = new FileReader(backupFile);
			}
			result = restoreFromReader(backupFile.getPath(),
										new BufferedReader(reader),
										backupDate);
			// Closed only after restoreFromReader has read everything from the entry stream.
			if (zFile != null)
			{
				zFile.close();
			}
		}
		catch (IOException e)
		{
			String errorMessage = appContext.getString(R.string.dbCantRestore,
					e.getMessage());
			Log.e(TAG, errorMessage);
			result = new Result(false, errorMessage);
		}
		return result;
	}
	
	/** @return a non null Result object. */
	private Result restoreFromReader(String backupFilePath, BufferedReader reader,
										Calendar backupDate)
	{
		Result result = null;
		
		String statusMessage;
		
		SharedPreferences.Editor editor;
		SharedPreferences prefs;
		
		Calendar now = Calendar.getInstance();
		long nowInMs = now.getTimeInMillis();
		boolean backupIsFromToday = Util.isSameDay(backupDate, now);
		
		// Remember the current install id: restoring settings may change it.
		Context appContext = this.appContext; // Shortcut.
		AnalyticsUtil.getInstance(appContext);
		// Read before settings are overwritten, then compared with the value read after the
		// restore.
		String oldInstallId = AnalyticsUtil.getOrCreateInstallId(false);
		
		// Get current counter values, we will probably have to replace some of them.
		NetworkMonitor monitor = NetworkMonitor.getInstance();

		// Taken before any preference file is replaced. Used below to put current period counts
		// back when the restored history ends before the current period.
		UsageCounters2 currentMobileTrafficCounters = monitor.mobileCounters;
		PeriodCounters currentRoamingTrafficCounters = monitor.roamingCounters;
		PeriodCounters currentWifiTrafficCounters = monitor.wifiCounters;
		Calendar currentPlanPeriodStart = monitor.planHistory.currentPeriod(); // Current plan period start.

		
		// Same lock as writeBackup, so counters do not change while preference files are being
		// replaced.
		synchronized (NetMonitorService.getMonitorLock())
		{
			try
			{
				// Read JSON into a big String.
				StringBuilder jsonFileBuilder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null)
				{
					jsonFileBuilder.append(line);
					jsonFileBuilder.append('\n');
				}
				reader.close();
				String json = jsonFileBuilder.toString();

				final JSONObject jso = new JSONObject(json);
				
				// First of all, check backup version.
				String backupFormatVersionStr = jso.optString("backupFormatVersion", "");
				int backupFormatVersion = -1;
				if (backupFormatVersionStr.length() > 0)
				{ // Just care about major version.
					// Only the text before the first '.' or ',' counts: "1.0" gives 1. A
					// non-numeric major makes Integer.valueOf throw, which the catch below turns
					// into a failed restore. Zero or negative is rejected, and there is no upper
					// bound.
					String v = backupFormatVersionStr.split("[.,]", 2)[0];
					backupFormatVersion = Integer.valueOf(v);
					if (backupFormatVersion <= 0)
					{ // Incompatible backup.
						throw new LoggedException(TAG, appContext.getString(
								R.string.restoreBadBackupVersion,
								backupFormatVersion));
					}
				}
				// A missing or empty version string leaves -1 and aborts the restore.
				if (backupFormatVersion != -1)
					;
				else
				{
					throw new LoggedException(TAG, "Backup file version # not found");
				}

				// Restore settings.
				JSONObject settingsJso = (JSONObject) jso.opt("settings");
				if (settingsJso == null)
				{ // Try in older format.
					settingsJso = (JSONObject) jso.opt("SETTINGS");
					if (settingsJso == null)
					{
						throw new LoggedException(TAG,
								"Invalid backup file format: can't find valid settings");
					}
				}
				prefs = appContext.getSharedPreferences(SETTINGS_PREFS_NAME,
						Context.MODE_PRIVATE);
				editor = prefs.edit();
				// Settings are replaced as a whole: keys missing from the backup are removed. Each
				// section commits on its own, so a failure in a later section leaves the earlier
				// sections restored.
				editor.clear();
				for (Iterator<String> iter = settingsJso.keys(); iter.hasNext();)
				{
					String typedName = iter.next();
					Matcher matcher = SETTING_PATTERN.matcher(typedName);
					if (!matcher.matches())
					{
						throw new LoggedException(TAG,
								"Invalid backup file format: setting typed name ('%s') has an invalid format",
								typedName);
					}
					String name = matcher.group(1);
					String type = matcher.group(2);
					if (type.equals("Integer"))
					{
						editor.putInt(name, settingsJso.getInt(typedName));
						continue;
					}
					else if (type.equals("Long"))
					{
						editor.putLong(name, settingsJso.getLong(typedName));
						continue;
					}
					else if (type.equals("Float") || type.equals("Double"))
					{
						// SharedPreferences has no double type, so Double settings are narrowed to
						// float.
						editor.putFloat(name, (float) settingsJso.getDouble(typedName));
						continue;
					}
					else if (type.equals("Boolean"))
					{
						// From API 21, the old counting interface setting is not
						// taken from the backup.
						boolean booleanValue = settingsJso.getBoolean(typedName);
						// From API 21 this flag is taken from
						// SettingsManager.getDefaultUseOldMobileCountingInterface() rather than the
						// backup. startsWith also covers names with a suffix.
						if (name.startsWith("useOldCountingInterface") && SdkFlags.sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
							booleanValue = SettingsManager.getDefaultUseOldMobileCountingInterface();
						}
						
						editor.putBoolean(name, booleanValue);
						continue;
					}
					else if (type.equals("String"))
					{
						editor.putString(name, settingsJso.getString(typedName));
						continue;
					}
					// Throwing here skips editor.commit(), so the cleared editor is dropped and
					// the settings file keeps its previous content.
					throw new LoggedException(TAG,
							"Invalid backup file format: unsupported type '%s' for setting '%s'",
							type, name);
				}
				editor.commit();
				
				// Restore counters.
				JSONObject countersJso = (JSONObject) jso.opt("currentUsage");
				if (countersJso == null)
				{
					countersJso = (JSONObject) jso.opt("TRAFFIC_COUNTERS");
					if (countersJso == null)
					{
						throw new LoggedException(TAG,
								"Invalid backup file format: can't find valid current usage.");
					}
				}

				boolean useNetworkStats = NetworkStatsAdapter.isSupported();

				prefs = appContext.getSharedPreferences(MAIN_PREFS_NAME,
						Context.MODE_PRIVATE);
				editor = prefs.edit();
				editor.clear();
				for (Iterator<String> iter = countersJso.keys(); iter.hasNext();)
				{
					String name = iter.next();
					editor.putLong(name, countersJso.getLong(name));
				}
				editor.commit();
				
				
				// Restore per-app usages, if supported.
				StdAppUsageUpdater appUpdater;
				JSONObject appUsagesJso = jso.optJSONObject("usageByApp");
				if (appUsagesJso != null && AppUsageUpdater.isAvailable(appContext))
				{ // Yes, perform restore.
					final long backupDateMs = backupDate.getTimeInMillis();
					
					// Each flag is true when the backup date falls in the same window as now. For
					// those periods the backup's app values stand; for the others copyPeriodTo is
					// applied from the existing record.
					final boolean backupIsFromThisWeek = Util.isSameWeek(backupDate, now);
					final boolean backupIsFromThisMonth = Util.isSameMonth(backupDate, now);
					final boolean backupIsInCurrentPlan =
						(backupDateMs >= currentPlanPeriodStart.getTimeInMillis()
							&& backupDateMs <= nowInMs);
					appUpdater = StdAppUsageUpdater.getOrCreate(appContext);
					
					List<String> apiRecords = new ArrayList<String>();
					for (Iterator<String> iter = appUsagesJso.keys(); iter.hasNext();)
					{
						String appPackageName = iter.next();
						// Values must be strings, or the cast throws. The stored key is not used;
						// the package name comes from the parsed record.
						AppUsage appUsage = AppUsage.parse((String) appUsagesJso.get(appPackageName));

						AppUsage existingAppUsage = appUpdater.getAppByPackage(appUsage.packageName);
						if (existingAppUsage != null)
						{
							if (!backupIsFromToday)
							{ // Restore day usage.
								existingAppUsage.copyPeriodTo(PeriodCounters.Period.DAY, appUsage);
							}

							if (!backupIsFromThisWeek)
							{ // Restore week usage.
								existingAppUsage.copyPeriodTo(PeriodCounters.Period.WEEK, appUsage);
							}

							if (!backupIsFromThisMonth)
							{ // Restore month usage.
								existingAppUsage.copyPeriodTo(PeriodCounters.Period.MONTH, appUsage);
							}

							if (!backupIsInCurrentPlan)
							{ // Restore plan usage.
								existingAppUsage.copyPeriodTo(PeriodCounters.Period.PLAN, appUsage);
							}
						}

						apiRecords.add(appUsage.serialize());
					}
					appUpdater.restoreApps(apiRecords);
				}

				// Week counters      - - - - - - - - - - - - - - - - - - - - - - -
				editor = appContext.getSharedPreferences(WEEK_PREFS_NAME,
						Context.MODE_PRIVATE).edit();
				editor.clear();
				// Week and month sections are optional. When absent, their history is left empty.
				JSONObject weekCountersJso = (JSONObject) jso.opt("weekCountersHistory");
				if (weekCountersJso != null)
				{
					for (Iterator<String> iter = weekCountersJso.keys(); iter.hasNext();)
					{
						String key = iter.next();
						editor.putString(key, weekCountersJso.getString(key));
					}
				}
				editor.commit();

				// Month counters      - - - - - - - - - - - - - - - - - - - - - - - - - -
				editor = appContext.getSharedPreferences(MONTH_PREFS_NAME,
						Context.MODE_PRIVATE).edit();
				editor.clear();
				JSONObject monthCountersJso = (JSONObject) jso.opt("monthCountersHistory");
				if (monthCountersJso != null)
				{
					for (Iterator<String> iter = monthCountersJso.keys(); iter.hasNext();)
					{
						String key = iter.next();
						editor.putString(key, monthCountersJso.getString(key));
					}
				}
				editor.commit();

				// Day counters, find last day (most recent) --------------------
				JSONObject dayCountersJso = (JSONObject) jso.opt("dayCountersHistory");
				if (dayCountersJso == null)
				{
					dayCountersJso = (JSONObject) jso.opt("DAY_COUNTERS");
					if (dayCountersJso == null)
					{
						throw new LoggedException(TAG,
								"Invalid backup file format: can't find valid mobile day usage history");
					}
				}
				editor = appContext.getSharedPreferences(DAY_PREFS_NAME, Context.MODE_PRIVATE).edit();
				editor.clear();
				// Keys are compared as strings, so the lexical maximum is the latest day only if
				// keys are fixed width with the most significant field first.
				String lastDayDate = ""; // Empty String is less than any date, it's ok if there is no date to read.
				for (Iterator<String> iter = dayCountersJso.keys(); iter.hasNext();)
				{
					String date = iter.next();
					lastDayDate = date.compareTo(lastDayDate) > 0 ? date : lastDayDate;
					editor.putString(date, dayCountersJso.getString(date));
				}
				editor.commit();
				// An empty day history skips the put-back of current day, week and month counters.
				if (lastDayDate.length() > 0)
				{ // For each current day/week/month missing from the restored
					// history, put back the current counters and save them.
					if (lastDayDate.compareTo(CounterHistory.todayKey()) < 0)
					{
						monitor.setMobileDayCounters(currentMobileTrafficCounters.dayRx,
								currentMobileTrafficCounters.dayTx);
						monitor.setWifiDayCounters(currentWifiTrafficCounters.dayRx,
								currentWifiTrafficCounters.dayTx);
						monitor.setRoamingDayCounters(currentRoamingTrafficCounters.dayRx,
								currentRoamingTrafficCounters.dayTx);
						monitor.saveDayHistory(
								currentMobileTrafficCounters.dayRx,
								currentMobileTrafficCounters.dayTx,
								currentWifiTrafficCounters.dayRx,
								currentWifiTrafficCounters.dayTx,
								currentRoamingTrafficCounters.dayRx,
								currentRoamingTrafficCounters.dayTx);
					}
					// Same rule at week granularity: the last saved day is compared with the start
					// of the current week.
					if (lastDayDate.compareTo(CounterHistory.formatDate(
																Util.currentWeekStart())) < 0)
					{
						monitor.setMobileWeekCounters(
								currentMobileTrafficCounters.weekRx,
								currentMobileTrafficCounters.weekTx);
						monitor.setWifiWeekCounters(currentWifiTrafficCounters.weekRx,
								currentWifiTrafficCounters.weekTx);
						monitor.setRoamingWeekCounters(
								currentRoamingTrafficCounters.weekRx,
								currentRoamingTrafficCounters.weekTx);
						monitor.saveWeekHistory(
								currentMobileTrafficCounters.weekRx,
								currentMobileTrafficCounters.weekTx,
								currentWifiTrafficCounters.weekRx,
								currentWifiTrafficCounters.weekTx,
								currentRoamingTrafficCounters.weekRx,
								currentRoamingTrafficCounters.weekTx);
					}
					// Same rule at month granularity.
					if (lastDayDate.compareTo(CounterHistory.formatDate(
																Util.currentMonthStart())) < 0)
					{
						monitor.setMobileMonthCounters(
								currentMobileTrafficCounters.monthRx,
								currentMobileTrafficCounters.monthTx);
						monitor.setWifiMonthCounters(currentWifiTrafficCounters.monthRx,
								currentWifiTrafficCounters.monthTx);
						monitor.setRoamingMonthCounters(
								currentRoamingTrafficCounters.monthRx,
								currentRoamingTrafficCounters.monthTx);
						monitor.saveMonthHistory(
								currentMobileTrafficCounters.monthRx,
								currentMobileTrafficCounters.monthTx,
								currentWifiTrafficCounters.monthRx,
								currentWifiTrafficCounters.monthTx,
								currentRoamingTrafficCounters.monthRx,
								currentRoamingTrafficCounters.monthTx);
					}
				}

				// Plan counters, find last period (most recent).
				JSONObject quotaCountersJso = (JSONObject) jso.opt("planCountersHistory");
				if (quotaCountersJso == null)
				{
					quotaCountersJso = (JSONObject) jso.opt("QUOTA_COUNTERS");
					if (quotaCountersJso == null)
					{
						throw new LoggedException(TAG,
								"Invalid backup file format: can't find valid mobile plan usage history");
					}
				}
				prefs = appContext.getSharedPreferences(QUOTA_PREFS_NAME, Context.MODE_PRIVATE);
				editor = prefs.edit();
				editor.clear();
				String lastPeriodDate = "";
				for (Iterator<String> iter = quotaCountersJso.keys(); iter.hasNext();)
				{
					String date = iter.next();
					if (date.compareTo(lastPeriodDate) > 0)
					{
						lastPeriodDate = date;
					}
					editor.putString(date, quotaCountersJso.getString(date));
				}
				editor.commit();
				if (lastPeriodDate.length() > 0)
				{ // If the last saved period ends before the current period
					// start, put back the current plan counters and save them.
					SettingsManager settings = SettingsManager.requireInstance();
					// End of the most recent saved plan period, from the quota period type and
					// value. It is compared with the current plan start as formatted day strings.
					Calendar lastPeriodEnd = CounterHistory.parseDate(lastPeriodDate);
					lastPeriodEnd = NetMonitorService.computePeriodEnd(lastPeriodEnd,
																		SettingsManager.getQuotaPeriodType(),
																		SettingsManager.getQuotaPeriodValue(),
																		settings.getQuotaPeriodMonthStartDay());
					boolean lastSavedPeriodIsOlder = CounterHistory.formatDate(lastPeriodEnd).compareTo(
							CounterHistory.formatDate(currentPlanPeriodStart)) < 0;

					if (lastSavedPeriodIsOlder)
					{
						monitor.setMobilePlanCounters(currentMobileTrafficCounters.planRx,
								currentMobileTrafficCounters.planTx, monitor.startCountingDateMs);
						monitor.setWifiPlanCounters(currentWifiTrafficCounters.planRx,
								currentWifiTrafficCounters.planTx);
						monitor.setRoamingPlanCounters(currentRoamingTrafficCounters.planRx,
								currentRoamingTrafficCounters.planTx);
						monitor.savePlanHistory(
								currentMobileTrafficCounters.planRx,
								currentMobileTrafficCounters.planTx,
								currentWifiTrafficCounters.planRx,
								currentWifiTrafficCounters.planTx,
								currentRoamingTrafficCounters.planRx,
								currentRoamingTrafficCounters.planTx);
						// The quota start goes back to the plan period that was current before the
						// restore.
						SettingsManager.setQuotaCurrentStart(currentPlanPeriodStart);
					}
				}

				// Update last counters objects in NetMonitor.
				monitor.reloadMobileLastCounters();
				monitor.reloadWifiLastCounters();
				monitor.reloadWimaxLastCounters();

				if (useNetworkStats)
				{
					monitor.updateNetworkStatsDay(true);

					// Update per-application counters.
					AppXxLastNsDayMgr.getInstance().refresh();
				}

				// Restored last; a missing section aborts after all earlier sections are
				// committed.
				JSONObject startEndDatesJso = (JSONObject) jso.opt("startEndDates");
				if (startEndDatesJso == null)
				{
					startEndDatesJso = (JSONObject) jso.opt("START_END_DATES");
					if (startEndDatesJso == null)
					{
						throw new LoggedException(TAG,
								"Invalid backup file format: can't find valid period start/end dates");
					}
				}
				prefs = appContext.getSharedPreferences(ANCHOR_DATES_FILE, Context.MODE_PRIVATE);
				editor = prefs.edit();
				editor.clear();
				for (Iterator<String> iter = startEndDatesJso.keys(); iter.hasNext();)
				{
					String name = iter.next();
					editor.putLong(name, startEndDatesJso.getLong(name));
				}
				editor.commit();

				statusMessage = appContext.getString(R.string.restoreStatus, backupFilePath);
				if (Log.isLoggable(TAG, Log.INFO))
				{
					Log.i(TAG, statusMessage);
				}
				result = new Result(true, statusMessage);
			}
			catch (Exception e)
			{
				statusMessage = appContext.getString(R.string.dbCantRestore, e.getMessage());
				Log.e(TAG, statusMessage);
				// Returning here skips the install id update below.
				return new Result(false, statusMessage);
			}
		}
		
		// If the install id has changed, update the analytics collector which
		// caches it.
		String newInstallId = AnalyticsUtil.getOrCreateInstallId(false);
		if (newInstallId == null ? oldInstallId != null : !newInstallId.equals(oldInstallId))
		{
			AnalyticsManager analMgr = AnalyticsManager.peekInstance();
			if ((analMgr != null) && (analMgr.collector != null))
			{
				AnalyticsCollector collector = analMgr.collector;
				if (newInstallId != null)
				{
					// The collector caches the install id, so it is updated and saved under its
					// lock.
					synchronized (AnalyticsCollector.LOCK)
					{
						collector.config.installId = newInstallId;
						collector.saveConfig();
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Get backup file calendar value, assuming it has been created by
	 * createBackupFile() method.
	 * <p/>
	 * @param f
	 *            File backup file.
	 * @return a new Calendar instance.
	 */
	public static Calendar parseBackupDate(File f)
	{
		TimeZone tz = TimeZone.getDefault();
		final String fileName = f.getName();
		Matcher matcher = BACKUP_NAME_PATTERN.matcher(fileName);
		// Assertions are normally not evaluated at run time, so the next call does the actual
		// matching. A name that does not match makes group() throw IllegalStateException.
		assert matcher.matches();
		matcher.matches(); // Must be called before reading groups.
		int year = Integer.valueOf(matcher.group(1));
		// Calendar months are 0-based: group "03" gives 2.
		int month = Integer.valueOf(matcher.group(2)) - 1;
		int day = Integer.valueOf(matcher.group(3));
		int hour = Integer.valueOf(matcher.group(4));
		int minute = Integer.valueOf(matcher.group(5));
		int second = Integer.valueOf(matcher.group(6));
		// Backup file names hold UTC dates; result is converted to the
		// default time zone if it differs.
		Calendar result = Calendar.getInstance(Util.UTC);
		result.set(year, month, day, hour, minute, second);
		// Same instant, re-expressed in the default zone.
		if (!tz.equals(Util.UTC))
		{
			Calendar resultDef = Calendar.getInstance(tz);
			resultDef.setTimeInMillis(result.getTimeInMillis());
			result = resultDef;
		}
		return result;
	}

	/** @return a no-null result object */
	private synchronized Result performAutoBackup()
	{
		File backupFile = null;
		String errorMessage = null;
		try
		{
			backupFile = createBackupFile();
			Result result = writeBackup(backupFile);
			// On failure no path is shifted, and older auto backups stay.
			if (!result.success)
			{
				errorMessage = result.message;
			}
		}
		catch (Exception e)
		{
			errorMessage = e.getMessage();
		}

		Result result;
		if (errorMessage != null)
		{
			Log.e(TAG, "Auto backup failed: " + errorMessage);
			result = new Result(false, errorMessage);
		}
		else
		{
			// Now remove previous backup file and record new one.
			String twoStepsAgoAutoBackup = TechParams.getStringValue(appContext,
					"nextToLastAutoBackupPath");
			// At most two auto backups are kept. The one two steps back is deleted before the
			// paths shift. Manual backups are never recorded here, so they are never deleted.
			if (twoStepsAgoAutoBackup != null)
			{ // Remove previous auto backup file.
				new File(twoStepsAgoAutoBackup).delete();
			}
			String lastAutoBackup = TechParams.getStringValue(appContext,
					"lastAutoBackupPath");
			if (lastAutoBackup != null)
			{ // Store current last backup as next to last.
				TechParams.putString(appContext,
						"nextToLastAutoBackupPath",
						lastAutoBackup);
			}
			// Save new backup file path.
			TechParams.putString(appContext,
					"lastAutoBackupPath",
					backupFile.getPath());

			String statusMessage = appContext.getString(R.string.autoBackupStatus,
					backupFile.getName());
			if (Log.isLoggable(TAG, Log.INFO))
			{
				Log.i(TAG, statusMessage);
			}
			result = new Result(true, statusMessage);
		}
		return result;
	}

	/** Backups current db in a new backup file. */
	public final synchronized Result autoBackup() {
		// Reentrant lock on this object, shared with performAutoBackup and writeBackup.
		return performAutoBackup();
	}
}
