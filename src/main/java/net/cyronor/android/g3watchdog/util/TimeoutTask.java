package net.cyronor.android.g3watchdog.util;

import java.util.TimerTask;

/**
 * TimerTask that marks an exec attempt as failed when it times out.
 */
final class TimeoutTask extends TimerTask {
	/** References to the parent executor. */
	final OnceTodayExecutor executor;

	final int attempt;

	/** Constructor. */
	TimeoutTask(OnceTodayExecutor executor, int attempt) {
		this.executor = executor;
		this.attempt = attempt;
	}

	/**
	 * Runs on the Timer thread and reports RETRY for its own attempt, so a later attempt already
	 * started ignores it.
	 */
	@Override
	public final void run() {
		executor.log("Exec of op '%s' timed out => considered failed.",
				executor.operation.getName());
		executor.execCallback.onResult(attempt, OnceTodayExecutor.ExecOutcome.RETRY);
	}
}
