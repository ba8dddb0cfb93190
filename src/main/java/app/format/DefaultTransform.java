/*
 * Adds nothing to Int32Node, so it behaves exactly like one.
 */
package app.format;

public class DefaultTransform extends Int32Node { }
