package net.cyronor.android.g3watchdog.util;

/**
 * Basic result + detail string pair. Reusable for building function call
 * return values.
 */
public final class Result {
	public boolean success;
	public String message;

	/**
	 * Constructor. Creates a "false + null" result.
	 */
	public Result() {
		// Starts as a failure with no message until the caller sets the public fields.
		success = false;
		message = null;
	}

	public Result(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	/** OK Result constant for convenience. */
	public static Result OK_RESULT = new Result(true, "OK");
}
