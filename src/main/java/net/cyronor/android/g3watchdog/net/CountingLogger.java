package net.cyronor.android.g3watchdog.net;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.cyronor.android.g3watchdog.error.LoggedException;
import net.cyronor.android.g3watchdog.util.Util;

/**
 * Specialized text logger for counting data, useful for debugging.<br />
 * The logger appends counting snapshots as records to a CSV file. The file is opened
 * only when some data is to be written, and is truncated to its latest lines when it
 * grows too big.
 */
public final class CountingLogger {
    private String fileName;
    private BufferedWriter writer;
    private File file;
    private boolean disabled;
    private boolean quiet;
    private int lineCount;
    private Snapshot lastSnapshot;

    /**
     * Public constructor. <code>Quiet</code> mode is on by default.
     */
    public CountingLogger(String fileName) {
        this.fileName = fileName;
        quiet = true;
        writer = null;
        disabled = false;
        lineCount = 0;
        lastSnapshot = null;
    }

    /**
     * Append a raw text entry. Text must not contain new lines. Format is "<time>,<msg>".
     */
    public final void appendEntry(Context context, String msg) {
        if (ensureOpen(context)) {
            writeLine(String.format("%s,%s", Snapshot.timeFormat.format(new Date()), msg));
        }
    }

    /**
     * Writes the snapshot as a CSV line, opening the file as needed, unless it equals
     * the previously logged snapshot.
     */
    public final void logSnapshot(Context context, Snapshot nextSnapshot) {
        if (ensureOpen(context)) {
            // write CSV headers before the first values line
            if (null == lastSnapshot) {
                writeLine("time,rx[Ns]Bytes,rxVariation,tx[Ns]Bytes,txVariation,rxLast|rxNsDay,txLast|txNsDay,deltaCounted,mobileCx,wifiCx,tethering,mobileCountingMethod,iface,tetheredIfaces");
            }
            // else write CSV values line only if anything changed
            if (!nextSnapshot.equals(lastSnapshot)) {
                // variations are only meaningful against a snapshot with the same counting method
                String rxTrend;
                String txTrend;
                if (lastSnapshot != null && nextSnapshot.countingMethod == lastSnapshot.countingMethod) {
                    rxTrend = Snapshot.trend(nextSnapshot.rxBytes, lastSnapshot.rxBytes);
                    txTrend = Snapshot.trend(nextSnapshot.txBytes, lastSnapshot.txBytes);
                } else {
                    rxTrend = " ";
                    txTrend = " ";
                }
                // general case
                String line = String.format("%s,%s,%s,%s,%s,%d,%d,%d,%s,%s,%s,%s,%s,%s",
                        Snapshot.timeFormat.format(new Date(nextSnapshot.timestamp)), // time
                        Long.toString(nextSnapshot.rxBytes), // rx
                        rxTrend, // rxVariation
                        Long.toString(nextSnapshot.txBytes), // tx
                        txTrend, // txVariation
                        nextSnapshot.rxLast, // rxLast
                        nextSnapshot.txLast, // txLast
                        nextSnapshot.deltaCounted, // deltaCounted
                        (nextSnapshot.mobileCx != -1) ? (NetTypes.networkTypeName(nextSnapshot.mobileCx) + (NetTypes.isRoaming(context) ? "/R" : "")) : "-", // mobileCx
                        (nextSnapshot.wifi) ? "Wifi" : "-", // wifiCx
                        (nextSnapshot.tethering == null) ? "?" : ((nextSnapshot.tethering == 0) ? "-" : ("" + // tethering
                                ((nextSnapshot.tethering & 1) != 0 ? "WT" : "")
                                        + ((nextSnapshot.tethering & 2) != 0 ? (((nextSnapshot.tethering & 1) != 0 ? "+" : "") + "UT") : "")
                                        + ((nextSnapshot.tethering & 4) != 0 ? (((nextSnapshot.tethering & (2 | 1)) != 0 ? "+" : "") + "BT") : ""))),
                        Snapshot.methodLabel(nextSnapshot.countingMethod), // counting method
                        nextSnapshot.iface, // iface = APN name or WiFi SSID name
                        nextSnapshot.tetheredIfaces); // tetheredIfaces
                writeLine(line);
                // save
                lastSnapshot = nextSnapshot;
            }
        }
    }

    /**
     * Build a snapshot of the current data counting state.
     */
    public static Snapshot createSnapshot(Context c, long rx, long tx, long rxLast, long txLast, long delta) {
        // set with associated network operator name iff local counting methods is used
        boolean nsavailable = NetworkMonitor.isNetworkStatsAvailable(c);
        boolean useTrafficStats = NetworkMonitor.shouldUseTrafficStats(c);
        boolean useProcFile = !useTrafficStats;
        boolean wifiConnected = NetTypes.isWifiConnected(c);
        int mobileCx = -1;
        String iface = null;
        if (NetTypes.isMobileConnected(c)) {
            mobileCx = NetTypes.mobileSubtype(NetTypes.getNetworkType(c));
            if (useProcFile && !nsavailable) {
                iface = NetTypes.getMobileOperatorName(c);
            }
        } else {
            if (wifiConnected && !nsavailable) {
                iface = NetTypes.getWifiName(c);
            }
        }

        // which counting method is used ?
        int countingMethod = (nsavailable ? NetworkMonitor.ModeCodes.NETWORK_STATS : (useProcFile ? NetworkMonitor.ModeCodes.PSEUDO_FILES : NetworkMonitor.ModeCodes.TRAFFIC_STATS));


        // Tethering
        TetherTracker tetherTracker = TetherTracker.getInstance(c);
        Integer tetherState = tetherTracker.state;

        // Tethered interfaces
        String ifaces = (tetherState == null) ? "?" : ((tetherState == 0) ? "-" : ("" +
                ((tetherTracker.wifiInterface != null) ? tetherTracker.wifiInterface : "") +
                ((tetherTracker.usbInterface != null) ? (((tetherTracker.wifiInterface != null) ? "+" : "") + tetherTracker.usbInterface) : "") +
                ((tetherTracker.bluetoothInterface != null) ? ((((tetherTracker.wifiInterface != null) || (tetherTracker.usbInterface != null)) ? "+" : "") + tetherTracker.bluetoothInterface) : "")));

        // build snapshot
        return new Snapshot(rx, tx, rxLast, txLast, delta, mobileCx, wifiConnected, tetherState, countingMethod, iface, ifaces);
    }

    //--------------------------------------------------------------------- PRIVATE METHODS

    /**
     * Opens the file writer if needed and initializes the line counter when the writer
     * is created. Truncates the file when it has too many lines. Returns false if the
     * logger is disabled or the writer can't be opened.
     */
    private boolean ensureOpen(Context context) {
        if (disabled) {
            return false;
        } else {
            // use writer to test if open status
            if (writer == null) {
                if (!openWriter(context)) {
                    return false;
                }
                lineCount = readLines().size();
            }
            // check whether truncation is required
            if (lineCount > 1000) {
                truncate();
            }
        }
        return true;
    }

    /**
     * Opens the writer in append mode. In case of failure the logger is disabled, and the
     * error is either logged (quiet mode) or thrown. Returns true if the writer was opened.
     */
    private boolean openWriter(Context context) {
        file = Util.getPrivateFile(context, fileName);
        try {
            writer = new BufferedWriter(new FileWriter(file, true)); // true for append mode
        } catch (IOException e) {
            writer = null;
            disabled = true;
            String msg = String.format("Can't create writer for %s: %s", fileName, e);
            if (quiet) {
                if (Log.isLoggable("3gw.countingLogger", Log.WARN))
                    Log.w("3gw.countingLogger", msg);
            } else {
                throw new LoggedException("3gw.countingLogger", msg);
            }
        }
        return !disabled;
    }

    /**
     * Write a line.
     */
    private synchronized void writeLine(String line) {
        try {
            writer.write(line + "\n");
            writer.flush();
            lineCount++;
        } catch (IOException e) {
            String msg = String.format("Can't write to %s: %s", fileName, e);
            if (!quiet && Log.isLoggable("3gw.countingLogger", Log.WARN))
                Log.w("3gw.countingLogger", msg);
        }
    }

    /**
     * Truncate log file to its last 750 lines if it has more than 1000 lines.
     * Return true if the file needed truncating.
     * <p>
     *
     */
    private synchronized boolean truncate() {
        List<String> lines = readLines();
        int totalLines = lines.size();
        boolean needsTruncating = totalLines > 1000;
        if (needsTruncating) {
            int firstKept = totalLines - 750;
            BufferedWriter w;
            try {
                w = new BufferedWriter(new FileWriter(file));
                try {
                    for (int i = firstKept; i < totalLines; i++) {
                        w.write(lines.get(i) + "\n");
                    }
                    lineCount = 750;
                } finally {
                    w.close();
                }
            } catch (IOException e) {
                String msg = String.format("Can't truncate %s: %s", fileName, e);
                if (!quiet && Log.isLoggable("3gw.countingLogger", Log.WARN))
                    Log.w("3gw.countingLogger", msg);
            }
        }
        return needsTruncating;
    }

    /**
     * Return a string containing the tail from the log file, truncated to the last count lines.
     * This method is thread safe. Returns an empty string if file does not exist.
     * <p>
     *
     */
    public final synchronized String tail(int count) {
        StringBuilder sb = new StringBuilder();
        int totalLines = readLines().size();
        int firstKept = totalLines - count;
        int i = 0;
        for (String line : readLines()) {
            if (i++ >= firstKept) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Read all lines from log file. Return empty list if exception occurs.
     * <p>
     *
     */
    private synchronized List<String> readLines() {
        List<String> lines = new ArrayList<String>();
        // if file exists on disk (i.e. it has already been written)
        // then read existing lines
        if (file != null && file.exists()) {
            try {
                FileReader r = new FileReader(file);
                try {
                    BufferedReader br = new BufferedReader(r);
                    try {
                        String line;
                        while ((line = br.readLine()) != null) {
                            lines.add(line);
                        }
                    } finally {
                        br.close();
                    }
                } finally {
                    r.close();
                }
            } catch (IOException e) {
                String msg = String.format("Can't read from %s: %s", fileName, e);
                if (!quiet && Log.isLoggable("3gw.countingLogger", Log.WARN))
                    Log.w("3gw.countingLogger", msg);
            }
        }
        return lines;
    }

    // === static nested class ===

    /**
     * <p>
     * Short lived info about data counted, logged by {@link CountingLogger}.
     * <p>
     */
    public static final class Snapshot {
        // static attribs
        static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

        // instance attribs
        long timestamp, rxBytes, txBytes, rxLast, txLast, deltaCounted;
        int mobileCx, countingMethod;
        boolean wifi;
        Integer tethering;
        String iface, tetheredIfaces;

        // === public interface ===

        {
            timestamp = System.currentTimeMillis();
        }


        /**
         * Public constructor.
         * <p>
         * A null iface or tetheredIfaces is converted to "-".
         * <p>
         */
        public Snapshot(long rx, long tx, long rxLast, long txLast, long delta, int mobileCx, boolean wifi, Integer tethering, int countingMethod, String iface, String tetheredIfaces) {
            this.rxBytes = rx;
            this.txBytes = tx;
            this.rxLast = rxLast;
            this.txLast = txLast;
            this.deltaCounted = delta;
            this.mobileCx = mobileCx;
            this.wifi = wifi;
            this.tethering = tethering;
            this.countingMethod = countingMethod;
            this.iface = (iface == null) ? "-" : iface;
            this.tetheredIfaces = (tetheredIfaces == null) ? "-" : tetheredIfaces;
        }

        @Override
        public final String toString() {
            return String.format("%d,%d,%d,%d,%d,%d,%s,%d,%s,%s", rxBytes, txBytes, rxLast, txLast, mobileCx, wifi ? 1 : 0, (tethering != null) ? tethering : "?", countingMethod-1, iface, tetheredIfaces);
        }

        //------------------------------------------------------------------ PRIVATE METHODS

        static String methodLabel(int countingMethod) {
            if (countingMethod == NetworkMonitor.ModeCodes.PSEUDO_FILES) {
                return "PF";
            }
            if (countingMethod == NetworkMonitor.ModeCodes.TRAFFIC_STATS) {
                return "TS";
            }
            return "NS";
        }

        static String trend(long n, long previous) {
            if (n > previous) return "+";
            if (n < previous) return "---";
            if (n == previous) return "=";
            long diff = previous - n;
            return (diff > 5 * 40 * 1024 * 1024) ? "+++" : "+";
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof Snapshot)) {
                return false;
            }
            Snapshot other = (Snapshot) o;
            return other.rxBytes == rxBytes && other.txBytes == txBytes && other.mobileCx == mobileCx && other.wifi == wifi && other.tethering == tethering && other.countingMethod == countingMethod && other.iface.equals(iface) && other.tetheredIfaces.equals(tetheredIfaces);
        }
    }

}
