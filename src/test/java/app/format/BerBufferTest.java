/*
 * Exercises BerBuffer's static helpers: scanTlvHeader to walk nested elements, isWellFormed and
 * checkStructure to accept or refuse whole encodings, and writeTlv and parseOid to produce headers
 * and arcs. Real input comes from the JDK's PKCS#8 encoding of a freshly generated RSA key.
 */
package app.format;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import org.junit.Test;

/**
 * The static BER/DER structure checks and header writer. A BerBuffer instance reads a hidden
 * string when it is made (Environment2's static block), so the instance readers and writers are
 * not run here.
 */
public class BerBufferTest {

    static byte[] pkcs8() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair().getPrivate().getEncoded();
    }

    static int[] scan(byte[] data, int pos, int end) {
        // Each out value is a one-element array that the scanner fills. tlvStart is filled but
        // dropped, so callers get tag, value start, value end and element end, in that order.
        int[] tag = {0}, valueStart = {0}, valueEnd = {0}, tlvStart = {0}, tlvEnd = {0};
        assertTrue(BerBuffer.scanTlvHeader(data, pos, end, tag, valueStart, valueEnd, tlvStart, tlvEnd));
        return new int[] {tag[0], valueStart[0], valueEnd[0], tlvEnd[0]};
    }

    @Test
    public void walksPkcs8KeyAsTree() throws Exception {
        byte[] der = pkcs8();
        assertTrue(BerBuffer.isWellFormed(der));
        // Children are scanned within the parent's value range, and each sibling starts at the
        // previous one's element end.
        int[] top = scan(der, 0, der.length);
        assertEquals(0x30, top[0]);
        assertEquals(der.length, top[3]);
        // PrivateKeyInfo: version INTEGER 0, AlgorithmIdentifier, OCTET STRING
        int[] version = scan(der, top[1], top[2]);
        assertEquals(2, version[0]);
        assertArrayEquals(new byte[] {0}, Arrays.copyOfRange(der, version[1], version[2]));
        int[] algorithm = scan(der, version[3], top[2]);
        assertEquals(0x30, algorithm[0]);
        int[] oid = scan(der, algorithm[1], algorithm[2]);
        assertEquals(6, oid[0]);
        // 1.2.840.113549.1.1.1 (rsaEncryption)
        assertArrayEquals(new byte[] {0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 1, 1},
                Arrays.copyOfRange(der, oid[1], oid[2]));
        int[] key = scan(der, algorithm[3], top[2]);
        assertEquals(4, key[0]);
        // The key OCTET STRING is the last child, so it ends exactly where the outer value ends.
        assertEquals(top[2], key[3]);
        assertTrue(BerBuffer.isWellFormed(Arrays.copyOfRange(der, key[1], key[2])));
    }

    @Test
    public void refusesBrokenLengths() throws Exception {
        byte[] der = pkcs8();
        assertFalse(BerBuffer.isWellFormed(Arrays.copyOf(der, der.length - 1)));
        byte[] longer = der.clone();
        // A 1024-bit key encodes to between 256 and 65535 bytes, so the header is 0x30 0x82
        // followed by two length bytes. Changing the low one at index 3 makes the declared length
        // disagree with the data.
        longer[3]++;
        assertFalse(BerBuffer.isWellFormed(longer));
        // A trailing byte is refused unless only the first element is checked.
        byte[] trailing = Arrays.copyOf(der, der.length + 1);
        assertFalse(BerBuffer.isWellFormed(trailing));
        assertTrue(BerBuffer.checkStructure(trailing, true));
        // more than four length bytes
        assertFalse(BerBuffer.isWellFormed(new byte[] {4, (byte) 0x85, 0, 0, 0, 0, 1, 7}));
    }

    @Test
    public void indefiniteLengthNeedsItsEndMarker() {
        // 0x80 marks an indefinite length. The outer SEQUENCE holds INTEGER 5 and an empty
        // indefinite SEQUENCE closed by 0 0, and then the outer one's own 0 0.
        assertTrue(BerBuffer.isWellFormed(new byte[] {0x30, (byte) 0x80, 2, 1, 5, 0x30, (byte) 0x80, 0, 0, 0, 0}));
        // the inner end marker alone does not close the outer value
        assertFalse(BerBuffer.isWellFormed(new byte[] {0x30, (byte) 0x80, 2, 1, 5, 0x30, (byte) 0x80, 0, 0}));
    }

    @Test
    public void writesHeadersAndOidArcs() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // writeTlv writes only the tag and length, never content. A length up to 127 takes one
        // byte; a longer one takes 0x80 plus n, followed by n big-endian bytes.
        BerBuffer.writeTlv(out, 4, 5);
        BerBuffer.writeTlv(out, 4, 200);
        BerBuffer.writeTlv(out, 0x30, 300);
        BerBuffer.writeTlv(out, 0x30, 70000);
        // 200 is 0xc8 in one byte, 300 is 0x01 0x2c in two, and 70000 is 0x01 0x11 0x70 in three.
        assertArrayEquals(new byte[] {4, 5, 4, (byte) 0x81, (byte) 0xc8, 0x30, (byte) 0x82, 1, 0x2c,
                0x30, (byte) 0x83, 1, 0x11, 0x70}, out.toByteArray());
        assertArrayEquals(new int[] {1, 2, 840, 113549, 1, 1, 1}, BerBuffer.parseOid("1.2.840.113549.1.1.1"));
    }
}
