package net.cyronor.android.g3watchdog.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import net.cyronor.android.g3watchdog.error.LoggedException;
import net.cyronor.android.g3watchdog.service.NetMonitorService;
import net.cyronor.android.g3watchdog.settings.SettingsManager;

/**
 * Manages auto-refresh: start, stop and give access to its state. Refreshes
 * are requested through the service binder when bound, otherwise through a
 * broadcast.
 * 
 * Note that start() makes sure that only one auto-refresh thread runs.
 * 
 * This class is made a singleton. Consequently, the constructor's access is
 * private, and you must get an instance through the getInstance() method.
 */
public final class AutoRefresher implements Runnable {
	// Source tag
	private static final String TAG = "3gw.AutoRefresher";

	/**
	 * Listener interface notified when auto-refresh starts.
	 */
	public interface RefreshListener {
		/**
		 * Called when auto-refresh starts, so that UI can update.
		 */
		void onRefreshStateChanged();
	}

	/**
	 * Read once at class load and used only to detect Jelly Bean MR2.
	 */
	private static int sdkVersion = Build.VERSION.SDK_INT;

	/**
	 * True on Jelly Bean MR2 (API 18), where finalize() skips its cleanup.
	 */
	private static final boolean isJellyBeanMr2 =
			sdkVersion == Build.VERSION_CODES.JELLY_BEAN_MR2;

	/** Single class instance that will be shared by all acts. */
	private static AutoRefresher instance = null;

	/**
	 * If ready is true, refresh interval in ms, read from settings.
	 */
	public int refreshIntervalMs;

	/**
	 * Only the application context is kept, so the singleton never holds on to an activity.
	 */
	private Context context; // Application context only

	private SettingsManager settings;

	/**
	 * True if autorefresher is ready.
	 */
	private boolean ready;

	/**
	 * Thread running during autorefresh. Only one can be running at a given
	 * time.
	 */
	private volatile Thread thread;

	/** Flag to request autorefresh termination. */
	private boolean stopRequested;

	/** Handler on the main looper, used for the delayed stop. */
	private Handler handler;

	/** True iff run() method is currently scheduled (i.e stopAfter() called). */
	private boolean stopScheduled;

	/** Listener to notify when auto-refresh starts. */
	public RefreshListener listener;

	/**
	 * Binder we got from the service, if any.
	 */
	private NetMonitorService.LocalBinder binder;

	/**
	 * Service connection that makes it possible to obtain a binder.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName,
				IBinder binderParam) {
			// Set asynchronously after bindService() returns, so the refresh loop may use
			// broadcasts until the connection completes.
			binder = (NetMonitorService.LocalBinder) binderParam;
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			binder = null;
		}
	};

	/**
	 * Broadcast receiver for settings changes (refresh interval).
	 */
	private BroadcastReceiver receiver;

	/**
	 * Create and initialize instance. This is used to build a singleton.
	 * 
	 * @param context
	 * @return the instance
	 */
	private static synchronized AutoRefresher createInstance(Context context) {
		// Synchronized creation keeps a single instance even if the first calls race. Context
		// arguments on later calls are ignored.
		if (AutoRefresher.instance == null) {
			AutoRefresher.instance = new AutoRefresher(context, -1);
		}
		return instance;
	}

	/**
	 * Return single object of this class. Init is made on 1st call only.
	 * 
	 * @param context
	 * 
	 * @return the AutoRefresher singleton instance
	 */
	public static AutoRefresher getInstance(Context context) {
		return createInstance(context);
	}

	/**
	 * Private constructor (access through getInstance()).
	 * <p>
	 * 
	 * @param context
	 *            app context
	 * @param refreshIntervalSecs
	 *            not used, the refresh interval is read from settings.
	 */
	private AutoRefresher(Context context, int refreshIntervalSecs) {
		this.context = context.getApplicationContext();
		settings = SettingsManager.getInstance(this.context);
		ready = true;
		if (!ready) {
			throw new LoggedException(TAG,
					"constructor: refreshIntervalSecs not in [%d, %d] seconds",
					1, 5);
		}

		// Refresh interval from settings, in ms.
		refreshIntervalMs = SettingsManager.getAutoRefreshIntervalSecs() * 1000;

		thread = null;
		stopRequested = false;
		// The handler uses the main looper, so the delayed stop runs on the main thread whatever
		// thread called stopAfter().
		handler = new Handler(Looper.getMainLooper());
		stopScheduled = false;
		listener = null;

		// First, try to bind to service (without BIND_AUTO_CREATE).
		binder = null;
		final int flags = Context.BIND_ADJUST_WITH_ACTIVITY;
		Intent intent = new Intent(this.context, NetMonitorService.class);
		// On failure the binder stays null and every refresh goes through the ACTION_REFRESH_NOW
		// broadcast.
		if (!this.context.bindService(intent, connection, flags)) {
			if (Log.isLoggable(TAG, Log.WARN)) {
				Log.w(TAG, "Couldn't bind to service, won't use a binder");
			}
		}

		// Then setup broadcast receiver that will catch and handle changes to
		// interval settings.
		receiver = null;
		if (ready) {
			receiver = new BroadcastReceiver() {
				@Override
				public final void onReceive(Context context, Intent intent) {
					int newIntervalMs = SettingsManager
							.getAutoRefreshIntervalSecs() * 1000;
					if (newIntervalMs != refreshIntervalMs) {
						if (Log.isLoggable(TAG, Log.INFO)) {
							Log.i(TAG, String.format(
									"Changed auto-refresh interval to %s",
									Util.humanizeDurationShort(context,
											newIntervalMs)));
						}
						refreshIntervalMs = newIntervalMs;
						// Interrupting the sleep applies the new interval at once instead of after
						// the old one. The loop also sends an immediate refresh.
						if (thread != null) {
							thread.interrupt();
						}
					}
				}
			};
			this.context.registerReceiver(receiver, new IntentFilter(
					"net.cyronor.android.g3watchdog.ACTION_SETTINGS_CHANGED"));
		}
	}

	/**
	 * Start the autorefresh. No-op if already started.
	 * 
	 * @return true if autorefresh actually started, false if it was already
	 *         running.
	 */
	public synchronized boolean start() {
		{
			// Any pending delayed stop is cancelled even if auto-refresh is already running, so
			// start() after stopAfter() keeps it going.
			cancelPendingStop();
			boolean alreadyStarted = isRunning();
			if (!alreadyStarted) {
				// A previous stop() left this true, and it must be cleared before the new thread
				// tests it.
				stopRequested = false;
				thread = new Thread(new Runnable() {
					@Override
					public final void run() {
						if (Log.isLoggable(TAG, Log.INFO)) {
							Log.i(TAG, String.format(
									"Auto-refresh started (every %s)",
									Util.humanizeDurationShort(context,
											refreshIntervalMs)));
						}
						// This runs on the refresh thread, not the UI thread, so listeners that
						// touch views must post to the main thread.
						if (listener != null) {
							listener.onRefreshStateChanged();
						}
						while (!stopRequested && thread == Thread.currentThread()) {
							// Request a refresh through the service binder if
							// available, otherwise through a broadcast.
							if (binder != null) {
								if (Log.isLoggable(TAG, Log.DEBUG)) {
									Log.d(TAG, "Use BINDER to refresh");
								}
								NetMonitorService.requestAutoRefresh(binder.getService(),
										true);
							} else {
								if (Log.isLoggable(TAG, Log.DEBUG)) {
									Log.d(TAG, "Use BROADCAST " +
											"ACTION_REFRESH_NOW to refresh");
								}
								Intent intent = new Intent(
										"net.cyronor.android.g3watchdog.ACTION_REFRESH_NOW");
								intent.putExtra("isAutoRefreshing", true);
								context.sendBroadcast(intent);
							}
							try {
								// The interval is read on every iteration, so a change applies
								// from the next sleep.
								Thread.sleep(refreshIntervalMs);
							} catch (InterruptedException e) {
								// We probably got interrupted because of a
								// settings change or a stop request: just loop
								// back to check the stopRequested flag.
							}
						}
						if (Log.isLoggable(TAG, Log.INFO)) {
							Log.i(TAG, "Auto-refresh stopped");
						}
					}
				});
				thread.setPriority(thread.getThreadGroup().getMaxPriority());
				thread.start();
			}
			return !alreadyStarted;
		}
	}

	/**
	 * Stop the autorefresh. No-op if already stopped.
	 * 
	 * @return true if autorefresh actually stopped, false if it wasn't running.
	 */
	public synchronized boolean stop() {
		{
			cancelPendingStop();
			boolean alreadyStopped = !isRunning();
			if (!alreadyStopped) {
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, "Auto-refresh requested to stop");
				}
				stopRequested = true;
				// Wakes the thread from its sleep so it exits without waiting out the interval.
				thread.interrupt();
			}
			// Cleared even while the old thread finishes its last iteration, so isRunning()
			// reports false at once.
			thread = null;
			return !alreadyStopped;
		}
	}

	/**
	 * Stop the autorefresh after a specified amount of time. No-op if already
	 * stopped.
	 * 
	 * @return true if autorefresh will actually stop, false if it wasn't
	 *         running or can't be stopped.
	 */
	public synchronized boolean stopAfter(long delayMs) {
		// Only a running auto-refresh can be stopped. Any earlier scheduled stop is replaced by
		// this one.
		boolean canStop = isRunning();
		if (canStop) {
			cancelPendingStop();

			// Non-positive delay: stop right away.
			canStop = delayMs <= 0;
			if (canStop) {
				stopScheduled = false;
				stop();
			} else {
				if (Log.isLoggable(TAG, Log.INFO)) {
					Log.i(TAG, String.format("Auto-refresh will stop after %s",
							Util.humanizeDurationShort(context, delayMs)));
				}
				// Posts this object, whose run() is the handler callback. stopScheduled mirrors
				// the posting so that cancelPendingStop() can remove it.
				canStop = handler.postDelayed(this, delayMs);
				stopScheduled = canStop;
			}
		}
		return canStop;
	}

	/** That's for the Handler. This callback implements the delay stop. */
	@Override
	public final void run() {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "Time to stop auto-refresh!");
		}
		// Cleared first so that stop() doesn't report a cancellation for the callback that is
		// running now.
		stopScheduled = false;
		stop();
	}

	/** If there is a pending stop(delayMs) setup, cancel it (important!). */
	private void cancelPendingStop() {
		if (stopScheduled) {
			handler.removeCallbacks(this);
			stopScheduled = false;
			if (Log.isLoggable(TAG, Log.INFO)) {
				Log.i(TAG, "Delayed auto-refresh stop canceled");
			}
		}
	}

	/**
	 * Get the current auto-refresh state (running or not).
	 * 
	 * @return true if auto-refresh is currently running, false otherwise.
	 */
	public final boolean isRunning() {
		// A thread that has left its loop counts as not running even while the field is still set.
		return thread != null && thread.isAlive();
	}

	@Override
	protected final void finalize() throws Throwable {
		// Cleanup on instance destruction, skipped on Jelly Bean MR2.
		//
		if (!isJellyBeanMr2) {
			// 1) Cancel the potential delayed stop.
			cancelPendingStop();

			// 2) Don't forget to unbind.
			//
			if (binder != null) {
				context.unbindService(connection);
				binder = null;
			}

			// 3) Unregister receiver.
			//
			if (receiver != null) {
				context.unregisterReceiver(receiver);
			}
		}
		super.finalize();
	}
}
