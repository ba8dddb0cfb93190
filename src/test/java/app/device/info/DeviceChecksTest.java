/*
 * Drives DeviceChecks against Robolectric's shadow package manager. The recorded install source
 * and the set of installed packages are changed between calls, so each check is seen to flip from
 * one result to the other.
 */
package app.device.info;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DeviceChecksTest {

    @Test
    public void installerAndBlockedAppChecks() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
        // No installer recorded: passes only when allowed.
        assertTrue(DeviceChecks.checkInstaller(app, Collections.singletonList("com.android.vending"), true));
        // With no installer recorded, the result follows the last argument alone.
        assertFalse(DeviceChecks.checkInstaller(app, Collections.singletonList("com.android.vending"), false));
        // Both the installing and the initiating package are set to a store that the first list
        // does not contain.
        pm.setInstallSourceInfo(app.getPackageName(), "com.example.store", "com.example.store");
        // Once an installer is known the flag no longer rescues a missing entry, and a listed
        // installer passes even with the flag false.
        assertFalse(DeviceChecks.checkInstaller(app, Collections.singletonList("com.android.vending"), true));
        assertTrue(DeviceChecks.checkInstaller(app, Arrays.asList("com.android.vending", "com.example.store"), false));

        assertFalse(DeviceChecks.hasBlockedApps(app, Collections.singletonList("com.example.cheat")));
        PackageInfo cheat = new PackageInfo();
        cheat.packageName = "com.example.cheat";
        pm.installPackage(cheat);
        // The first listed name is absent and the second matches, and that one match is enough.
        assertTrue(DeviceChecks.hasBlockedApps(app, Arrays.asList("com.example.other", "com.example.cheat")));
        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        // isRooted is only checked after this further package is installed, and only with its flag
        // true.
        pm.installPackage(magisk);
        assertTrue(DeviceChecks.isRooted(app, true));
    }
}
