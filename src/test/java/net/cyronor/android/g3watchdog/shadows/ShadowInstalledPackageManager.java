package net.cyronor.android.g3watchdog.shadows;

import android.content.pm.PackageManager.NameNotFoundException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Robolectric's getPackageGids answers for any package, installed or not; Android throws for a
 * package that is not installed, as this does.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowInstalledPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    protected int[] getPackageGids(String packageName) throws NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        return new int[0];
    }
}
