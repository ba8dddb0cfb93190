/*
 * Int32Node subclass that adds nothing, giving the same parsing a separate type.
 */
package app.format;

public class PlainElement extends Int32Node {
}
