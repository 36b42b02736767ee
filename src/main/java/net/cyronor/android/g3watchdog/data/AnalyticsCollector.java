package net.cyronor.android.g3watchdog.data;

import android.content.Context;
import android.util.Log;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.cyronor.android.g3watchdog.ParamsManager;
import net.cyronor.android.g3watchdog.appusage.AppUsageManager;
import net.cyronor.android.g3watchdog.service.StartEndDateStore;
import net.cyronor.android.g3watchdog.util.Util;

/**
 * Collects the time each app spends in the foreground, per day, from the {@link AppWatcher}, and
 * gives each {@link SessionListener} the app's day totals. Today's data is kept in a private file;
 * each finished day waits there for the {@link AnalyticsManager}'s upload.
 * <p>
 * A new day starts once the service has started its own counting day, so the day totals that the
 * listeners get always belong to the service's day.
 */
public final class AnalyticsCollector implements AppStateListener, DayDataSource {
	// static
	private static final String TAG = "3gw.AnalyticsCollector";
	private static final String TODAY_FILE = "alix-today.csv";
	private static final String PENDING_FILE = "alix-pending.csv";
	private static final String CONFIG_FILE = "alix-config.txt";

	/** Guards the collector's data and configuration. */
	public static final Object LOCK = new Object();

	private static AnalyticsCollector instance = null;

	/** Collector configuration. */
	public static final class Config {
		public String installId;
	}

	/** How the app sessions of the day are found. */
	public static final class AsicInfo {
		/** One of the {@link DayData.AppSessionInfoMethod} values, 0 while not known. */
		public int asicMethod;
	}

	/** Data of one day, with each app's {@link AppDayData} in uid order. */
	public final class DayStats extends DayData {
		final Map<Integer, AppDayData> apps = new TreeMap<Integer, AppDayData>();

		DayStats(Calendar date) {
			this.date = date;
		}

		public AsicInfo getAsicInfo() {
			AsicInfo info = new AsicInfo();
			info.asicMethod = appSessionInfoMethod;
			return info;
		}

		/**
		 * One AppDayData.toCsv(false) line per app; complete puts the day's line first:
		 * install id, ISO date, day start ms, session info method, last processed event ms.
		 */
		public String serialize(boolean complete) {
			StringBuilder csv = new StringBuilder();
			synchronized (LOCK) {
				if (complete) {
					csv.append(config.installId).append(',')
						.append(Util.formatIsoDate(date)).append(',')
						.append(date.getTimeInMillis()).append(',')
						.append(appSessionInfoMethod).append(',')
						.append(lastProcessedAppStatsEventTimeMs).append('\n');
				}
				for (AppDayData app : apps.values()) {
					csv.append(app.toCsv(false));
				}
			}
			return csv.toString();
		}
	}

	// fields
	public final Config config = new Config();
	public DayStats dayStats;

	private final Context context;
	/** Finished days waiting for upload, each as serialize(true) gives it. */
	private String pendingDays;
	private final List<SessionListener> sessionListeners =
		new CopyOnWriteArrayList<SessionListener>();
	private final List<DayDataListener> dayListeners =
		new CopyOnWriteArrayList<DayDataListener>();

	// public methods
	/**
	 * Makes the collector with its manager and starts the app watcher that feeds it.
	 */
	public static synchronized AnalyticsCollector getInstance(Context context,
		ParamsManager params) {
		if (instance == null) {
			instance = new AnalyticsCollector(context.getApplicationContext());
			AnalyticsManager.create(instance.context, instance);
			AppWatcher watcher = AppWatcher.getInstance(instance.context, params, instance);
			if (watcher != null) {
				watcher.addListener(instance);
			}
		}
		return instance;
	}

	private AnalyticsCollector(Context context) {
		this.context = context;
		String savedConfig = Util.readPrivateFile(context, CONFIG_FILE);
		if (savedConfig != null && savedConfig.trim().length() > 0) {
			config.installId = savedConfig.trim();
		} else {
			config.installId = AnalyticsUtil.getOrCreateInstallId(true);
			saveConfig();
		}
		String pending = Util.readPrivateFile(context, PENDING_FILE);
		pendingDays = pending != null ? pending : "";
		String today = Util.readPrivateFile(context, TODAY_FILE);
		if (today != null) {
			try {
				dayStats = parseDay(today);
			} catch (Exception e) {
				Log.w(TAG, String.format("Can't read today's data (%s) => start anew", e));
			}
		}
		if (dayStats == null) {
			dayStats = new DayStats(dayStart());
		}
	}

	/** Adds a listener of each app's day totals. */
	public void registerListener(SessionListener listener) {
		if (listener != null && !sessionListeners.contains(listener)) {
			sessionListeners.add(listener);
		}
	}

	@Override // DayDataSource
	public void registerListener(DayDataListener listener) {
		if (listener != null && !dayListeners.contains(listener)) {
			dayListeners.add(listener);
		}
	}

	/**
	 * Starts a new day once the service has started its day: the finished day then waits for
	 * upload, and the DayDataListeners are told.
	 */
	@Override // DayDataSource
	public DayData getCurrentDayData() {
		DayStats newDay = null;
		synchronized (LOCK) {
			Calendar start = dayStart();
			if (start.after(dayStats.date)) {
				pendingDays = pendingDays + dayStats.serialize(true);
				Util.writePrivateFile(context, PENDING_FILE, pendingDays);
				dayStats = newDay = new DayStats(start);
				saveTodayData();
			}
		}
		if (newDay != null) {
			for (DayDataListener listener : dayListeners) {
				listener.onDataChanged(newDay);
			}
		}
		return dayStats;
	}

	@Override // AppStateListener
	public void onAppStateChanged(int uid, long elapsedTime, SessionState state,
		long lastProcessedMs) {
		getCurrentDayData();
		long timeSpentMs;
		int sessionCount;
		synchronized (LOCK) {
			AppDayData app = dayStats.apps.get(uid);
			if (app == null) {
				AppUsageManager.AppUsageEntry entry =
					AppUsageManager.getInstance(context).getEntry(uid);
				if (entry == null) {
					return;
				}
				app = new AppDayData(uid, entry.packageName, entry.labels[0], null,
					entry.versionCode);
				dayStats.apps.put(uid, app);
			}
			app.timeSpentMs += elapsedTime;
			if (state == SessionState.START_SESSION) {
				app.sessionCount++;
			}
			if (lastProcessedMs > 0) {
				dayStats.lastProcessedAppStatsEventTimeMs = lastProcessedMs;
			}
			timeSpentMs = app.timeSpentMs;
			sessionCount = app.sessionCount;
		}
		for (SessionListener listener : sessionListeners) {
			listener.onTimeSpent(uid, timeSpentMs, sessionCount);
		}
	}

	/** No legacy files are kept by this collector, so there is nothing to migrate. */
	public static void migrateLegacyFiles(Context context) {
		Log.d(TAG, "migrateLegacyFiles: nothing to migrate");
	}

	public void saveTodayData() {
		synchronized (LOCK) {
			Util.writePrivateFile(context, TODAY_FILE, dayStats.serialize(true));
		}
	}

	public void saveConfig() {
		Util.writePrivateFile(context, CONFIG_FILE, config.installId);
	}

	// package methods
	/** Finished days waiting for upload ("" if none). */
	String getPendingDays() {
		synchronized (LOCK) {
			return pendingDays;
		}
	}

	/** Drops the uploaded days, which start the days waiting for upload. */
	void removePendingDays(String uploaded) {
		synchronized (LOCK) {
			if (pendingDays.startsWith(uploaded)) {
				pendingDays = pendingDays.substring(uploaded.length());
				Util.writePrivateFile(context, PENDING_FILE, pendingDays);
			}
		}
	}

	// private methods
	/** Start of the service's counting day, or of today before the service has stored one. */
	private Calendar dayStart() {
		Calendar start = new StartEndDateStore(context).getDate("dayStartDateMs");
		return start != null ? start : Util.getTodayStart();
	}

	/** Reads back what serialize(true) wrote. */
	private DayStats parseDay(String csv) {
		String[] lines = csv.split("\n");
		String[] day = lines[0].split(",");
		DayStats stats = new DayStats(Util.toCalendar(Long.parseLong(day[2])));
		stats.appSessionInfoMethod = Integer.parseInt(day[3]);
		stats.lastProcessedAppStatsEventTimeMs = Long.parseLong(day[4]);
		for (int i = 1; i < lines.length; i++) {
			AppDayData app = new AppDayData(lines[i]);
			stats.apps.put(app.uid, app);
		}
		return stats;
	}
}



// vim: fdm=syntax fdl=1
