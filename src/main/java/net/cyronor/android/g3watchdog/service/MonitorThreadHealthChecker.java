package net.cyronor.android.g3watchdog.service;

import android.util.Log;

import net.cyronor.android.g3watchdog.AppConstants;
import net.cyronor.android.g3watchdog.net.NetworkMonitor;
import net.cyronor.android.g3watchdog.util.AppVariant;
import net.cyronor.android.g3watchdog.util.Util;

/**
 * Checks periodically that the Monitor thread is alive and processing networks,
 * and restarts it automatically if not.
 */
final class MonitorThreadHealthChecker {
	// Last cycle "now"
	long lastAliveTime;
	NetMonitorService service;
	Thread thread;
	/**
	 * Volatile because stop() writes it and the checker thread reads it outside the monitor.
	 */
	volatile boolean stopRequested;

	static final boolean devBuild = AppConstants.buildType == AppVariant.Variant.DEV;

	/**
	 * Start the thread if not already running.
	 * @return true if start request issued, false if thread already running.
	 */
	public final synchronized boolean start() {
		boolean threadActive = (thread != null) && thread.isAlive();
		if (!threadActive) {
			stopRequested = false;
			thread = new Thread(new Runnable() {
				@Override
				public final void run() {
					Log.i("3gw.MThreadHealthChkr", "MonitorThreadHealthChecker started.");
					// Give the monitor thread time to start first
					try {
						// An interrupt cuts this first wait short, and the loop then checks
						// stopRequested.
						Thread.sleep(10000);
					} catch (InterruptedException ex) {
						// Normal stop condition
					}
					while (!stopRequested) {
						String errorMsg = null;
						long sleepMs = 0;
						// Check whether Monitor thread is alive and has processed networks recently
						Thread monitorThread = service.monitorThread;
						if (monitorThread == null)
							errorMsg = "Monitor thread stopped";
						else if (!monitorThread.isAlive())
							errorMsg = "Monitor thread not alive";
						else {
							long now = System.currentTimeMillis();
							final long graceTime = 600 * 1000L; // 10 mins
							long maxNetworkElapsed = service.sleepMs + graceTime;
							// Example: service.sleepMs 60000 gives a limit of 660000 ms. More than
							// 660 s after the last good check, the thread passes only if
							// lastCheckTime moved past lastAliveTime. Otherwise lastCheckTime must
							// be within 660 s of now. lastAliveTime starts at 0, so the first pass
							// always takes the first branch.
							boolean networkElapsedOk = now > lastAliveTime + maxNetworkElapsed
								? service.lastCheckTime > lastAliveTime // ok if processing happened
								: now <= maxNetworkElapsed + service.lastCheckTime; // ok if last processing is recent enough
							if (!networkElapsedOk) {
								String stuckReason = "stuck?";
								if (monitorThread.isInterrupted())
									stuckReason += "interrupt pending";
								errorMsg = String.format("Monitor thread inactive (%s)", stuckReason);
							}
							else {
								// This successful check becomes the reference time for the next
								// round.
								lastAliveTime = now;
							}
						}
						if (errorMsg != null) {
							String connectionStateText = String.format("while %sconnected to mobile",
								NetworkMonitor.isConnectedState(service.netCounters.getMobileNetworkState()) ? "" : "not ");
							Log.e("3gw.MThreadHealthChkr",
								String.format("%s - %s\nthread last iteration: %tc", errorMsg, connectionStateText, service.lastCheckTime));
							if (devBuild)
								Util.postAppNotification(service.context, "Monitor thread inactive!!", errorMsg, connectionStateText);
							try {
								// After a restart, wait 1 min before checking again. If the
								// restart throws, wait 5 min instead.
								service.restartMonitorThread();
								sleepMs = 60 * 1000;
							} catch (Exception ex) {
								sleepMs = 5 * 60 * 1000;
								Log.e("3gw.MThreadHealthChkr",
									String.format("Failed to restart Monitor thread (will try again in %d ms): %s: %s",
										sleepMs, ex.getClass().getName(), ex.getMessage()));
							}
						}
						else {
							double lastAliveAgoSecs = (System.currentTimeMillis() - service.lastCheckTime) / 1000.0;
							sleepMs = service.sleepMs;
							if (Log.isLoggable("3gw.MThreadHealthChkr", Log.DEBUG))
								Log.d("3gw.MThreadHealthChkr",
									String.format("monitor thread seems OK (alive %.1f sec ago), will sleep %d ms",
										lastAliveAgoSecs, sleepMs));
						}
						try {
							Thread.sleep(sleepMs);
						} catch (InterruptedException e) {
							// Normal stop condition
						}
					}
					thread = null;
					Log.i("3gw.MThreadHealthChkr",  "MonitorThreadHealthChecker stopped.");
				}
			});
			thread.setName("3GW Health checker");
			thread.start();
		}
		// True only when a new checker thread was created here.
		return !threadActive;
	}

	/**
	 * Request thread to stop if active and waits for it.
	 * @return false if thread was already inactive in which case nothing was done.
	 */
	public final synchronized boolean stop() {
		// The checker thread clears the field as it ends.
		Thread thread = this.thread;
		boolean threadWasActive = (thread != null) && thread.isAlive();
		if (threadWasActive) {
			if (Log.isLoggable("3gw.MThreadHealthChkr", Log.DEBUG))
				Log.d("3gw.MThreadHealthChkr", "Request thread to STOP...");
			stopRequested = true;
			thread.interrupt();
			try {
				// Waits at most 2 s. The reference is dropped even if the thread is still running.
				thread.join(2000 /*ms*/);
			} catch (InterruptedException ex) {
				// Normal end condition
			}
			Log.i("3gw.MThreadHealthChkr", "MonitorThreadHealthChecker stopped");
			this.thread = null;
		}
		return threadWasActive;
	}
}
