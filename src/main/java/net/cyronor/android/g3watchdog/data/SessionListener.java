/*
 * Callback receiving an app's uid, milliseconds spent and session count.
 */
package net.cyronor.android.g3watchdog.data;

public interface SessionListener {
	void onTimeSpent(int uid, long timeSpentMs, int sessionCount);
}



// vim: fdm=syntax fdl=1
