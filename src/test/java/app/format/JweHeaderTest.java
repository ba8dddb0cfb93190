package app.format;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The JWE protected header, the JSON message MessageBuilder renders (RFC 7516 section 4). The
 * JWE sessions themselves (CipherSession, TransferSession, StreamTransferTask, CryptoCipher)
 * can't be loaded: their base Environment2 reads a hidden string in its static block.
 */
public class JweHeaderTest {

    @Test
    public void pbes2HeaderWrittenAndReadBack() {
        EcKeyRecord header = new EcKeyRecord();
        header.algorithmId = 14;
        header.encryptionId = 5;
        header.saltBuffer.setBytes(new byte[] {1, 2, 3});
        header.iterationCount = 4096;
        String json = header.toString();
        assertEquals("{\"alg\":\"PBES2-HS256+A128KW\",\"enc\":\"A256GCM\",\"p2s\":\"AQID\",\"p2c\":4096}", json);
        assertTrue(header.usesPassword() && header.isGcm() && header.isValid());
        assertEquals(32, header.keyLength());

        JsonWriter reader = new JsonWriter(null, new Object());
        reader.source = json;
        reader.parse();
        assertTrue(reader.select("/json/[4]"));
        assertEquals("p2c", reader.currentKey());
        assertEquals("4096", reader.currentValue());
        assertEquals(JsonWriter.TYPE_NUMBER, reader.currentType());
    }

    @Test
    public void ephemeralKeyRoundTrip() {
        EcKeyRecord header = new EcKeyRecord();
        header.algorithmId = 8;
        header.encryptionId = 0;
        header.parameters.header.keyType = 0;
        header.parameters.header.firstPart = new byte[] {10, 11};
        header.parameters.header.secondPart = new byte[] {12};
        String json = header.toString();
        assertTrue(json, json.contains("\"epk\":{\"kty\":\"EC\",\"crv\":\"P-256\",\"x\":\"Cgs\",\"y\":\"DA\"}"));

        JsonWriter reader = new JsonWriter(null, new Object());
        reader.source = json;
        reader.parse();
        assertTrue(reader.select("/json/epk"));
        SessionState peer = new SessionState();
        EcKeyRecord.parseFields(reader, peer);
        assertEquals(0, peer.header.keyType);
        assertArrayEquals(new byte[] {10, 11}, peer.header.firstPart);
        assertArrayEquals(new byte[] {12}, peer.header.secondPart);
    }

    @Test
    public void malformedJsonRefused() {
        String[] bad = {"{\"alg\":}", "{\"alg\":\"dir\"", "[1,]", "{\"a\":\"\\q\"}", "{} x"};
        for (String text : bad) {
            JsonWriter reader = new JsonWriter(null, new Object());
            reader.source = text;
            try {
                reader.parse();
                fail("accepted " + text);
            } catch (CryptoException expected) {
            }
        }
    }
}
