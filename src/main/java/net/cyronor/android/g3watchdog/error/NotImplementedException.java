package net.cyronor.android.g3watchdog.error;

/**
 * The exception to call when a method should be implemented by derived classes.
 *
 */
public final class NotImplementedException extends LoggedException {
	/**
	 * @param tag Associated Log source tag
	 */
	public NotImplementedException(final String tag) {
		// A null tag suppresses logging here, since it equals NO_TAG.
		super(tag, "Method should be implemented by derived classes");
	}
}
