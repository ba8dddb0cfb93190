/*
 * Callback through which the SDK hands each log line to the app; the tag comes last, after the
 * message.
 */
package com.alrovan.ipworks3ds.sdk;

/**
 * Log sink the app passes to initialize; the SDK's log lines (level, message, tag) reach it.
 */
public interface d_2 {
    void a(int level, String message, String tag);
}
