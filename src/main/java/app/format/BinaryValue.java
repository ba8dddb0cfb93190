/*
 * Holds a byte value that setValue replaces with a copy of its argument.
 */
package app.format;

public abstract class BinaryValue extends TransformBase {
    public byte[] value = new byte[0];

    public void setValue(byte[] s) {
        this.value = (byte[]) s.clone();
    }
}
