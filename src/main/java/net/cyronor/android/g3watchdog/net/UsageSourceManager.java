package net.cyronor.android.g3watchdog.net;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One entry point for data usage by app sources. Sources are filtered by availability
 * and ordered by preference here.
 */
public final class UsageSourceManager {

    //--------------------------------------------------------------------------- STATIC ATTRIBS

    /**
     * Singleton instance.
     *
     */
    private static UsageSourceManager instance = null;

    //---------------------------------------------------------------------- PRIVATE ATTRIBS

    private Map<String, UsageSource> sourcesByName;

    //---------------------------------------------------------------------- PUBLIC PROPERTIES

    /**
     * Available data sources, in order of preference, initialized in constructor.
     *
     */
    public List<UsageSource> sources;

    /**
     * Primary (most preferred available) source.
     *
     */
    private UsageSource primary;

    //====================================================================== CONSTRUCTOR(S)

    /**
     * Return or create the single instance of this singleton.
     *
     */
    public static UsageSourceManager getInstance(Context c) {
        if (instance == null) {
            instance = new UsageSourceManager(c);
        }
        return instance;
    }

    /**
     * Create a new instance. See inline comments for initialization code.
     *
     */
    private UsageSourceManager(Context c) {
        // build initial sources structure
        sourcesByName = new HashMap<String, UsageSource>();
        register(new TrafficStatsSource());
        register(new ProcUidStatsSource());
        register(new QtaguidTrafficStats());

        // list sources => sources earlier in the order have a higher preference
        String[] wishedOrder = new String[]{
                TrafficStatsSource.name,
                "ProcUidStats",
                QtaguidTrafficStats.statsName,
        };

        // reorder on some platforms
        int sdk = android.os.Build.VERSION.SDK_INT;
        String Model = android.os.Build.MODEL;
        boolean reorder = ((sdk == 18) || ((sdk == 19) && (c.getPackageManager().hasSystemFeature("com.cyanogenmod.android")))) || ((sdk == 23) && (Model.startsWith("Nexus 6") || Model.startsWith("Nexus 5")));
        if (reorder) {
            wishedOrder = new String[]{
                    "ProcUidStats",
                    TrafficStatsSource.name,
                    QtaguidTrafficStats.statsName,
            };
        }

        this.sources = new ArrayList<UsageSource>();
        this.primary = null;
        for (String name : wishedOrder) {
            UsageSource s = sourcesByName.get(name);
            if (s != null && s.isSupported() && s.isAvailable()) {
                this.sources.add(s);
                if (this.primary == null) this.primary = s;
            }
        }
        if (primary == null && Log.isLoggable("3gw.UbaStatsSourceMgr", Log.WARN))
            Log.w("3gw.UbaStatsSourceMgr", "No (non NetworkStats) source of data usage by app available!");
    }

    //--------------------------------------------------------------------- PRIVATE METHOD(S)

    private UsageSource register(UsageSource source) {
        sourcesByName.put(source.getName(), source);
        return source;
    }

}
