package net.cyronor.android.g3watchdog.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

/**
 * Broadcast receiver that performs keep-alive check on {@link NetMonitorService}.<br>
 * It periodically issues a {@link Context#startService(Intent)} so that if the service
 * has exited, it is restarted automatically. Callers should call either
 * {@link #startChecking(Context)} to schedule the checks, or {@link #stopChecking(Context)}
 * to cancel them.
 */
public class NetMonitorServiceLifeChecker extends BroadcastReceiver {

	// Check every 15 min
	private static long checkIntervalMillis = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

	/**
	 * Starts despatching of alarm to this broadcast receiver.
	 * @param context
	 */
	public static void startChecking(Context context) {
		// The first check runs one full interval after this call, not at once: 15 × 60 × 1000 =
		// 900000 ms later.
		long firstTime = System.currentTimeMillis() + checkIntervalMillis;
		AlarmManager am = ( AlarmManager ) context.getSystemService(Context.ALARM_SERVICE);
		// RTC = wall clock time, does not wake the device
		am.setRepeating(AlarmManager.RTC, firstTime, checkIntervalMillis,
			buildAlarmIntent(context));
		Log.i("3gw.ServiceLifeCheckr",
			String.format("Start checking every %d sec that 3GW service is alive.",
				checkIntervalMillis / 1000));
	}

	/**
	 * Stops despatching of alarm to this broadcast receiver.
	 * @param context
	 */
	public static void stopChecking(Context context) {
		AlarmManager am = ( AlarmManager ) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(buildAlarmIntent(context));
		Log.i("3gw.ServiceLifeCheckr",
			"Stop checking that 3GW service is alive.");
	}

	/**
	 * Runs on each alarm. startService() either starts the service or hands an already running one
	 * the "checkConnectivity" extra.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Log.isLoggable("3gw.ServiceLifeCheckr", Log.INFO))
			Log.i("3gw.ServiceLifeCheckr",
				"Check 3GW service is alive, and start it if not");

		// Request that the service start, or if already running, that it's kept alive.
		Intent serviceIntent =
			new Intent(context, NetMonitorService.class).putExtra("checkConnectivity", true);
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
			"3gw.ServiceLifeCheckr");
		// The 5 s timeout is what ends this wake lock. It keeps the CPU awake while the start
		// request is passed on.
		wakeLock.acquire(5000 /* timeout ms*/);
		// Do the thing
		try {
			// A null result and any thrown exception are both only logged, so the alarm keeps
			// repeating and the next one tries again.
			ComponentName componentName = context.startService(serviceIntent);
			if (componentName == null)
				Log.e("3gw.ServiceLifeCheckr",
					"Unable to start NetMonitorService");
		} catch (Exception ex) {
			Log.e("3gw.ServiceLifeCheckr",
				"Unable to start NetMonitorService");
		}
	}

	private static PendingIntent buildAlarmIntent(Context context) {
		Intent intent = new Intent("net.cyronor.android.g3watchdog.ACTION_CHECK_SERVICE_ALIVE");
		// Request code 0 and no flags give the same PendingIntent in startChecking and
		// stopChecking, so cancel() matches the alarm set by setRepeating().
		return PendingIntent.getBroadcast(context, 0 /*requestCode*/, intent, 0 /*flags*/);
	}
}
