/*
 * Static, stateless device probes. Each one answers a boolean from the file system, Build fields,
 * installed packages or loadable classes, and none caches its answer, so a repeated call probes
 * again. isRooted reuses hasBlockedApps with its fixed root-manager list, and logCode passes a
 * code on to SecurityCore.
 */
package app.device.info;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.util.List;

/**
 * The device and app checks run at initialize and before each challenge step.
 */
public final class DeviceChecks {
    public static boolean trustedInstaller;

    static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su",
            "/system/bin/.ext/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"};
    static final String[] ROOT_PACKAGES = {"com.topjohnwu.magisk", "eu.chainfire.supersu",
            "com.koushikdutta.superuser", "com.noshufou.android.su"};
    static final String[] HOOK_CLASSES = {"de.robv.android.xposed.XposedBridge",
            "com.saurik.substrate.MS"};

    // An su binary or test-keys build; the full check also looks for root-manager apps.
    public static boolean isRooted(Context context, boolean full) {
        // Returns at the first path that exists, before the build tags or the package list are
        // read.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        // With full false or a null context, only the paths and build tags decide.
        return full && context != null && hasBlockedApps(context, java.util.Arrays.asList(ROOT_PACKAGES));
    }

    // True when the installer is one of the trusted ones, or there is none and allowNone is set.
    public static boolean checkInstaller(Context context, List<String> trusted, boolean allowNone) {
        PackageManager pm = context.getPackageManager();
        String installer = null;
        // API 30 and up use getInstallSourceInfo; older releases fall back to
        // getInstallerPackageName.
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                installer = pm.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            } catch (PackageManager.NameNotFoundException unknown) {
            }
        } else {
            installer = pm.getInstallerPackageName(context.getPackageName());
        }
        // An unknown package name leaves installer null, so it is treated like an app with no
        // recorded installer.
        if (installer == null) {
            return allowNone;
        }
        // An exact, case-sensitive string match; a null trusted list rejects every recorded
        // installer.
        return trusted != null && trusted.contains(installer);
    }

    // A release app that has become debuggable has been rebuilt.
    public static boolean isTampered(Context context) {
        // Any debuggable build reports true, the app's own debug builds included.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * A null or empty list gives false; the first installed name found ends the loop with true.
     */
    public static boolean hasBlockedApps(Context context, List<String> packages) {
        if (packages == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        for (String name : packages) {
            try {
                pm.getPackageInfo(name, 0);
                return true;
            } catch (PackageManager.NameNotFoundException notInstalled) {
            }
        }
        return false;
    }

    public static void logCode(String code) {
        SecurityCore.INSTANCE.logWarning(code);
    }

    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu")
                || Build.PRODUCT.startsWith("sdk");
    }

    public static boolean isHooked() {
        for (String name : HOOK_CLASSES) {
            try {
                // If either class loads with Class.forName, the check counts as hooked; the loaded
                // class is not used further.
                Class.forName(name);
                return true;
            } catch (ClassNotFoundException absent) {
            }
        }
        return false;
    }
}
