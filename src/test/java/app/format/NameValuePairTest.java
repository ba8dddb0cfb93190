/*
 * Tests value extraction from a slice of a header line, case-blind lookup in a pair list, and word
 * joining in NamePair.
 */
package app.format;

import static org.junit.Assert.assertEquals;

import java.util.Vector;
import org.junit.Test;

public class NameValuePairTest {
    @Test
    public void extractsTrimmedUnquotedValues() {
        char[] line = "realm = \"example\" , qop=auth".toCharArray();
        // In the line '=' sits at 6 and ',' at 18, so the range 7 to 18 holds the quoted value
        // with its spaces; the last flag false keeps the quotes, and auth starts at 24.
        int eq = 6;
        int comma = 18;
        assertEquals("example", NameValuePair.extractValue(line, eq + 1, comma, true, true));
        assertEquals("\"example\"", NameValuePair.extractValue(line, eq + 1, comma, true, false));
        assertEquals("auth", NameValuePair.extractValue(line, 24, line.length, true, true));
    }

    @Test
    public void blankRangeGivesEmptyValue() {
        char[] line = "a=  b".toCharArray();
        // Range 2 to 3 covers one space, which trims to an empty value.
        assertEquals("", NameValuePair.extractValue(line, 2, 3, true, true));
    }

    @Test
    public void findsFirstPairIgnoringCase() {
        Vector pairs = new Vector();
        pairs.add(new NameValuePair("Realm", "one"));
        pairs.add(new NameValuePair("realm", "two"));
        // The two pairs differ only in case, so the first one added wins; a missing name gives an
        // empty string.
        assertEquals("one", NameValuePair.findValue(pairs, "REALM"));
        assertEquals("", NameValuePair.findValue(pairs, "nonce"));
        assertEquals("Realm=\"one\"", pairs.get(0).toString());
    }

    @Test
    public void namePairJoinsWordsWithSpaces() {
        NamePair pair = new NamePair("label", "");
        pair.appendWord("first");
        pair.appendWord("second");
        assertEquals("first second", pair.suffix);
    }
}
