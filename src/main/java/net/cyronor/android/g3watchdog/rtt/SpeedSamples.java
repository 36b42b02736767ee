package net.cyronor.android.g3watchdog.rtt;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds traffic speed samples for the last <em>periodSeconds</em> seconds.
 */
public final class SpeedSamples {

    public static final class Sample {
        
        /**
         * SpeedGraph plots these values as per-second rates.
         */
        long received; // bytes
        long transmitted; // bytes
        long timestamp; // ms (epoch time)

        /**
         * Constructor for actual samples.
         * @param rcv Received: B/s
         * @param tx Transmitted: B/s
         * @param timestamp sample timestamp (ms)
         */
        public Sample(long rcv, long tx, long timestamp) {
            this.received = rcv;
            this.transmitted = tx;
            this.timestamp = timestamp;
        }
    }


    private String name;
    private String prefsKey;
    private Context context;
    public int periodSeconds;

    private ArrayList<Sample> samples;

    public SpeedSamples(Context context, String name, int periodSeconds) {
        this.name = name;
        this.prefsKey = "SPEED_SAMPLES_" + name;
        this.context = context;
        this.periodSeconds = periodSeconds;
        this.samples = new ArrayList<Sample>();
    }
    /**
     * Get samples. Return value is a copy of current samples state (no modification
     * of the list concurrently with caller's traversal).
     */
    public final synchronized List<Sample> getSamples() {
        // Only the list is copied. Caller and holder share the Sample objects.
        return new ArrayList<Sample>(samples);
    }

    /**
     * Clear all samples.
     */
    public final synchronized void clear() {
        samples.clear();
    }

    /**
     * Add a sample, then drop expired samples.
     * @param rcv Received: B/s
     * @param tx Transmitted: B/s
     * @param ts sample timestamp (ms)
     */
    public final synchronized void addSample(long rcv, long tx, long ts) {
        samples.add(new Sample(rcv, tx, ts));
        // Expiry is judged against the current time, not against ts.
        removeExpired(System.currentTimeMillis());
    }

    /**
     * Remove samples older than <em>periodSeconds</em>. Can be safely called from
     * a separate thread.
     */
    public final synchronized void removeExpired(long timestamp) {
        // Example: 60 s at timestamp 100000 ms gives min = 40000, so older samples are removed.
        long min = timestamp - periodSeconds * 1000;
        // Stops at the first sample that is not expired. This relies on samples being added in
        // timestamp order, so an older sample appearing after a newer one is kept.
        for (Iterator<Sample> it = samples.iterator(); it.hasNext(); ) {
            if (it.next().timestamp < min) {
                it.remove();
            }
            else {
                break;
            }
        }
    }
}
