package app.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.Test;

/**
 * A JSON message rendered by MessageBuilder through JsonWriter, and read back the way
 * CipherSession.parseSpec reads a header. Its subclass EcKeyRecord (the JWE header) can't be
 * made here: its epk field holds a KeyBundle2, whose static block reads hidden strings; the
 * fixed MessageBuilder fields are written under hidden names too, so the test sets the
 * subclass fields and extra fields only.
 */
public class MessageBuilderTest {

    static MessageBuilder message() {
        return new MessageBuilder() {
            @Override
            public void collectFields(Vector fields) {
                addEntry(fields, "alg", "dir", 2);
            }
        };
    }

    @Test
    public void jsonMessageBuiltAndReadBack() {
        MessageBuilder m = message();
        m.addField("crit", "[\"exp\"]", 1);
        m.addField("kid", "a\"b\\c", 2);
        String json = m.toString();
        assertEquals("{\"alg\":\"dir\",\"crit\":[\"exp\"],\"kid\":\"a\\\"b\\\\c\"}", json);

        JsonWriter reader = new JsonWriter(null, new Object());
        reader.source = json;
        reader.setStrict(true);
        reader.parse();
        assertTrue(reader.select("/json/[3]"));
        assertEquals("kid", reader.currentKey());
        assertEquals("a\"b\\c", reader.currentValue());
        assertTrue(reader.select("/json/crit/[1]"));
        assertEquals("exp", reader.currentValue());
        assertEquals(false, reader.select("/json/[4]"));
    }

    @Test
    public void malformedJsonRefused() {
        String[] bad = {"{\"alg\":}", "{\"alg\":\"dir\"", "[1,]", "{\"a\":\"\\q\"}", "{} x", "\"text\""};
        for (String text : bad) {
            JsonWriter reader = new JsonWriter(null, new Object());
            reader.source = text;
            reader.setStrict(true);
            try {
                reader.parse();
                fail("accepted " + text);
            } catch (CryptoException expected) {
            }
        }
    }
}
