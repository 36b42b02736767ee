package net.cyronor.android.g3watchdog;

import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.os.Binder;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric publishes no "netstats" system service, so NetworkStatsManager is null there. This
 * publishes one whose sessions report, for any network, the bytes set in {@link #bytesByUid}.
 */
public final class FakeNetStatsService {

    /** Bytes received and sent since the start of the day, per uid. */
    public static final Map<Integer, long[]> bytesByUid = new HashMap<>();

    private FakeNetStatsService() {
    }

    public static void publish() {
        bytesByUid.clear();
        INetworkStatsSession session = proxy(INetworkStatsSession.class, "getSummaryForAllUid");
        INetworkStatsService service = proxy(INetworkStatsService.class, "openSessionForUsageStats", session);
        ShadowServiceManager.addBinderService("netstats", INetworkStatsService.class, service);
    }

    /** Robolectric's reset keeps added services: drop it so that later tests see none again. */
    public static void unpublish() {
        Map<String, ?> services = ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
        services.remove("netstats");
    }

    private static NetworkStats summary() {
        NetworkStats stats = new NetworkStats(0L, bytesByUid.size());
        for (Map.Entry<Integer, long[]> e : bytesByUid.entrySet()) {
            stats.insertEntry("rmnet0", e.getKey(), NetworkStats.SET_DEFAULT, NetworkStats.TAG_NONE,
                    e.getValue()[0], 1L, e.getValue()[1], 1L, 0L);
        }
        return stats;
    }

    /** Answers the named method (with the session, or else the current summary); other calls get null. */
    private static <T> T proxy(Class<T> type, String method, Object... session) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) ->
                m.getName().equals("asBinder") ? new Binder()
                : !m.getName().equals(method) ? null
                : session.length > 0 ? session[0] : summary()));
    }
}
