/*
 * Three modes with no fields or methods; callers branch on the constant itself.
 */
package app.config.flow;

/**
 * How the payment flow runs: in the app, on the web, or not at all.
 */
public enum MsdkFlow {
    APP, WEB, DISABLED
}
