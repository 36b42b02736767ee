package net.cyronor.android.g3watchdog.net;

/**
 * Source of data about cumulative apps data usage, likely to come from different APIs.
 */
public interface UsageSource {

    // === PUBLIC INTERFACE ===

    /**
     * Name of the data source.
     */
    String getName();

    /**
     * Is source supported in current OS version ? Supported does not mean "available";
     * see {@link #isAvailable()}.
     */
    boolean isSupported();

    /**
     * Are calls to source's methods currently able to return data ?
     * A regular caller will normally simply start something like:<br>
     * <pre>if (!source.isAvailable()) return [...];</pre>
     */
    boolean isAvailable();

    /**
     * Get apps data usage from the given source. Return an array containing data usage in
     * <code>long[] {rx, tx}</code> data structure, or return null if source is not available,
     * i.e. when <code>{@link #isAvailable()}</code> returns <code>false</code>.
     */
    long[] getUsage(int appUid);

}
