/*
 * Runs a fixed series of device checks once, at construction. It adds one marker object per
 * positive result to the public checks list, in the order rooted, installer, emulator, tampered
 * and pre-KitKat. The installer marker is skipped only when all of these hold: the app is not
 * tampered, the installer is trusted, no listed conflicting app is present, and a signing
 * certificate digest equals the configured thumbprint. Each construction also overwrites the
 * static DeviceChecks.trustedInstaller that other code reads.
 */
package app.device.info;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class CheckFactory {

    /**
     * Never reassigned after the constructor; callers tell the entries apart only by the string
     * each a() returns.
     */
    public final List<com.alrovan.ipworks3ds.sdk.m_2> checks;

    public CheckFactory(Context context, ChallengeSettings config) {
        final int sdk = Build.VERSION.SDK_INT;
        // The expected certificate digest comes from config.language, the trusted installer list
        // from optionalKeys and the conflicting-app list from errorCodes.
        String thumbprint = config.language;
        List<String> trustedSources = config.optionalKeys;
        List<String> conflicts = config.errorCodes;
        ArrayList<com.alrovan.ipworks3ds.sdk.m_2> checklist = new ArrayList<>();

        if (DeviceChecks.isRooted(context, true)) {
            checklist.add(new NamedCheck());
        }

        boolean showWarning = true;

        DeviceChecks.trustedInstaller = DeviceChecks.checkInstaller(context, trustedSources, config.showDialog);
        if (!DeviceChecks.isTampered(context) && DeviceChecks.trustedInstaller && !DeviceChecks.hasBlockedApps(context, conflicts)) {
            // without a configured thumbprint the signature is never accepted
            if ((thumbprint != null) && (thumbprint.length() > 0)) {
                // Separators are dropped and case is folded, so AB:CD:01 becomes abcd01, because
                // the comparison below is an exact string match.
                thumbprint = thumbprint.replace(":", "").toLowerCase(Locale.US);
                boolean found = false;
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    Signature[] signatures = null;
                    try {
                        if (sdk >= Build.VERSION_CODES.P) {
                            SigningInfo signingInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                            // From API 28 the signing info is used: with several signers the
                            // current content signers are checked, otherwise the signing
                            // certificate history, so a match with a rotated earlier certificate
                            // also counts.
                            signatures = signingInfo.hasMultipleSigners() ? signingInfo.getApkContentsSigners() : signingInfo.getSigningCertificateHistory();
                        } else {
                            signatures = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
                        }
                    } catch (PackageManager.NameNotFoundException e) {}
                    if (signatures != null) {
                        for (Signature signature : signatures) {
                            try {
                                byte[] certdata = signature.toByteArray();
                                // An unavailable digest algorithm skips only that certificate; the
                                // loop stops at the first match.
                                MessageDigest messageDigest = MessageDigest.getInstance(app.device.StringDecoder.decodeHead(1513, 7, 22));
                                byte[] digest = messageDigest.digest(certdata);
                                StringBuilder hash = new StringBuilder(2 * digest.length);
                                for (byte b : digest) {
                                    hash.append(String.format(app.device.StringDecoder.decodeBlock(414, 4, 75), b));
                                }
                                if (thumbprint.equals(hash.toString())) {
                                    found = true;
                                    break;
                                }
                            } catch (NoSuchAlgorithmException e) {
                            }
                        }
                        if (!found) {
                            DeviceChecks.logCode("03");
                        }
                    }
                }
                // Reached whenever a thumbprint is set, so a null PackageManager or unreadable
                // signatures also keep the marker on.
                showWarning = !found;
            }
        }
        if (showWarning) {
            checklist.add(new InstallerCheck());
        }

        if (DeviceChecks.isEmulator()) {
            checklist.add(new SimpleCheck());
        }

        // Tamper state is queried again here, separately from the result used in the installer
        // condition above.
        if (DeviceChecks.isTampered(context)) {
            checklist.add(new TamperCheck());
        }

        if (sdk < Build.VERSION_CODES.KITKAT) {
            checklist.add(new LegacyCheck());
        }

        this.checks = checklist;
    }

    /**
     * Hands the constructor the application context, so the checks see the app-wide context rather
     * than that of the calling component.
     */
    public static CheckFactory create(Context context, ChallengeSettings config) {
        Context normalizedContext = context.getApplicationContext();
        return new CheckFactory(normalizedContext, config);
    }

    //region  --Members--

    public static final String CHECK_NAME_1 =  app.device.StringDecoder.decodeShort(0, 4, 3);
    /**
     * CHECK_NAME_1 to CHECK_NAME_4 are compared in SecurityCore.initialize to choose the flag to
     * report; the NamedCheck marker returns CHECK_NAME_1 and the SimpleCheck marker returns
     * CHECK_NAME_3.
     */
    public static final String CHECK_NAME_2 =  app.device.StringDecoder.decodeShort(4, 4, 38);
    public static final String CHECK_NAME_3 =  app.device.StringDecoder.decodeShort(8, 4, 33);
    public static final String CHECK_NAME_4 =  app.device.StringDecoder.decodeShort(12, 4, 30);
    public static final String CHECK_NAME_5 =  app.device.StringDecoder.decodeShort(16, 4, 23);

    //endregion
}
