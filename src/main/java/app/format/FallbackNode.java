/*
 * Distinct type that inherits all behaviour from Int32Node unchanged.
 */
package app.format;

public class FallbackNode extends Int32Node {
}
