/*
 * Checks that AppUsageManager registers installed packages that request INTERNET under their uid,
 * leaves out packages without it, and answers -1 for unknown packages. A registered app is dropped
 * once its removal broadcast is delivered.
 */
package net.cyronor.android.g3watchdog.appusage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import net.cyronor.android.g3watchdog.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUsageManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void listsInstalledInternetAppsAndDropsRemovedOne() {
        TestSupport.install("com.example.browser", 10123, Manifest.permission.INTERNET);
        // Installed with no permissions, so this package must stay out of the registry.
        TestSupport.install("com.example.offline", 10124);
        AppUsageManager registry = AppUsageManager.getInstance(app);

        assertEquals(10123, registry.getUidForPackage("com.example.browser"));
        assertNotNull(registry.getEntry(10123));
        assertNull(registry.getEntry(10124));
        // An entry exists for uid -110 even though no package was installed under it.
        assertNotNull(registry.getEntry(-110));
        assertEquals(-1, registry.getUidForPackage("com.example.unknown"));

        // The package is removed from the package manager before the broadcast, matching the order
        // in which the system reports a removal.
        shadowOf(app.getPackageManager()).removePackage("com.example.browser");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.browser"))
                .putExtra(Intent.EXTRA_UID, 10123));
        // Runs the receiver so the registry has handled the removal before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(registry.getEntry(10123));
        assertEquals(-1, registry.getUidForPackage("com.example.browser"));
    }
}
