/*
 * Holds setup options as plain public fields with no checks. The lists start empty rather than
 * null, the thumbprint starts null, and both switches start false.
 */
package com.alrovan.ipworks3ds.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration parameters the app passes to initialize: the device-parameter keys to collect,
 * the trusted installers, the blocked apps, the signing-certificate thumbprint and the crash
 * handler switch.
 */
public class e_2 {
    public List<String> parameterKeys = new ArrayList<>();
    public List<String> trustedInstallers = new ArrayList<>();
    public List<String> blockedApps = new ArrayList<>();
    public String signingThumbprint;
    public boolean installCrashHandler;
    public boolean allowSideloaded;
}
