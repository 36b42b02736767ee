package net.cyronor.android.g3watchdog.data;

import android.content.Context;
import android.util.Log;

import net.cyronor.android.g3watchdog.AlertParamsListener;
import net.cyronor.android.g3watchdog.ParamsManager;
import net.cyronor.android.g3watchdog.net.HttpHelper;
import net.cyronor.android.g3watchdog.net.ServerProxy;
import net.cyronor.android.g3watchdog.util.ConditionListener;
import net.cyronor.android.g3watchdog.util.OnceTodayExecutor;
import net.cyronor.android.g3watchdog.util.Util;

/**
 * Uploads the collector's finished days to the statistics server once a day, and then updates
 * the parameters from the server's answer. It is made with the {@link AnalyticsCollector}.
 */
public final class AnalyticsManager {
	// static
	private static final String TAG = "3gw.AnalyticsManager";

	/** Receives trace messages (String.format template and arguments). */
	public interface Logger {
		void log(String fmt, Object... args);
	}

	private static final Logger LOGGER = new Logger() {
		@Override
		public void log(String fmt, Object... args) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, String.format(fmt, args));
			}
		}
	};

	private static AnalyticsManager instance = null;

	/** The collector's data that is not stored yet. */
	public final class PendingStats {
		/** Writes the collector's data. */
		public void flush() {
			collector.saveTodayData();
		}
	}

	// fields
	public Context context;
	public AnalyticsCollector collector;
	public PendingStats pendingStats;

	/** Today's upload, and the ISO date of its day. */
	private OnceTodayExecutor upload;
	private String uploadDay;

	// public methods
	/** Returns the manager, or null before the app created its collector. */
	public static synchronized AnalyticsManager peekInstance() {
		return instance;
	}

	/** Returns the manager. @throws IllegalStateException before the app created its collector. */
	public static AnalyticsManager requireInstance() {
		AnalyticsManager manager = peekInstance();
		if (manager == null) {
			throw new IllegalStateException("no analytics collector created yet");
		}
		return manager;
	}

	/**
	 * Plans today's upload, which runs once a day at the time its executor picks; later calls the
	 * same day do nothing.
	 */
	public synchronized void scheduleUpload() {
		String today = Util.formatIsoDate(Util.getTodayStart());
		if (upload != null) {
			if (today.equals(uploadDay)) {
				return;
			}
			upload.abandon();
		}
		uploadDay = today;
		upload = new OnceTodayExecutor(context, ParamsManager.getInstance(context),
			new UploadOperation(), LOGGER);
	}

	// package methods
	/** Makes the manager of a newly created collector, with the application context. */
	static synchronized void create(Context context, AnalyticsCollector collector) {
		instance = new AnalyticsManager();
		instance.context = context;
		instance.collector = collector;
		instance.pendingStats = instance.new PendingStats();
	}

	// private
	private AnalyticsManager() {
	}

	/**
	 * Posts the finished days to the statistics server, then asks it for the parameters. A
	 * network or server error is retried later; any other refusal ends today's upload.
	 */
	private final class UploadOperation implements OnceTodayExecutor.Operation {
		@Override
		public String getKey() {
			return "upload";
		}

		@Override
		public boolean checkConditions(ConditionListener listener) {
			return true;
		}

		@Override
		public boolean execute(final int attemptNumber,
			final OnceTodayExecutor.ExecCallback execCallback) {
			final ServerProxy server = new ServerProxy(context);
			collector.getCurrentDayData();
			final String days = collector.getPendingDays();
			if (days.length() == 0) {
				requestParams(server, attemptNumber, execCallback);
			} else {
				server.requestData(days, 3, AlertParamsListener.environment,
					new HttpHelper.ResponseCallback() {
						@Override
						public void onResponse(HttpHelper.HttpResult result) {
							if (result.ok) {
								collector.removePendingDays(days);
								requestParams(server, attemptNumber, execCallback);
							} else {
								execCallback.onResult(attemptNumber, outcome(result));
							}
						}
					});
			}
			return true;
		}

		@Override
		public String getName() {
			return "upload";
		}

		@Override
		public int getTimeoutSecs() {
			return new AlertParamsListener(ParamsManager.getInstance(context))
				.getMaxExecTimeSecs();
		}

		private void requestParams(ServerProxy server, final int attemptNumber,
			final OnceTodayExecutor.ExecCallback execCallback) {
			server.requestParams(3, AlertParamsListener.environment,
				new HttpHelper.ResponseCallback() {
					@Override
					public void onResponse(HttpHelper.HttpResult result) {
						if (result.ok) {
							ParamsManager.getInstance(context).updateParams(result.content);
							execCallback.onResult(attemptNumber,
								OnceTodayExecutor.ExecOutcome.SUCCESS);
						} else {
							execCallback.onResult(attemptNumber, outcome(result));
						}
					}
				});
		}

		/** Network (666) and server (5xx) errors are retried. */
		private int outcome(HttpHelper.HttpResult result) {
			LOGGER.log("upload: %s", result);
			return result.statusCode == 666 || result.statusCode >= 500
				? OnceTodayExecutor.ExecOutcome.RETRY : OnceTodayExecutor.ExecOutcome.FAILURE;
		}
	}
}



// vim: fdm=syntax fdl=1
