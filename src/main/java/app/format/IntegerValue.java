/*
 * Uses the INTEGER tag 2 and writes value back under that tag unchanged.
 */
package app.format;

/**
 * An INTEGER of any size, kept as its big-endian content bytes in value.
 */
public class IntegerValue extends TlvReader {
    public IntegerValue() {
        expectedTag = 2;
    }

    @Override
    public void encodeTo(BerBuffer buffer) {
        buffer.writeTaggedBytes(value, expectedTag);
    }
}
