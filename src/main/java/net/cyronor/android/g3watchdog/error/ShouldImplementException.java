/*
 * Exception signalling that a method has to be overridden in a subclass; it logs a fixed message
 * under the given tag.
 */
package net.cyronor.android.g3watchdog.error;

public class ShouldImplementException extends G3WatchdogException
{
  private static final String SHOULD_IMPLEMENT_IN_DERIVED_CLASSES = "Method should be implemented by derived classes";
  private static final long serialVersionUID = 2894528969518256185L;

  public ShouldImplementException(String logTag) {
    super(logTag, SHOULD_IMPLEMENT_IN_DERIVED_CLASSES);
  }
}
