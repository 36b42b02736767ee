/*
 * Registration hook for a UsageReportListener; implementations decide what the boolean result
 * means.
 */
package net.cyronor.android.g3watchdog.report;

public interface ListenerRegistrar {
  boolean register(UsageReportListener l);
}
