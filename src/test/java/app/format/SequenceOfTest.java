/*
 * Feeds TLV bytes to the parsers a piece at a time. Each call must consume only complete parts,
 * return the position it reached, and resume from there on the next call, until a definite or
 * indefinite-length run is done.
 */
package app.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/**
 * Resumable TLV headers and SET/SEQUENCE OF element runs. Primitive contents are copied through
 * ByteUtil, whose static block reads a hidden string, so only empty elements are parsed here.
 */
public class SequenceOfTest {

    @Test
    public void headerWaitsForAllLengthBytes() {
        // 0x82 means two length bytes follow, 0x01 and 0x2c, which give 300. Until both have
        // arrived, readHeader returns 0.
        byte[] data = {0x30, (byte) 0x82, 0x01, 0x2c};
        TlvReader reader = new TlvReader();
        assertEquals(0, reader.readHeader(Arrays.copyOf(data, 1), 0));
        assertFalse(reader.headerRead);
        assertEquals(0, reader.readHeader(Arrays.copyOf(data, 3), 0));
        assertFalse(reader.headerRead);
        assertEquals(4, reader.readHeader(data, 0));
        assertTrue(reader.headerRead);
        assertEquals(300, reader.length);
        assertEquals(4, reader.lengthBytes);
        // A length near the int maximum waits for its content instead of overflowing the bound
        byte[] huge = {0x04, (byte) 0x84, 0x7f, (byte) 0xff, (byte) 0xff, (byte) 0xff, 1, 2};
        reader = new TlvReader();
        // 0x84 announces four length bytes, 0x7fffffff, so the header is six bytes. With only two
        // content bytes present, readContent stays at 6.
        assertEquals(6, reader.readHeader(huge, 0));
        assertEquals(6, reader.readContent(huge, 6));
        assertFalse(reader.done);
    }

    @Test
    public void emptyElementIsCompleted() {
        FlaggedElement element = new FlaggedElement();
        // Tag 0x80 with length 0 completes at once, after consuming two bytes.
        assertEquals(2, element.parse(new byte[] {(byte) 0x80, 0}, 0));
        assertTrue(element.done);
        assertEquals(0x80, element.expectedTag);
    }

    @Test
    public void indefiniteRunResumesAndEndsAtMarker() {
        byte[] data = {0x31, (byte) 0x80, 0x30, 0, 0x30, 0, 0, 0};
        SequenceNode2 set = new SequenceNode2();
        // The first call sees five bytes, which is one empty element plus a lone tag byte. It
        // leaves that tag unread and stops at 4.
        int pos = set.parse(Arrays.copyOf(data, 5), 0);
        assertEquals(4, pos);
        assertFalse(set.done);
        // On resuming, the parser reads the second element and the 00 00 end marker, ending at 8.
        pos = set.parse(data, pos);
        assertTrue(set.done);
        assertEquals(8, pos);
        assertEquals(2, set.size());
    }

    @Test
    public void definiteRunTakesEachElementsTag() {
        // Length 4 covers 30 00 05 00, so parsing ends at 6 and the trailing 0x02 is left outside
        // the set.
        byte[] data = {0x31, 4, 0x30, 0, 5, 0, 0x02};
        SequenceNode2 set = new SequenceNode2();
        assertEquals(6, set.parse(data, 0));
        assertTrue(set.done);
        assertEquals(2, set.size());
        assertEquals(0x30, set.get(0).expectedTag);
        assertEquals(5, set.get(1).expectedTag);
    }
}
