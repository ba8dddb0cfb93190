/*
 * Byte transform with a chunked process step, a tag query and finish.
 */
package app.format;

public interface Transform {
    int process(byte[] in, int inOffset, int length, byte[] out, int outOffset);

    boolean hasTag();

    byte[] finish(byte[] additionalData, int offset, int length);
}
