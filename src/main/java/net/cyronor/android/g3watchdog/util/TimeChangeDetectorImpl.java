/*
 * Tells registered listeners when the system broadcasts a time or timezone change and when the
 * local day rolls over. One instance, built by getInstance, registers a receiver with the first
 * Context it gets. Each matching broadcast calls every live listener's onTimeChanged and then
 * checkDayChanged, which compares today's start with lastDay. Listeners are held weakly and
 * cleared references are dropped when a notification meets one or when addListener runs. Both
 * notification paths take the static lock before the listener list.
 */
package net.cyronor.android.g3watchdog.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public final class TimeChangeDetectorImpl implements TimeChangeDetector {

	/**
	 * Created lazily by the synchronized getInstance, so only the first caller's Context registers
	 * the receiver.
	 */
	private static TimeChangeDetectorImpl instance = null;
	/**
	 * Serializes the receiver and checkDayChanged so lastDay is read and replaced by one thread at
	 * a time.
	 */
	private static Object lock = new Object();

	private List<WeakReference<TimeChangeListener>> listeners;

	// Start of the current day, kept to detect day changes.
	private Calendar lastDay = Util.getTodayStart();

	
	public static synchronized TimeChangeDetectorImpl getInstance(
			Context context) {
		if (null == instance) {
			instance = new TimeChangeDetectorImpl(context);
		}
		return instance;
	}


	private TimeChangeDetectorImpl(Context context) {
		listeners = new ArrayList<WeakReference<TimeChangeListener>>();

		// Init and register bcast receiver:
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		context.registerReceiver(new BroadcastReceiver(){
			@Override
			public final void onReceive(Context context, Intent intent) {
				if (Log.isLoggable("3gw.TimeChgDetectorImpl", Log.DEBUG)) {
					Log.d("3gw.TimeChgDetectorImpl", String.format("Received %s -> local date = %s", intent.getAction(), 
							Util.formatMediumDateTime(Calendar.getInstance())));
				}
				String action = intent.getAction();
				synchronized (lock) {
					int notificationKind;
					if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
						notificationKind = TimeChangeKind.timezoneChangedAction;
					} else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
						notificationKind = TimeChangeKind.timeSetAction;
					} else {
						if (Log.isLoggable("3gw.TimeChgDetectorImpl", Log.DEBUG)) {
							Log.d("3gw.TimeChgDetectorImpl", String.format("onReceive: invalid intent action (%s)", action));
						}
						// Any other action stops here without notifying listeners or checking the
						// day.
						return;
					}
					boolean purgeListeners = false;
					synchronized (listeners) {
						for (WeakReference<TimeChangeListener> ref : listeners) {
							TimeChangeListener listener = ref.get();
							if (listener==null) { purgeListeners=true; }
							else { 
								// A throwing listener is caught and logged so the remaining
								// listeners are still called.
								try {
									listener.onTimeChanged();
								}
								catch (Exception e) {
									if (Log.isLoggable("3gw.TimeChgDetectorImpl", Log.DEBUG)) {
										Log.d("3gw.TimeChgDetectorImpl", "Unable to invoke listener's onTimeChanged() => ignored.");
									}
								}
							}
						}
						// Purging waits until the loop ends, because removing from the list during
						// the for-each would throw ConcurrentModificationException.
						if (purgeListeners) {
							purgeListeners();
						}
					}
					checkDayChanged();
				}
			}
		}, filter);
		
	}
	
	
	/**
	 * Returns true when today's start differs from lastDay, for example after midnight or a date
	 * change; listeners then get the old and new day starts and lastDay moves forward, so a second
	 * call on the same day returns false.
	 */
	public final boolean checkDayChanged() {
		
		synchronized (lock) {
			
			Calendar newDay = Util.getTodayStart();
			boolean changed = (newDay.compareTo(lastDay)!=0);

			if (changed) {
				Calendar oldDay = lastDay;
				boolean purgeListeners = false;
				synchronized (listeners) {
					for (WeakReference<TimeChangeListener> ref : listeners) {
						TimeChangeListener listener = ref.get();
						if (listener==null) { purgeListeners=true; }
						else { 
							try {
								listener.onDayChanged(oldDay, newDay);
							}
							catch (Exception e) {
								if (Log.isLoggable("3gw.TimeChgDetectorImpl", Log.DEBUG)) {
									Log.d("3gw.TimeChgDetectorImpl", "Unable to invoke day changed listener's onDayChanged() => ignored.");
								}
							}
						}
					}
					if (purgeListeners) {
						purgeListeners();
					}
				}
				lastDay = newDay;
			}
			
			return changed;
		}
	}

	
	private void purgeListeners() {
		synchronized (listeners) {
			Iterator<WeakReference<TimeChangeListener>> iter = listeners.iterator();
			while(iter.hasNext()) {
				WeakReference<?> ref = iter.next();
				if (null==ref.get()) {
					iter.remove();
				}
			}
		}
	}
	
	
	@Override
	public final boolean addListener(TimeChangeListener listener) {
		purgeListeners();
		synchronized (listeners) {
			for (WeakReference<TimeChangeListener> ref : listeners) {
				// Duplicates are matched by identity, not equals.
				if (ref.get()==listener) return false;
			}
			listeners.add(new WeakReference<TimeChangeListener>(listener));
		}
		return true;
	}
	
	
}
