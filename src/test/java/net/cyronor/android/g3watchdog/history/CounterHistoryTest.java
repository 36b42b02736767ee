package net.cyronor.android.g3watchdog.history;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.List;

import net.cyronor.android.g3watchdog.counters.PeriodCounters.NetworkType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CounterHistoryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void keepsAndReadsBackTodaysRowForEachNetworkType() {
        DayHistory history = new DayHistory(context);
        history.storeTodayCounters(10, 20, 30, 40, 50, 60);

        assertRow(history.getAllCounters(NetworkType.LOCAL), 10, 20);
        assertRow(history.getAllCounters(NetworkType.WIFI), 30, 40);
        assertRow(history.getAllCounters(NetworkType.ROAMING), 50, 60);
        assertEquals(CounterHistory.todayKey(), history.getAllCounters(NetworkType.LOCAL).get(0).period);
    }

    @Test
    public void oldTwoValueRowIsLocalOnly() {
        context.getSharedPreferences("DAY_COUNTERS", Context.MODE_PRIVATE).edit()
                .putString("2020-01-02", "7,8").commit();
        DayHistory history = new DayHistory(context);

        assertRow(history.getAllCounters(NetworkType.LOCAL), 7, 8);
        assertRow(history.getAllCounters(NetworkType.WIFI), -1, -1);
    }

    private static void assertRow(List<CounterHistory.PeriodCounters> rows, long rx, long tx) {
        assertEquals(1, rows.size());
        assertEquals(rx, rows.get(0).received);
        assertEquals(tx, rows.get(0).transmitted);
    }
}
