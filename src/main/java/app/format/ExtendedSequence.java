/*
 * Sets the expected tag to 0x30, the DER SEQUENCE tag.
 */
package app.format;

/**
 * Algorithm parameters that are a SEQUENCE, kept as raw content.
 */
public class ExtendedSequence extends TlvReader {
    public ExtendedSequence() {
        expectedTag = 0x30;
    }
}
