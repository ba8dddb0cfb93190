/*
 * Declares an abstract subtype of Descriptor that adds no members of its own.
 */
package app.format;

public abstract class AbstractCodec extends Descriptor {
}
