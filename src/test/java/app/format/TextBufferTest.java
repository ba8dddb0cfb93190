/*
 * Fixes the output of TextBuffer's printf-style formatter and of its byte-per-char editing; each
 * expected string is worked out for the arguments given.
 */
package app.format;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextBufferTest {
    @Test
    public void formatsLikePrintf() {
        assertEquals("[   42|ab  |ff|-7|+5|0x1f|%]",
                TextBuffer.format("[%5d|%-4s|%x|%i|%+d|%#x|%%]", 42, "ab", 255, -7, 5, 31));
        // -1 under %X prints all 32 bits as FFFFFFFF, and 15 in octal is 17.
        assertEquals("00012 FFFFFFFF 17 c", TextBuffer.format("%05d %X %o %c", 12, -1, 15, 'c'));
    }

    @Test
    public void zeroPadsAfterTheSignAndKeepsTheTextAfterALengthModifier() {
        assertEquals("-0042|7!|2|10000000.00000", TextBuffer.format("%05d|%hd!|%.0f|%.5f", -42, 7, 1.5, 1e7));
    }

    @Test
    public void byteIsUnsignedAndLongIsKept() {
        // The byte -56 prints as 256 - 56 = 200.
        assertEquals("200 -3", TextBuffer.format("%d %d", (byte) -56, -3L));
    }

    @Test
    public void roundsFixedPointWithCarry() {
        assertEquals("1.25", TextBuffer.format("%.2f", 1.254));
        assertEquals("1.26", TextBuffer.format("%.2f", 1.255));
        // Rounding 1.996 carries through both decimals into the integer part, and 9.96 carries
        // into a new digit.
        assertEquals("2.00", TextBuffer.format("%.2f", 1.996));
        assertEquals("10.0", TextBuffer.format("%.1f", 9.96));
        assertEquals("1.500", TextBuffer.format("%.3f", 1.5));
    }

    @Test
    public void appendsAndEditsBytesAsChars() {
        TextBuffer text = new TextBuffer();
        text.setBytes(new byte[] {'a', (byte) 0xE9, 'b'});
        text.appendBytesPrefix(new byte[] {'x', 'y', 'z'}, 2);
        text.appendFormatted("-%d", 7);
        assertEquals(7, text.length());
        assertEquals('\u00e9', text.asString().charAt(1));
        // Each byte maps to the char of the same value, so 0xE9 becomes U+00E9 and comes back as
        // the signed byte 233 - 256 = -23.
        assertEquals(-23, text.toBytes()[1]);
        text.replaceAll("xy", "Q");
        assertEquals("a\u00e9bQ-7", text.asString());
        text.padTo(8);
        assertEquals(8, text.length());
    }
}
