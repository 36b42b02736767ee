package net.cyronor.android.g3watchdog.error;

import android.util.Log;

/**
 * In addition to throwing the exception, log the associated error message.
 * <p>This allows to provide better error information while keeping the code clean,
 * with a single line for exception throwing and logging.
 * <p>example:
 * <pre><code>
 * 	try {
 * 		// ...
 * 	}
 * 	catch(SomeException e) {
 * 		throw new LoggedException(e, TAG, "No data record found for number %s", number);
 * 	}
 * </code></pre>
 */
public class LoggedException extends RuntimeException
{
	/**
	 * In the constructor, pass this constant as <code>tag</code> parameter value
	 * to prevent the error to be logged.
	 */
	public static final String NO_TAG = null;

	/**
	 * Tag to pass as <code>tag</code> parameter value when the caller has no own tag.
	 */
	public static final String DEFAULT_TAG = "3gw";

	/**
	 * Constructor without message, nothing is logged
	 */
	public LoggedException() {
	}

	/**
	 * If you provide an exception object, it will be used as a cause of the error and included
	 * in the generated message.
	 * @param e Exception cause
	 * @param tag Associated Log source tag (can be {@link LoggedException#NO_TAG} to prevent logging)
	 * @param msg Error message (may contain <code>String.format</code> placeholders)
	 * @param args Optional arguments to be formatted
	 */
	public LoggedException(final Throwable e, final String tag, final String msg, final Object... args) {
		// The message is the formatted text, a colon, then the cause's message, e.g. "No data
		// record found for number 42: timeout". A cause with no message appends "null".
		super(String.format(msg, args) + ": " + e.getMessage(), e);
		// NO_TAG is null, so passing any null tag skips logging. Otherwise the full composed
		// message is logged.
		if (tag != NO_TAG) {
			Log.e(tag, this.getMessage()); // Note: NO_TAG was tested on *reference* not *content* of 'tag'
		}
	}

	/**
	 * @param tag Associated Log source tag (can be {@link LoggedException#NO_TAG} to prevent logging)
	 * @param msg Error message (may contain <code>String.format</code> placeholders)
	 * @param args Optional arguments to be formatted
	 */
	public LoggedException(final String tag, final String msg, final Object... args) {
		// msg always goes through String.format, even with no args, so a literal percent sign must
		// be written as %%.
		super(String.format(msg, args));
		if (tag != NO_TAG) {
			Log.e(tag, this.getMessage()); // Note: NO_TAG was tested on *reference* not *content* of 'tag'
		}
	}
}
