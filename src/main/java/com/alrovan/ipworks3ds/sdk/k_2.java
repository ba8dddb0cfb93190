/*
 * Callback for device security findings: each call carries one severity and one threat kind, both
 * from the nested enums.
 */
package com.alrovan.ipworks3ds.sdk;

/**
 * Listener for the security warnings found on the device.
 */
public interface k_2 {
    void a(b severity, a threat);

    enum a {
        ROOT, TAMPERED, INSTALLED_FROM_UNTRUSTED_STORE, HOOK, EMULATOR, DEBUGGING, DEBUG_ENABLED
    }

    enum b {
        LOW, MEDIUM, HIGH
    }
}
