package net.cyronor.android.g3watchdog.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Calendar;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.cyronor.android.g3watchdog.AlertParamsListener;
import net.cyronor.android.g3watchdog.ParamsManager;
import net.cyronor.android.g3watchdog.data.AnalyticsManager.Logger;

/**
 * Encapsulates Once-Today-Execution semantics for a custom Operation.
 * <p>
 * An OnceTodayExecutor attempts to execute an Operation once a day, when the
 * Operation's conditions are met. A first attempt is scheduled at a random
 * time within the configured hours after midnight, using an alarm. If an
 * attempt fails, another one is scheduled after a randomly varied delay, as
 * long as the day isn't over and the max number of tries isn't reached.
 * <p>
 * The operation execution job stops when:
 * <ul>
 * <li>either it has succeeded,
 * <li>or no more planned execution is possible (max exec number in a day has
 * been reached, or end of day reached),
 * <li>or {@link #abandon()} has been called.
 * </ul> 
 */
public class OnceTodayExecutor implements ParamsManager.ParamsUpdateListener, ConditionListener {

	/**
	 * Finite State Machine status. 
	 */
	public enum ExecStatus {
		// No exec attempt made yet
		NOT_YET_EXECUTED,
		
		// Exec attempt underway
		RUNNING, 
		
		// Final state: success
		SUCCESS, 
		
		// Intermediate state: at least one exec attempt has failed so far
		FAILURE_SO_FAR, 
		
		// Final state: max nb of exec attempts reached
		DEFINITIVE_FAILURE, 
		
		// Final state: abandoned
		ABANDONED, 
	}

	/** Enumeration of acceptable exec outcome values. */
	public static final class ExecOutcome {
		// IMPORTANT: values passed to the onResult callback!
		public static final int SUCCESS = 1;
		/**
		 * onResult() compares against these values. Any other value is ignored there and leaves
		 * the state unchanged.
		 */
		public static final int RETRY = 2;
		public static final int FAILURE = 3;
		
		// All values. Cached array, use method getValues() to retrieve it.
		private static final int[] VALUES = new int[] {
			SUCCESS,
			RETRY,
			FAILURE
		};
		
		/**
		 * Get copy of all values.
		 */
		public static int[] getValues() {
			// Cloned so callers cannot alter the cached array.
			return VALUES.clone();
		}
		
		/**
		 * Protected constructor.
		 */
		protected ExecOutcome() {
			// NOP
		}
	}
	
	/** Execution counter, preserved across app relaunches. */
	private final class ExecCounter {
		/**
		 * Stored as "<date>/<count>" under "<prefix>ExecNumber". An entry from another day reads
		 * as null, which resets today's count to 0. Pseudo counts: -2 means success, -3 means
		 * abandoned.
		 */
		private Context context;

		/** Param name under which the counter is stored. */
		private String key;

		/** Reference date associated to this counter. */
		private String date;

		/**
		 * Value of counter. Valid as soon as constructor has completed or
		 * setCount() has been called.
		 */
		private int count;

		/**
		 * Constructor: loads counter if it is present (for today) in tech
		 * params; otherwise, counter is initialized and written out.
		 */
		public ExecCounter(Context context, String keyPrefix, Calendar day) {
			this.context = context;

			// If a counter for the same day is present, use its value;
			// otherwise, it will be set to 0.
			key = String.format("%sExecNumber", keyPrefix);
			date = Util.formatIsoDate(day);
			Integer num = readStored();
			// For a new day or an unreadable entry, start at 0 and write it out so the entry
			// exists.
			if (num == null) {
				setCount(0);
			} else {
				count = num;
			}
		}

		/** Get the current counter value. */
		public synchronized int getCount() {
			return count;
		}
		
		/**
		 * Set the counter value. Corresponding entry in tech params is
		 * created/set.
		 * <p>
		 * Note: this method is also called with negative values, as pseudo
		 * exec numbers.
		 * 
		 * @param num
		 *            desired counter value
		 */
		public synchronized void setCount(int num) {
			// Store the entry and verify it's written out. If we fail,
			// consider op abandoned.
			boolean success = true;
			try {
				writeStored(num);
				// The value is read back to confirm it was written. A mismatch counts as a write
				// failure.
				success = num == readStored();
			} catch (Exception e) {
				success = false;
			}
			if (success) {
				count = num;
			} else {
				log("Can't write exec number (%s) on storage => consider op abandoned.", num);
				// -3 marks the op abandoned, and execute() checks for it after increment().
				count = -3;
				try {
					writeStored(count);
				} catch (Exception e) {
					// NOP
				}
			}
		}
		
		/**
		 * Increment counter value.
		 * 
		 * @return new counter value.
		 */
		public synchronized int increment() {
			// Pseudo numbers are final states and must never become real attempt numbers.
			if (count < 0) {
				log("Attempt to increment a pseudo exec number (%s) => ignored", count);
			} else {
				setCount(count + 1);
			}
			return count;
		}
		
		/**
		 * Read counter value from param entry.
		 * @return stored value, in the following cases:
		 * <br>1) param entry exists;
		 * <br>2) its format is correct;
		 * <br>3) its date field matches the counter reference date.
		 * <br>
		 * otherwise, null is returned.
		 */
		private synchronized Integer readStored() {
			try {
				String srcString = TechParams.getStringValue(context, key);
				if (srcString != null) {
					// Entry exists, may contain a stored counter for today
					String[] values = srcString.split("/", 2);
					if (values.length == 2) {
						if (date.equals(values[0])) {
							return Integer.valueOf(values[1]);
						}
					}
				}
			} catch (Exception e) {
				// NOP
			}
			
			return null;
		}
		
		/**
		 * Put the given counter value into the params table.
		 * <p>
		 * Exceptions are propagated in case of error.
		 */
		private void writeStored(int num) {
			TechParams.putString(context, key, String.format("%s/%s", date, num));
		}
	}

	/** Utility object that groups both explicit parts of the operation state. */
	private static final class OperationState {
		ExecCounter counterState;
		ExecStatus status;

		/** Constructor. */
		public OperationState(ExecCounter counterState, ExecStatus status) {
			this.counterState = counterState;
			this.status = status;
		}
	}

	public interface ExecCallback {
		/**
		 * Callback method that must be called by the Operation on outcome
		 * determination.
		 * 
		 * @param execNumber
		 *            execution number to which the outcome applies
		 * @param outcome
		 *            result to send back to OnceTodayExecutor, from values in
		 *            {@link ExecOutcome}.
		 */
		void onResult(int execNumber, int outcome);
	}
	
	
	/** Info needed to host and execute an operation. */
	public interface Operation {
		/**
		 * @return short string that specifies the key prefix for this
		 *         operation, used to store its exec counter.
		 */
		String getKey();

		/**
		 * Check the conditions that must be verified for the operation to be
		 * executed, and possibly register the listener.
		 * 
		 * @param listener
		 *            instance that must be called back when conditions are
		 *            finally met
		 * @return true iff conditions currently match, false otherwise.
		 */
		boolean checkConditions(ConditionListener listener);

		/**
		 * Execute the task that constitutes this operation.
		 * 
		 * @param attemptNumber 
		 * 		number of the attempt, to be sent back through
		 * 		ExecCallback.onResult().
		 * @param execCallback instance that must be called back on the final 
		 * 		outcome of execution (e.g success or failure).
		 * @return true if execution did start, false otherwise.
		 */
		boolean execute(int attemptNumber, ExecCallback execCallback);

		/**
		 * Return a human-friendly label for the op, used for logs.
		 */
		String getName();

		/**
		 * Get the timeout in seconds. When it expires, the exec attempt is
		 * considered failed.
		 * 
		 * @return 0 if timeout is not needed, or a positive value, in seconds.
		 */
		int getTimeoutSecs();
	}

	/** Number of the last alarm request issued by any executor. */
	private static int requestCounter = 0;

	/** Number of this executor's last alarm request; only that one is honored. */
	private int lastRequestNumber = 0;

	// ACTUAL PARAMETERS
	//
	// Window after midnight, in hours, within which the first exec is
	// scheduled.
	private int afterMidnightHours;

	/** Max number of exec tries per day. */
	private int maxTries;

	/**
	 * Time interval between 2 tries, in milliseconds.
	 */
	private long retryIntervalMs;

	/** Range interval (+/-) for the retry interval variation, in milliseconds. */
	private long variationMs;

	private Context context;

	/**
	 * Operation to execute here (package accessible).
	 */
	Operation operation;

	private Logger logger;

	/** Wrapper on the params, null if no params manager was given. */
	private AlertParamsListener settings;

	/** Stored exec counter. */
	private ExecCounter counter;

	/** Current exec status. */
	private ExecStatus state;

	/**
	 * Next scheduled exec time. 0 if there is currently no scheduled exec.
	 */
	private long nextExecTime;

	/**
	 * End of day: last millisecond of today.
	 */
	public long endOfDayMillis;

	/** For the random variation of the start time of the next try. */
	private Random random;

	// Alarm pending intent
	private PendingIntent pendingIntent;

	// Timeout mechanism
	private Timer timer;
	private TimerTask timeoutTask;

	/** Operation abandon requested, but exec still running. */
	private boolean abandonRequested;

	// ====================================================
	private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context ctxt, Intent i) {
			// Only the alarm from the latest scheduleAt() is honored, and older pending alarms are
			// dropped. The default -1 never matches, since request numbers start at 1.
			int reqNumber = i.getIntExtra("requestNumber", -1);

			if (reqNumber == lastRequestNumber && isExecutable()) {
				// Passing this lets the operation call onConditionMatched() later, once the
				// conditions hold.
				if (operation.checkConditions(OnceTodayExecutor.this)) {
					execute();
				} else {
					log("Conditions NOK to execute op '%s' now", operation.getName());
					// Not counted as a failed attempt.
					scheduleRetry(false);
				}
			}
		}
	};

	/**
	 * Callback called by the operation when an exec attempt has completed.
	 */
	ExecCallback execCallback = new ExecCallback() {

		@Override
		public synchronized void onResult(int execNum, int execOutcome) {
			// A non-positive stored count means no attempt is current. An attempt number below the
			// stored one belongs to an earlier attempt, such as one that timed out.
			int stored = counter.getCount();
			
			// Only the current exec attempt is processed
			if (stored <= 0 || execNum < stored) {
				log("Ignored obsolete op exec attempt #%d (current is #%d).", execNum, stored);
				return;
			}

			try {
				// Cancels the timeout so it can't report a second outcome for this attempt.
				cancelTimeout();
			} catch (Exception e) {
				// NOP
			}

			switch (execOutcome) {
				case ExecOutcome.SUCCESS:
					state = ExecStatus.SUCCESS;
					// -2 persists the success, so a relaunch today restores SUCCESS.
					counter.setCount(-2);
					nextExecTime = 0;
					context.unregisterReceiver(alarmReceiver);
					timer.cancel();
					log("Operation successfully executed.");
					break;
				case ExecOutcome.RETRY:
					if (abandonRequested) {
						// Abandon requested during exec: no retry.
						state = ExecStatus.ABANDONED;
						// -3 persists the abandon for the rest of the day.
						counter.setCount(-3);
						nextExecTime = 0;
						releaseResources();
					} else {
						// No abandon requested => failed, but retry allowed
						// (if possible).
						state = ExecStatus.FAILURE_SO_FAR;
						scheduleRetry(true);
					}
					break;
				case ExecOutcome.FAILURE:
					state = ExecStatus.DEFINITIVE_FAILURE;
					// Setting the count to maxTries makes a relaunch today restore
					// DEFINITIVE_FAILURE.
					counter.setCount(maxTries); // no more attempts
					nextExecTime = 0;
					releaseResources();
					break;
				default:
					break;
			}
		}
	};

	void log(String template, Object... args) {
		logger.log("OnceTodayExecutor: " + template, args);
	}

	/** Release the alarm receiver and the timeout timer once a final state is reached. */
	private void releaseResources() {
		try {
			context.unregisterReceiver(alarmReceiver);
		} catch (IllegalArgumentException e) {
			// Already unregistered.
		}
		timer.cancel();
	}

	private void cancelTimeout() {
		if (timeoutTask != null) {
			timeoutTask.cancel();
			timeoutTask = null;
		}
		timer.purge();
	}

	/**
	 * Schedule another exec attempt, if the max number of tries isn't reached
	 * and the day isn't over.
	 * 
	 * @param execFailed
	 *            whether the previous exec attempt has failed
	 * 
	 * @return true iff another exec attempt could be scheduled.
	 */
	private boolean scheduleRetry(boolean execFailed) {
		int num = counter.getCount();

		if (num < 0) {
			// Pseudo exec number (abandoned, already successful...).
			return false;
		} else if (num >= maxTries) {
			// Time to give up for the day
			log("Op '%s': max nb of exec attempts (%d) reached => give up for today.", 
					operation.getName(), maxTries);
			state = ExecStatus.DEFINITIVE_FAILURE;
			nextExecTime = 0;
			releaseResources();
			return false;
		} else {
			// nextInt() needs a positive bound, so variationMs must be at least 1 ms. With 15 min
			// ± 5 min, the next attempt falls between about 10 and 20 minutes from now.
			long variation = random.nextInt((int) variationMs);
			long newNextExecTime = System.currentTimeMillis()
					+ (random.nextBoolean() ? variation + retryIntervalMs
							: retryIntervalMs - variation);
			// An attempt that would fall on or after the last millisecond of today is not
			// scheduled; the op is abandoned instead.
			if (newNextExecTime < endOfDayMillis) {
				// Day not over: schedule another attempt.
				if (execFailed) {
					log("Op '%s' failed, schedule next attempt...", operation.getName());
					state = ExecStatus.FAILURE_SO_FAR;
				}
				// This path is also used when conditions weren't met, and then the state is left
				// unchanged.
				scheduleAt(newNextExecTime);
				return true;
			} else {
				// No time left for retry. Abandon.
				log("Op '%s': no time left for another exec attempt today => give up.", 
						operation.getName());
				abandon();
				nextExecTime = 0;
				return false;
			}
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            It is kept in memory.
	 * @param params
	 *            params manager providing the config, or null to use default
	 *            values.
	 * @param op
	 *            Operation to execute. It is also kept in memory.
	 * @param logger
	 *            logger for trace messages.
	 */
	public OnceTodayExecutor(Context context, ParamsManager params, 
			Operation op, Logger logger) {
		// Get the initial params
		this.context = context;
		this.logger = logger;
		
		// Config needs
		if (params != null) {
			this.settings = new AlertParamsListener(params);

			// Initial load: load operation params & subscribe to changes
			loadConfig();
			// Later updates reload the config but don't reschedule an alarm that is already set.
			params.addUpdateListener(this);
		} else {
			// No params manager: use default config values.
			settings = null;
			// The defaults are: first try within 5 h after midnight, at most 5 tries, 15 min
			// between tries, varied by up to 5 min.
			configure(5, 5, 15, 5);
		}
		this.operation = op;

		// Read values from storage, if any.
		Calendar now = Util.getTodayStart();
		ExecCounter counter = new ExecCounter(this.context,
				this.operation.getKey(), now);
		int storedNum = counter.getCount();
		ExecStatus status;
		// Maps the persisted count back to a status. Positive counts are attempts already made
		// today.
		switch (storedNum) {
			case -3:
				status = ExecStatus.ABANDONED;
				break;
			case -2:
				status = ExecStatus.SUCCESS;
				break;
			case 0:
				status = ExecStatus.NOT_YET_EXECUTED;
				break;
			default:
				status = (storedNum < this.maxTries) ? ExecStatus.FAILURE_SO_FAR
						: ExecStatus.DEFINITIVE_FAILURE;
		}
		OperationState state = new OperationState(counter, status);
		this.counter = state.counterState;
		this.state = state.status;

		// ===========================================================
		nextExecTime = 0;
		int nominalDelay = afterMidnightHours;
		// start of today
		long dayStartMillis = now.getTimeInMillis(); 
		// The last millisecond of today. Retries and condition matches at or past it are refused.
		this.endOfDayMillis = Util.getTomorrowStartMillis() - 1;

		// In a final state no receiver, timer or alarm is set up, and random and timer stay null.
		if (isFinalState()) {
			log("constructor: op %s already in final state (%s), nothing to do.", operation.getName(), this.state);
		} else {
			// Random stuff + exec-related stuff init
			random = new Random();
			pendingIntent = null;
			// Only senders holding the app's signature permission (its own alarms) reach it.
			context.registerReceiver(alarmReceiver, new IntentFilter(
					"net.cyronor.android.g3watchdog.ACTION_OTE_ALARM_OFF"),
					"net.cyronor.android.g3watchdog.permission.INTERNAL_BROADCAST", null);
			timer = new Timer();
			timeoutTask = null;
			abandonRequested = false;

			// First exec at a random time before the end of the after
			// midnight window, or right now if it is over.
			long nextExecPlanned;
			long now2 = System.currentTimeMillis();
			// This is the time left in the after-midnight window. With a 5 h window at 02:00, 3 h
			// are left and the first try is set at a random time within them. After 05:00 the
			// alarm is set for now.
			long endOfDayDelay = dayStartMillis + nominalDelay * 3600000L
					- now2;
			if (endOfDayDelay > 0) {
				// The +1 makes the end of the window itself reachable. The int cast holds for
				// windows under about 596 hours.
				nextExecPlanned = now2 + random.nextInt((int) endOfDayDelay + 1);
			} else {
				nextExecPlanned = now2;
			}
			scheduleAt(nextExecPlanned);
		}
	}

	public final boolean isFinalState() {
		boolean isFinalState;
		switch (state) {
			case SUCCESS:
			case DEFINITIVE_FAILURE:
			case ABANDONED:
				isFinalState = true;
				break;
			default:
				isFinalState = false;
		}
		return isFinalState;
	}

	public final boolean isExecutable() {
		boolean isExecutable;
		switch (state) {
			case NOT_YET_EXECUTED:
			case FAILURE_SO_FAR:
				isExecutable = true;
				break;
			default:
				isExecutable = false;
		}
		return isExecutable;
	}

	public final void abandon() {
		if (!isFinalState()) {
			// While an exec runs, the callback turns a RETRY into ABANDONED. SUCCESS and FAILURE
			// still apply.
			if (state == ExecStatus.RUNNING) {
				// Exec underway: request abandon, but do not change status!
				abandonRequested = true;
			} else {
				cancelAlarm();
				state = ExecStatus.ABANDONED;
				// -3 persists the abandon, so a relaunch today restores ABANDONED.
				counter.setCount(-3);
				releaseResources();
			}
		}
	}

	/**
	 * Configure the executor with new values.
	 * 
	 * @param afterMidnightHours
	 * @param maxTries
	 * @param minutesBetweenTries
	 * @param variationInMinutes
	 */
	private void configure(int afterMidnightHours, int maxTries,
			int minutesBetweenTries, int variationInMinutes) {
		this.afterMidnightHours = afterMidnightHours;
		this.maxTries = maxTries;
		// The variation must stay below the interval so every retry lies in the future. The assert
		// is not checked when assertions are disabled.
		assert variationInMinutes < minutesBetweenTries;
		this.retryIntervalMs = minutesBetweenTries * 60000L;
		this.variationMs = variationInMinutes * 60000L;
	}

	/** Load config from the params. */
	private void loadConfig() {
		assert settings != null; // need this to reload config
		configure(
				settings.params.getIntParam("alix.ote.afterMidnightHours"),
				settings.params.getIntParam("alix.ote.maxTries"),
				settings.params.getIntParam("alix.ote.minutesBetweenTries"),
				settings.params.getIntParam("alix.ote.variationInMinutes"));
	}

	/**
	 * Cancel the existing alarm, if any.
	 */
	private void cancelAlarm() {
		// nextExecTime is 0 when no alarm is pending.
		if (nextExecTime != 0) { // next exec planned
			if (pendingIntent != null) {
				AlarmManager am = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				am.cancel(pendingIntent);
				pendingIntent = null;
			}
			nextExecTime = 0;
		}
	}

	/**
	 * Register an alarm at the specified time.
	 * 
	 * @param ms
	 */
	private void scheduleAt(long ms) {
		// Log
		log("execOpAt: %s: next exec scheduled @ %s",
			operation.getName(), Util.formatShortDateTimeMillis(ms));

		this.nextExecTime = ms;

		// Then schedule it
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(
				"net.cyronor.android.g3watchdog.ACTION_OTE_ALARM_OFF");
		// Request number, checked by the alarm receiver.
		lastRequestNumber = ++requestCounter;
		i.putExtra("requestNumber", lastRequestNumber);
		// The request code equals the request number, so each alarm gets its own PendingIntent
		// instead of replacing an earlier one. The receiver ignores the stale ones.
		pendingIntent = PendingIntent.getBroadcast(context, lastRequestNumber, i,
				0);
		am.set(AlarmManager.RTC_WAKEUP, nextExecTime, // when to fire the alarm
				pendingIntent);

	}

	@Override
	public final void onParamsUpdated(Context context,
			Map<String, String> oldMap, Map<String, String> newMap) {
		// If config params were updated, load new values.
		loadConfig();
	}

	/** Attempt to execute the operation. */
	private void execute() {
		if (isExecutable()) {
			// Can exec, increment counter
			int attemptNumber = counter.increment();
			// -3 means the counter couldn't be persisted, so the attempt is not started.
			if (attemptNumber == -3) {
				// Counter couldn't be incremented, ABANDON
				state = ExecStatus.ABANDONED;
				releaseResources();
			} else {
				state = ExecStatus.RUNNING;
				 
				int timeoutSecs = operation.getTimeoutSecs();
				if (timeoutSecs > 0) {
					// The timeout carries this attempt number, so onResult() ignores a late
					// timeout for an older attempt.
					timeoutTask = new TimeoutTask(this, attemptNumber);
					timer.schedule(timeoutTask, timeoutSecs * 1000L);
				}
				String opName = operation.getName();
				log("Start %s exec #%d of op '%s'", 
						"async.",
						attemptNumber, opName);
				try {
					// An attempt that did not start is handled as a retry outcome. Otherwise only
					// the callback or the timeout ends the RUNNING state.
					if (!operation.execute(attemptNumber, execCallback)) {
						execCallback.onResult(attemptNumber, ExecOutcome.RETRY);
					}
				} catch (Exception e) {
					// If unexpected error, just do as if a retry outcome
					// were returned.
					log("Exec #%d of op '%s' crashed: %s", attemptNumber, opName, e);
					execCallback.onResult(attemptNumber, ExecOutcome.RETRY);
				}
			}
		}
	}

	@Override
	public final void onConditionMatched() {
		// Cancelled first so the pending alarm can't trigger a second execution.
		cancelAlarm();
		if (System.currentTimeMillis() < endOfDayMillis) {
			if (isExecutable()) {
				log("Pre-condition now matched, execute op '%s' right now", 
						operation.getName());
				execute();
			} else {
				log("Pre-condition now matched, but op '%s' state (%s) not executable => ignored", 
						operation.getName(), state);
			}
		} else {
			log("Pre-condition now matched, but end of day reached => ignored");
			// Past the end of the day a match is of no use. abandon() persists -3 unless an exec
			// is running.
			abandon();
		}
	}
}
