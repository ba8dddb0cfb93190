/*
 * Runs TextCodec one buffer at a time: set the encoding code and flags, hand over input with
 * setEncodeInput or setDecodeInput, call encode or decode, then read encodedData or decodedData.
 * Codes 1, 8, 14 and 6 give Base64, hex, unpadded URL-safe Base64 and an MD5 digest here. Failures
 * carry errorCode 500 for an unknown code and 501 for input that strict decoding rejects.
 */
package app.format;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TextCodecTest {
    static String encode(int encoding, String text, boolean upperCase) {
        TextCodec codec = new TextCodec(null, new Object());
        codec.encoding = encoding;
        // For hex the padding flag selects upper case, which is why this helper feeds it the
        // upperCase argument.
        codec.padding = upperCase;
        byte[] data = TextBuffer.stringToBytes(text);
        codec.setEncodeInput(data, 0, data.length);
        codec.encode();
        return new String(codec.encodedData);
    }

    static byte[] decode(int encoding, String text, boolean strict) {
        TextCodec codec = new TextCodec(null, new Object());
        codec.encoding = encoding;
        codec.decodeStrict = strict;
        byte[] data = TextBuffer.stringToBytes(text);
        codec.setDecodeInput(data, 0, data.length);
        codec.decode();
        return codec.decodedData;
    }

    // RFC 4648 section 10 test vectors
    @Test
    public void base64Rfc4648Vectors() {
        String[] plain = {"", "f", "fo", "foo", "foob", "fooba", "foobar"};
        String[] coded = {"", "Zg==", "Zm8=", "Zm9v", "Zm9vYg==", "Zm9vYmE=", "Zm9vYmFy"};
        for (int i = 0; i < plain.length; i++) {
            assertEquals(coded[i], encode(1, plain[i], false));
            assertEquals(plain[i], new String(decode(1, coded[i], true)));
        }
    }

    @Test
    public void hexRfc4648VectorAndCase() {
        assertEquals("666f6f626172", encode(8, "foobar", false));
        assertEquals("666F6F626172", encode(8, "foobar", true));
        assertEquals("foobar", new String(decode(8, "666F6f626172", true)));
    }

    @Test
    public void base64UrlHasNoPaddingAndUrlAlphabet() {
        String bytes = "\u00fb\u00ff\u00bf";
        // The 24 bits of fb ff bf split into the 6-bit values 62, 63, 62 and 63, which the URL
        // alphabet writes as - and _.
        assertEquals("-_-_", encode(14, bytes, false));
        assertEquals("Zm8", encode(14, "fo", false));
        assertArrayEquals(TextBuffer.stringToBytes(bytes), decode(14, "-_-_", true));
        assertEquals("fo", new String(decode(14, "Zm8", true)));
    }

    @Test
    public void base64BreaksLinesWithCrlf() {
        TextCodec codec = new TextCodec(null, new Object());
        byte[] data = new byte[60];
        codec.setEncodeInput(data, 0, data.length);
        // Leaving encoding unset still yields Base64 here, as the decode with code 1 below shows.
        // 60 bytes make 80 characters, and a CRLF after the first 76 leaves 4 on the next line: 76
        // + 2 + 4 = 82.
        codec.lineLength = 76;
        codec.encode();
        String out = new String(codec.encodedData);
        assertEquals(76, out.indexOf("\r\n"));
        assertEquals(80 + 2, out.length());
        assertArrayEquals(data, decode(1, out, true));
    }

    // RFC 1321 appendix A.5
    @Test
    public void md5Rfc1321Vector() {
        TextCodec codec = new TextCodec(null, new Object());
        codec.encoding = 6;
        byte[] abc = TextBuffer.stringToBytes("abc");
        codec.setEncodeInput(abc, 0, abc.length);
        codec.encode();
        // Code 6 leaves the raw 16-byte digest in encodedData; encodeBytes with false turns it
        // into lower-case hex for the comparison.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", new String(TextCodec.encodeBytes(codec.encodedData, false)));
    }

    @Test
    public void strictDecodeRejectsWhatLenientSkips() {
        assertEquals("foobar", new String(decode(1, "Zm9v*YmFy", false)));
        assertEquals("foobar", new String(decode(8, "66 6f 6f 62 61 72", false)));
        // Each one is refused for a different reason: a character outside the alphabet, a lone
        // trailing character that cannot form a byte, and a 3-character group with too little
        // padding.
        String[] bad = {"Zm9v*YmFy", "Zm9vY", "Zg="};
        for (String text : bad) {
            try {
                decode(1, text, true);
                fail(text);
            } catch (CryptoException e) {
                assertEquals(501, e.errorCode);
            }
        }
        try {
            // An odd number of hex digits leaves half a byte.
            decode(8, "abc", true);
            fail();
        } catch (CryptoException e) {
            assertEquals(501, e.errorCode);
        }
    }

    @Test
    public void unknownEncodingFails() {
        try {
            encode(3, "x", false);
            fail();
        } catch (CryptoException e) {
            assertEquals(500, e.errorCode);
        }
    }
}
