package app.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IniEntryTest {
    @Test
    public void parsesKeyIndexAndQuotedValue() {
        IniEntry entry = new IniEntry("  Header[3] = \"text/plain\"  ");
        assertEquals("Header", entry.getKey());
        assertEquals("3", entry.index);
        assertEquals(3, entry.getIndexValue());
        assertEquals("text/plain", entry.getValue());
        assertFalse(entry.isBare());
    }

    @Test
    public void bareLineIsAQuery() {
        IniEntry entry = new IniEntry(" Timeout ");
        assertTrue(entry.isBare());
        assertEquals("Timeout", entry.getKey());
        assertEquals("", entry.getValue());
        assertEquals(-1, entry.getIndexValue());
    }

    @Test
    public void unclosedBracketAndOpenQuote() {
        IniEntry entry = new IniEntry("name[7=\"abc");
        assertEquals("name", entry.getKey());
        assertEquals("7", entry.index);
        assertEquals("abc", entry.getValue());
        assertEquals("", new IniEntry("k=\"").getValue());
        assertEquals("", new IniEntry("k=").getValue());
    }

    @Test
    public void numericValues() {
        assertEquals(-5000000000L, new IniEntry("a= -5000000000").asLong());
        // "1" is tested before the hidden true/false words, so it runs; other values stop there
        assertEquals(1, new IniEntry("a=1").asInt());
        assertTrue(new IniEntry("a=1").asBoolean());
    }
}
