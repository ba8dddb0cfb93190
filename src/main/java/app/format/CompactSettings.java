/*
 * Configures a TlvReader to expect the context-specific primitive tag 0x80.
 */
package app.format;

/**
 * A primitive value under the context tag [0] (0x80), such as a subject key identifier.
 */
public class CompactSettings extends TlvReader {
    public CompactSettings() {
        expectedTag = 0x80;
    }
}
