package app.format;

/**
 * Algorithm parameters that are a SEQUENCE, kept as raw content.
 */
public class SessionStateMessage extends TlvReader {
    public SessionStateMessage() {
        expectedTag = 0x30;
    }
}
