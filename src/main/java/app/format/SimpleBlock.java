/*
 * Inherits all parsing and encoding from Int32Node without change.
 */
package app.format;

public class SimpleBlock extends Int32Node {
}
