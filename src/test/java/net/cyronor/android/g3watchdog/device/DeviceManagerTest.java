/*
 * Checks how DeviceManager picks a device profile from the Build model. Before each lookup, its
 * cached singleton is cleared by reflection so that getInstance reads the model just set through
 * ShadowBuild.
 */
package net.cyronor.android.g3watchdog.device;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    private static DeviceProfile profileFor(String model) throws Exception {
        // Setting the static "instance" field to null makes the next getInstance build a new
        // manager for the new model.
        Field instance = DeviceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowBuild.setModel(model);
        return DeviceManager.getInstance().currentProfile;
    }

    @Test
    public void findsProfileByModelNameIgnoringCaseAndSeparators() throws Exception {
        // "NEXUS-5" differs from the profile's model name only in case and separator, and still
        // finds it.
        assertEquals(GoogleNexus5Profile.class, profileFor("NEXUS-5").getClass());
    }

    @Test
    public void longestWildcardPrefixWinsAndUnknownModelsGetTheDefault() throws Exception {
        // This model and the one below match the wildcard patterns of both a specific and a
        // generic Samsung profile; each is expected to get the profile with the longer matching
        // prefix.
        assertEquals(SamsungGalaxyS3Device.class, profileFor("SGH-I747M").getClass());
        assertEquals(SamsungGalaxyGenericDevice.class, profileFor("GT-S1234").getClass());
        assertEquals(DefaultDeviceProfile.class, profileFor("Pixel 9").getClass());
    }
}
