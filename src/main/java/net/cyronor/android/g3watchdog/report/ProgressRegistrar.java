/*
 * Registration hook for a UsageProgressListener; implementations decide what the boolean result
 * means.
 */
package net.cyronor.android.g3watchdog.report;

public interface ProgressRegistrar {
  boolean register(UsageProgressListener l);
}
