/*
 * Turns environment checks into sticky bits in the static appliedFlags and reports every bit set
 * so far to SecurityCore.INSTANCE. When an emulator, debugger or hook bit is set, it runs
 * ProcessKiller and waits for it. SecurityCore.INSTANCE must already hold a context.
 */
package app.device.info;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;
import android.provider.Settings;

public class IntegrityGuard {

    // bits: 1 hooked, 2 adb/debuggable, 4 debugger attached, 8 emulator, 0x10 rooted
    public static int appliedFlags;

    public static void applyChecks(int checkFlags) {
        // Zero selects every check; startChallenge passes -1, whose bits are all set, with the
        // same effect.
        int sflags = checkFlags == 0 ? 0xFF : checkFlags;

        SecurityCore sdk = SecurityCore.INSTANCE;
        Context context = sdk.context;

        boolean adbEnabled = (sflags & 2) > 0 &&
                (Settings.Secure.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1 ||
                        (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        if (adbEnabled) {
            appliedFlags |= 2;
        }

        // Root detection runs at most once per process, since a set 0x10 bit is never cleared.
        if ((sflags & 0x10) > 0 && (appliedFlags & 0x10) == 0 &&
                DeviceChecks.isRooted(context, false)) {
            appliedFlags |= 0x10;
        }

        boolean violation = true;

        // Per call, only the first positive among emulator, debugger and hook is tested, in that
        // order.
        if ((sflags & 8) > 0 && DeviceChecks.isEmulator()) {
            appliedFlags |= 8;
        } else if ((sflags & 4) > 0 && Debug.isDebuggerConnected()) {
            appliedFlags |= 4;
        } else if ((sflags & 1) > 0 && DeviceChecks.isHooked()) {
            appliedFlags |= 1;
        } else {
            violation = false;
        }

        // Reporting uses the accumulated bits, so flags found in earlier calls are reported again.
        if ((appliedFlags & 2) != 0) {
            sdk.reportFlag(1, 7);
        }
        if ((appliedFlags & 0x10) != 0) {
            sdk.reportFlag(3, 1);
        }
        if ((appliedFlags & 8) != 0) {
            sdk.reportFlag(3, 5);
            violation = true;
        }
        if ((appliedFlags & 4) != 0) {
            sdk.reportFlag(2, 6);
            violation = true;
        }
        if ((appliedFlags & 1) != 0) {
            sdk.reportFlag(3, 4);
            violation = true;
        }

        // Blocks the calling thread, polling once a second, for as long as ProcessKiller's thread
        // is alive.
        if (violation) {
            Thread t = new Thread(new ProcessKiller());
            t.start();
            while (t.isAlive()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {}
            }
        }
    }

}
