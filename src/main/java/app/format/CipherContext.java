/*
 * Plain holder whose public fields are filled in and read by other code; it does no checking of
 * its own.
 */
package app.format;

import java.util.Vector;

/**
 * One entry of a certificate path: its marker, value bytes, scope text and the parts of its path,
 * of which the first limit are used.
 */
public class CipherContext {
    public int marker;
    public Bytes engine = new Bytes();
    public TextBuffer buffer = new TextBuffer();
    public int limit;
    public Parts digest = new Parts();

    public static class Bytes {
        /**
         * Starts as the shared empty array, so a fresh entry reports a length of 0.
         */
        public byte[] data = Environment2.EMPTY_BYTES;

        public byte[] bytes() {
            return data;
        }

        public int length() {
            return data.length;
        }
    }

    public static class Parts {
        public Vector parts = new Vector();

        public String partAt(int i) {
            // Elements are stored untyped, so a non-String element makes the cast throw, and an
            // index past the end throws ArrayIndexOutOfBoundsException.
            return (String) parts.get(i);
        }
    }
}
