/*
 * Reads per-uid traffic counters from the kernel's /proc/uid_stat tree as a UsageSource. The
 * constructor checks once whether that directory is readable and caches the answer. getUsage then
 * returns null if it was not readable, a zero pair for a uid without a subdirectory, and otherwise
 * received and sent bytes, each summed over TCP and UDP.
 */
package net.cyronor.android.g3watchdog.net;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Source of usage statistics exposed by /proc/uid_stat.
 */
public final class ProcUidStatsSource implements UsageSource
{
    /**
     * Every getUsage call for a uid without stats returns this same array instance, so a caller
     * writing into it would change later results.
     */
    private static final long zeroStats[] = new long[] {0, 0};
    
    private File uidStatDir;
    private boolean available; 

    public ProcUidStatsSource()
    {
        uidStatDir = new File("/proc/uid_stat");
        // Checked only here; an instance created while the directory was unreadable keeps
        // reporting unavailable.
        available = uidStatDir.isDirectory() && uidStatDir.canRead();
    }
    
    public String getName()
    {
        return "ProcUidStats";
    }

    /**
     * Note that we also return negative if we can't read /proc/uid_stat.
     */
    public boolean isAvailable()
    {
        return available;
    }

    public boolean isSupported()
    {
        return true;
    }

    public long[] getUsage(int uid)
    {
        long[] usage;
        
        if (!available)
        {
            usage = null;
        }
        else
        {
            File uidDir = new File(uidStatDir, Integer.toString(uid));
            if (!uidDir.isDirectory())
            {
                usage = zeroStats;
            }
            else
            {
                long tcpRcv = readStat(uidDir, "tcp_rcv");
                long udpRcv = readStat(uidDir, "udp_rcv");
                long tcpSnd = readStat(uidDir, "tcp_snd");
                long udpSnd = readStat(uidDir, "udp_snd");
        
                // Example: tcp_rcv 1000 and udp_rcv 24 give 1024 received; a counter that cannot
                // be read counts as 0.
                usage = new long[] {tcpRcv + udpRcv, tcpSnd + udpSnd};
            }
        }
        
        return usage;
    }

    /**
     * Extract a single stat. 
     * 
     * @return requested stat. If the file can't be read, 0 is returned
     *   (read errors are logged).
     */
    private static long readStat(File uidDir, String statName)
    {
        File file = new File(uidDir, statName);
        BufferedReader br;

        long value = 0;

        try
        {
            // An unreadable counter file returns 0 without logging; only I/O failures while
            // opening or reading are logged.
            if (!file.canRead())
            {
                return 0;
            }
            
            br = new BufferedReader(new FileReader(file));

            try
            {
                // Only the first line of the file is parsed, as a decimal long.
                value = Long.valueOf(br.readLine());
            }
            finally
            {
                br.close();
            }
        }
        catch (IOException e)
        {
            Log.w("3gw.ProcUidStats", String.format(
                    "getStat: can't read file %s (%s) => assume 0",
                    file.getPath(), e));
        }

        return value;
    }
}
