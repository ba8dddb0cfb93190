/*
 * Abstract subclass of BlockCipherEngine that declares no members of its own.
 */
package app.format;

public abstract class AbstractBuffer extends BlockCipherEngine {
}
