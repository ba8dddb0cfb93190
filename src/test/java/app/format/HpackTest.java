package app.format;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * HPACK pieces against RFC 7541 Appendix C. HpackHeaderFrame itself can't be loaded: its
 * STANDARD_HEADERS read hidden strings. TrieCodec.decode collects bits through
 * ByteBuilder.appendInt, which needs ByteUtil, whose static block reads hidden strings; so only
 * the encoding direction of the Huffman code runs here.
 */
public class HpackTest {

    @Test
    public void huffmanStringsOfAppendixC4() {
        String[][] cases = {
            {"www.example.com", "f1e3c2e5f23a6ba0ab90f4ff"},
            {"no-cache", "a8eb10649cbf"},
            {"custom-key", "25a849e95ba97d7f"},
            {"custom-value", "25a849e95bb8e8b4bf"}};
        for (String[] c : cases) {
            assertArrayEquals(c[0], Http2FramesTest.hex(c[1]), TrieCodec.encode(c[0]));
        }
    }

    @Test
    public void dynamicTableEvictsOldestAsInAppendixC5() {
        HeaderTable t = new HeaderTable();
        assertEquals(":method", t.get(2).name);
        assertEquals("GET", t.get(2).value);
        assertEquals("www-authenticate", t.get(61).name);
        // C.5.1: four entries, 222 octets; C.5.2 adds ":status 307" to a 256-octet table
        t.add(":status", "302");
        t.add("cache-control", "private");
        t.add("date", "Mon, 21 Oct 2013 20:13:21 GMT");
        t.add("location", "https://www.example.com");
        t.trimTo(256);
        assertEquals(66, t.entries.size());
        t.add(":status", "307");
        t.trimTo(256);
        assertEquals(66, t.entries.size());
        assertEquals("307", t.get(62).value);
        assertEquals("location", t.get(63).name);
        assertEquals("cache-control", t.get(65).name);
    }
}
