/*
 * A snapshot of the options object: the lists are copied into new ArrayLists, so later changes to
 * the options do not reach these fields.
 */
package app.device.info;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK settings taken from the app's configuration, as the checks read them: language holds
 * the signing-certificate thumbprint, useCache turns on the crash handler, optionalKeys are the
 * trusted installers, errorCodes the blocked apps and showDialog lets an app without a recorded
 * installer pass the installer check.
 */
public class ChallengeSettings {
    public List<String> parameterKeys;
    public boolean useCache;
    public String language;
    public List<String> optionalKeys;
    public List<String> errorCodes;
    public boolean showDialog;

    public ChallengeSettings(com.alrovan.ipworks3ds.sdk.e_2 options) {
        // new ArrayList throws NullPointerException on a null list, so every list in the options
        // must be non-null.
        this.parameterKeys = new ArrayList<>(options.parameterKeys);
        this.useCache = options.installCrashHandler;
        this.language = options.signingThumbprint;
        this.optionalKeys = new ArrayList<>(options.trustedInstallers);
        this.errorCodes = new ArrayList<>(options.blockedApps);
        this.showDialog = options.allowSideloaded;
    }
}
