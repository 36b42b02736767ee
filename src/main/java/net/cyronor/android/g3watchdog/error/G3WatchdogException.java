/*
 * Unchecked exception whose constructors build the message with String.format and log it at error
 * level under the given tag before the exception is created. A null tag skips the logging.
 */
package net.cyronor.android.g3watchdog.error;

import android.util.Log;

public class G3WatchdogException extends RuntimeException
{
  private static final long serialVersionUID = -6430637222214949486L;
  
  public G3WatchdogException() {
  }
  
  public G3WatchdogException(Throwable cause, String logTag, String format, Object...args) {
    super(formatAndLogWithCause(cause, logTag, format, args), cause);
  }

  private static String formatAndLogWithCause(Throwable cause, String logTag, String format, Object...args) {
    // The cause's message is appended, e.g. format "read %s" with arg "f" and cause message "EOF"
    // gives "read f: EOF"; the cause must not be null.
    String errMsg = String.format(format, args) + ": " + cause.getMessage();
    if (logTag != null)
      Log.e(logTag, errMsg);
    return errMsg;
  }
  
  public G3WatchdogException(String logTag, String format, Object...args) {
    super(formatAndLog(logTag, format, args));
  }
  
  private static String formatAndLog(String logTag, String format, Object...args) {
    String errMsg = String.format(format, args);
    if (logTag != null)
      Log.e(logTag, errMsg);
    return errMsg;
  }
}
