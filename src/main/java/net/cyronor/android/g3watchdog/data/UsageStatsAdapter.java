package net.cyronor.android.g3watchdog.data;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.List;

import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.SdkFlags;
import net.cyronor.android.g3watchdog.appusage.AppUsageManager;
import net.cyronor.android.g3watchdog.error.LoggedException;
import net.cyronor.android.g3watchdog.util.Util;

/**
 * Turns usage events within [processingStartMs, processingEndMs) into per-UID time-spent reports,
 * one increment per processEvents() call.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class UsageStatsAdapter {
	// static
	private static final SimpleDateFormat timeFormat =
		new SimpleDateFormat("HH:mm:ss");
	private static Boolean usageAccessSettingsAvailable = null;

	// fields
	private Context context;
	private UsageStatsManager usageStatsManager;
  private AppUsageManager uidLookup;
	//
	private int sessionUid;
	private long processingStartMs;
	private long processingEndMs;
	private long lastProcessedMs;

	public UsageStatsAdapter(Context context, long processingStartMs, long processingEndMs) {
		if (!SdkFlags.isLollipop) {
			throw new LoggedException("3gw.UsageStatsAdapter",
				"class AndroidUsageStatsAdapter requires Android Lollipop+");
		}
		this.context = context;
		usageStatsManager = (UsageStatsManager)
			context.getSystemService(Context.USAGE_STATS_SERVICE);
    uidLookup = AppUsageManager.getInstance(context);
		//
		sessionUid = 0;
		long nowMs = System.currentTimeMillis();
		if (nowMs < processingStartMs || nowMs >= processingEndMs) {
			if (Log.isLoggable("3gw.UsageStatsAdapter",Log.DEBUG)) {
				Log.d("3gw.UsageStatsAdapter", "setProcessingRange: Warning! Current date not within set processing range.");
			}
		}
		assert(processingEndMs > processingStartMs);
		this.processingStartMs = processingStartMs;
		this.processingEndMs = processingEndMs;
		// Starting one millisecond early makes the first query begin exactly at processingStartMs.
		this.lastProcessedMs = processingStartMs - 1;
	}


	// public methods
	public static boolean isSupported() {
		// Usage Stats integration is restricted to Lollipop+.
		return SdkFlags.isLollipop;
	}

	/**
	 * Always returns true. Each call covers only the time since the previous call, so no interval
	 * is reported twice.
	 */
	public synchronized boolean processEvents(List<WeakReference<AppStateListener>> listeners) {
    // Incremental processing:
    // - on each call to processEvents(), record current system time
    // - retrieve all available events since the last processed time,
    //   up to current time (clamped to the processing range)
    // - notify listeners of the time spent between events
		if (lastProcessedMs >= processingEndMs) {
			return true;
		}
		long timeMs = System.currentTimeMillis();
		if (timeMs < processingStartMs) {
			if (Log.isLoggable("3gw.UsageStatsAdapter",Log.DEBUG)) {
				Log.d("3gw.UsageStatsAdapter", "current time < processingStartDateMs (time jump?) => do nothing.");
			}
			return true;
		}
		if (timeMs >= processingEndMs) {
			// set processing limit for last day
			timeMs = processingEndMs;
		}
		UsageEvents events = this.usageStatsManager.queryEvents(
			lastProcessedMs + 1, timeMs);
		UsageEvents.Event ue = new UsageEvents.Event();
		while (events.getNextEvent(ue)) {
			long eventTimeMs = ue.getTimeStamp();
			// Measured from the previous processed event, e.g. start 1000 (last 999) and an event
			// at 1500 give 501 ms; a move to the foreground gives none (see below).
			long timeSpentMs = eventTimeMs - lastProcessedMs;
			String packageName = ue.getPackageName();
			int uid = uidLookup.getUidForPackage(packageName);
			// Skipped events leave lastProcessedMs unchanged, so their interval is folded into the
			// next event's time.
			if (uid == -1) {
				if (Log.isLoggable("3gw.UsageStatsAdapter",Log.WARN)) {
					Log.w("3gw.UsageStatsAdapter", String.format("Can't find UID for package name %s", packageName));
				}
				continue;
			}
			AppStateListener.SessionState sessionState;
			switch (ue.getEventType()) {
				case UsageEvents.Event.MOVE_TO_FOREGROUND:
					// the time before the app came to the front is outside any session
					timeSpentMs = 0;
				case 4:  // hidden event type: continue from previous day
					sessionState = AppStateListener.SessionState.START_SESSION;
					sessionUid = uid;
					break;
				case UsageEvents.Event.MOVE_TO_BACKGROUND:
				case 3:  // hidden event type: end of day
					sessionState = AppStateListener.SessionState.END_SESSION;
					// A session end is credited to the event's UID, which is expected to be the
					// open session's UID.
					assert(uid == sessionUid);
					sessionUid = 0;
					break;
				default:
					sessionState = sessionUid != 0 ?
						AppStateListener.SessionState.IN_SESSION : AppStateListener.SessionState.NONE;
					uid = sessionUid;
			}
			// Advanced even when no listener is notified, so time outside any session is dropped.
			lastProcessedMs = eventTimeMs;
			if (sessionState != AppStateListener.SessionState.NONE) {
				notifyWatchers(uid, timeSpentMs, sessionState, listeners);
			}
		}
		// The time spent between the last event and current time is not
		// reported by the event list: if a session is still open, count
		// it as well, keeping the current UID tracked.
		long remainingTimeSpent = (timeMs - 1) - lastProcessedMs;
		// The next query starts at this call's (exclusive) upper bound.
		lastProcessedMs = timeMs - 1;
		if (remainingTimeSpent > 0 && (sessionUid != 0)) {
			notifyWatchers(sessionUid, remainingTimeSpent,
				AppStateListener.SessionState.IN_SESSION, listeners);
		}
		return true;
	}

	public static void showManualGrantHelp(Activity activity) {
		Util.showInfoDialog(activity, R.string.pusPermHowToManuallyGrant);
	}

	public static boolean isUsageAccessSettingsAvailable(Context ctx) {
		// Resolved once per process, then served from the cache.
		if (usageAccessSettingsAvailable == null) {
			PackageManager pm = ctx.getPackageManager();
			Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
			ComponentName info = intent.resolveActivity(pm);
			usageAccessSettingsAvailable = (info != null);
		}
		return usageAccessSettingsAvailable.booleanValue();
	}


	// private methods
	private void notifyWatchers(int uid, long timeSpent, AppStateListener.SessionState
		sessionState, List<WeakReference<AppStateListener>> listeners) {
		// notify other classes of intermediate (partial) app usage result
		if (listeners == null) {
			return;
		}
		for (WeakReference<AppStateListener> listenerRef: listeners) {
			AppStateListener listener = listenerRef.get();
			if (listener != null) {
				try {
					listener.onAppStateChanged(uid, timeSpent, sessionState,
						lastProcessedMs);
				} catch(Exception e) {
					if (Log.isLoggable("3gw.UsageStatsAdapter",Log.DEBUG)) {
						Log.d("3gw.UsageStatsAdapter", "Unable to invoke app watcher listener's onAppStateChanged() => ignored.");
					}
				}
			}
		}
	}

	public static boolean hasUsageStatsPermission(Context ctx) {
		return checkUsageStatsOp(ctx);
	}

	/**
	 * Any mode other than MODE_ALLOWED, or any exception, means not granted.
	 */
	private static boolean checkUsageStatsOp(Context ctx) {
		AppOpsManager appOps = (AppOpsManager)
			ctx.getSystemService(Context.APP_OPS_SERVICE);
		boolean usageStatsOk = false;
		try {
			int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
				android.os.Process.myUid(), ctx.getPackageName());
			usageStatsOk = (mode == AppOpsManager.MODE_ALLOWED);
		} catch (Exception e) {
			// permission is then considered not granted
		}
		return usageStatsOk;
	}
}



// vim: fdm=syntax fdl=1
