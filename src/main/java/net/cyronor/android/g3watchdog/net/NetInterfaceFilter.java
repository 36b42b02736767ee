package net.cyronor.android.g3watchdog.net;

import java.io.File;
import java.io.FileFilter;

/**
 * Net interface filter, used to get a list of all network interfaces. 
 */
final class NetInterfaceFilter implements FileFilter
{
    /**
     * Used to filter a directory listing of interfaces. The "statistics" entry must exist, or the
     * interface has no counters to read and is skipped.
     */
    public final boolean accept(File dir)
    {
        // Accept interface directories having statistics, except loopback,
        // dummy and sit0 interfaces.
        if (dir.isDirectory())
        {
            String name = dir.getName();
            if (!name.equals("lo") &&
                !name.startsWith("dummy") &&
                !name.equals("sit0"))
            {
                File statsFile = new File(dir, "statistics");
                return statsFile.exists();
            }
        }
        
        return false;
    }
}
