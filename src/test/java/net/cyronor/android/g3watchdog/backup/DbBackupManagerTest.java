/*
 * Exercises the backup manager against the counters and settings that the running service keeps in
 * shared preferences: it writes a backup zip, restores the newest one, and prunes old automatic
 * backups. Each test begins with fresh singletons and a monitor built the way the service builds
 * it. The counter setters therefore write into the same preference stores ("TRAFFIC_COUNTERS",
 * "DAY_COUNTERS") that the assertions read directly. Every restore goes through restoreLatest,
 * which depends on listBackupFiles returning the newest file first.
 */
package net.cyronor.android.g3watchdog.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import net.cyronor.android.g3watchdog.TestSupport;
import net.cyronor.android.g3watchdog.data.AnalyticsUtil;
import net.cyronor.android.g3watchdog.history.CounterHistory;
import net.cyronor.android.g3watchdog.net.NetworkMonitor;
import net.cyronor.android.g3watchdog.sdcard.SdCardHelper;
import net.cyronor.android.g3watchdog.settings.SettingsManager;
import net.cyronor.android.g3watchdog.util.Result;
import net.cyronor.android.g3watchdog.util.TechParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbBackupManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DbBackupManager backups;
    private NetworkMonitor monitor;

    @Before
    public void setUp() throws Exception {
        // Earlier tests may leave singletons holding their own state, so they are reset before the
        // getInstance calls below build new ones.
        TestSupport.resetSingletons();
        SettingsManager settings = SettingsManager.getInstance(app);
        SettingsManager.clearJustInstalled();
        // As the running service has created it.
        monitor = NetworkMonitor.createInstance(app, SettingsManager::getQuotaCurrentStart, settings);
        backups = DbBackupManager.getInstance(app);
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** As the report screen's menu does: newest backup file, dated from its name. */
    private Result restoreLatest() {
        // Index 0 is the newest file because listBackupFiles orders newest first, as the
        // auto-backup test asserts; with no backup written, this index throws
        // ArrayIndexOutOfBoundsException.
        File latest = backups.listBackupFiles()[0];
        // The backup's date is parsed from its file name, which has the form
        // dbf-20200102-000000.bak.zip used in the tests below.
        return backups.restoreBackup(latest, DbBackupManager.parseBackupDate(latest));
    }

    @Test
    public void restoreBringsBackBackedUpCountersAndSettings() {
        // Known non-zero values go into the backup, so that after they are overwritten below, a
        // restore can be told apart from untouched state.
        SettingsManager.setLong("quota", 5000L);
        monitor.setMobilePlanCounters(1000L, 500L);
        monitor.setMobileDayCounters(300L, 200L);
        assertTrue(backups.writeBackup(backups.createBackupFile()).success);

        // Every backed-up value is changed, so each assertion after the restore can only pass if
        // that value came from the backup.
        SettingsManager.setLong("quota", 1L);
        monitor.setMobilePlanCounters(0L, 0L);
        monitor.setMobileDayCounters(0L, 0L);
        AnalyticsUtil.getOrCreateInstallId(true); // created after the backup, which has none

        // The restore is expected to succeed even though an install id now exists that the backup
        // does not contain.
        assertTrue(restoreLatest().success);
        assertEquals(5000L, SettingsManager.getQuota());
        // The default -1 separates a missing key from a restored value.
        assertEquals(1000L, prefs("TRAFFIC_COUNTERS").getLong("rxQuota", -1));
        assertEquals(300L, prefs("TRAFFIC_COUNTERS").getLong("rxDay", -1));
        // A day-history row begins with the mobile rx,tx pair, so the prefix "300,200," shows that
        // the restored day counters also reached today's row.
        assertTrue(prefs("DAY_COUNTERS").getString(CounterHistory.todayKey(), "").startsWith("300,200,"));
    }

    @Test
    public void restoreOfOlderBackupKeepsTodaysCounters() {
        monitor.setMobileDayCounters(300L, 200L);
        // The backup's day history ends before today.
        prefs("DAY_COUNTERS").edit().clear().putString("2020-01-01", "300,200,0,0,0,0").commit();
        assertTrue(backups.writeBackup(backups.createBackupFile()).success);
        // After the backup, today's live counters move on to 700/100.
        monitor.setMobileDayCounters(700L, 100L);

        assertTrue(restoreLatest().success);
        // The backup has no row for today, so the restore is expected to keep the live 700 rather
        // than the backed-up 300.
        assertEquals(700L, prefs("TRAFFIC_COUNTERS").getLong("rxDay", -1));
        assertEquals("300,200,0,0,0,0", prefs("DAY_COUNTERS").getString("2020-01-01", null));
        // Today's history row follows the kept live counters, not the backup.
        assertTrue(prefs("DAY_COUNTERS").getString(CounterHistory.todayKey(), "").startsWith("700,100,"));
    }

    @Test
    public void autoBackupKeepsTheLastTwoAutoBackups() {
        File dir = SdCardHelper.getBackupDir(app);
        // The names differ only in their embedded timestamp, which gives them their newest-first
        // order.
        File older = new File(dir, "dbf-20200101-000000.bak.zip");
        File last = new File(dir, "dbf-20200102-000000.bak.zip");
        // This file has the oldest timestamp, but it is recorded in neither auto-backup key, so
        // pruning is expected to leave it.
        File manual = new File(dir, "dbf-20191231-000000.bak.zip");
        for (File f : new File[] {older, last, manual})
            assertTrue(backups.writeBackup(f).success);
        // These two keys mark older and last as the two tracked auto backups; a new auto backup is
        // expected to drop the next-to-last one.
        TechParams.putString(app, "nextToLastAutoBackupPath", older.getPath());
        TechParams.putString(app, "lastAutoBackupPath", last.getPath());

        assertTrue(backups.autoBackup().success);

        File[] kept = backups.listBackupFiles();
        // Three written files plus the new one make four; removing "older" leaves three.
        assertEquals(3, kept.length);
        assertEquals(last, kept[1]);   // newest first: the new auto backup, the last one, the manual one
        assertEquals(manual, kept[2]);
        // The new file, first in the list, becomes the recorded last auto backup.
        assertEquals(kept[0].getPath(), TechParams.getStringValue(app, "lastAutoBackupPath"));
    }
}
