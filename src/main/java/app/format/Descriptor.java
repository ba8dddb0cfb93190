/*
 * Abstract holder of a CipherParams array and a length for subclasses.
 */
package app.format;

public abstract class Descriptor {
   public CipherParams[] params;
   public int length;
}
