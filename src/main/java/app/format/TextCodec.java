/*
 * Turns the bytes given by setEncodeInput or setDecodeInput into base64, base64url, hex or an MD5
 * digest, or back again, as the public encoding field selects. Both setters fill the one input
 * field, so whichever was called last supplies encode and decode alike. Results land in
 * encodedData or decodedData for the caller to read afterwards. encode runs the selected coder and
 * then drops any output byte listed in deniedChars, while decode uses decodeStrict to decide
 * whether stray characters throw or are skipped. The settings are read at call time, so a change
 * between calls takes effect on the next encode or decode.
 */
package app.format;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

/**
 * Byte/text encoder. encoding: 1 base64 (RFC 4648 section 4, lines of lineLength chars split by
 * CRLF when lineBreaks), 6 MD5 digest (encode only), 8 hex (upper case when padding is set),
 * 14 base64url (RFC 4648 section 5, no line breaks, no '=').
 * Encoding reads setEncodeInput and fills encodedData; decoding reads setDecodeInput and fills
 * decodedData. A strict decode rejects characters outside the alphabet and bad lengths; a
 * lenient one skips them.
 */
public class TextCodec {
    /**
     * Each 6-bit value is an index into this alphabet, so 0 is 'A' and 63 is '/'.
     */
    static final char[] BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    /**
     * Differs from BASE64 only at indexes 62 and 63, so a strict base64url decode rejects '+' and
     * '/'.
     */
    static final char[] BASE64URL = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    public Object listener;
    public Object lock;
    public int encoding = 1;
    public boolean lineBreaks = true;
    public int lineLength = 76;
    public boolean padding = false;
    public boolean encodeStrict = true;
    public boolean decodeStrict = true;
    public byte[] encodedData = new byte[0];
    public byte[] decodedData = new byte[0];
    // Output characters switched off by allowChar (e.g. '=' gives unpadded base64).
    public String deniedChars = "";
    /**
     * Starts empty, so an encode before any setter yields an empty result for base64 and hex, and
     * the 16-byte digest of no data for MD5.
     */
    byte[] input = new byte[0];

    public TextCodec(Object listener, Object lock) {
        this.listener = listener;
        this.lock = lock;
    }

    /**
     * The copy keeps the codec unaffected by later changes to the caller's array.
     */
    public void setEncodeInput(byte[] data, int offset, int length) {
        input = copy(data, offset, length);
    }

    public void setDecodeInput(byte[] data, int offset, int length) {
        input = copy(data, offset, length);
    }

    /**
     * Every occurrence is removed first, so repeated calls never duplicate a character, and
     * allowed=true makes it appear in the output again.
     */
    public void allowChar(char c, boolean allowed) {
        deniedChars = deniedChars.replace(String.valueOf(c), "");
        if (!allowed) deniedChars += c;
    }

    /**
     * A static hex helper that ignores the instance settings; upperCase picks 'A'-'F' over
     * 'a'-'f'.
     */
    public static byte[] encodeBytes(byte[] data, boolean upperCase) {
        return hex(data, upperCase);
    }

    public void encode() {
        byte[] out;
        switch (encoding) {
            case 1:
                // Lines are wrapped at lineLength chars only when lineBreaks is set; a length of 0
                // turns the wrapping off inside base64.
                out = base64(input, BASE64, true, lineBreaks ? lineLength : 0);
                break;
            case 6:
                try {
                    out = MessageDigest.getInstance("MD5").digest(input);
                } catch (Exception e) {
                    // Any failure from the digest lookup or the digest itself surfaces as a
                    // CryptoException.
                    throw new CryptoException(e);
                }
                break;
            case 8:
                // The padding flag doubles as the upper-case switch for hex.
                out = hex(input, padding);
                break;
            case 14:
                out = base64(input, BASE64URL, false, 0);
                break;
            default:
                throw new CryptoException(500, "Unsupported encoding: " + encoding);
        }
        // The filter runs for every encoding and compares each output byte as a char in 0..255.
        // For example, denying CR and LF removes the base64 line breaks and leaves the 4-char
        // groups joined.
        if (deniedChars.length() > 0) {
            ByteArrayOutputStream kept = new ByteArrayOutputStream();
            for (byte b : out) {
                if (deniedChars.indexOf((char) (b & 0xff)) < 0) kept.write(b);
            }
            out = kept.toByteArray();
        }
        encodedData = out;
    }

    /**
     * MD5 (6) has no decode and falls through to the default error.
     */
    public void decode() {
        switch (encoding) {
            case 1:
                decodedData = unbase64(input, BASE64);
                break;
            case 8:
                decodedData = unhex(input);
                break;
            case 14:
                decodedData = unbase64(input, BASE64URL);
                break;
            default:
                throw new CryptoException(500, "Unsupported encoding: " + encoding);
        }
    }

    /**
     * The platform's array exceptions are thrown when offset or length fall outside data; a length
     * of 0 gives an empty copy.
     */
    static byte[] copy(byte[] data, int offset, int length) {
        byte[] out = new byte[length];
        System.arraycopy(data, offset, out, 0, length);
        return out;
    }

    /**
     * Each byte gives two chars, high nibble first. The & 0xf masks off the sign extension of
     * negative bytes, so 0xAB (-85) gives "AB" or "ab".
     */
    static byte[] hex(byte[] data, boolean upperCase) {
        String digits = upperCase ? "0123456789ABCDEF" : "0123456789abcdef";
        byte[] out = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = (byte) digits.charAt((data[i] >> 4) & 0xf);
            out[2 * i + 1] = (byte) digits.charAt(data[i] & 0xf);
        }
        return out;
    }

    /**
     * Packs up to three bytes into a 24-bit value and writes one char per 6 bits, most significant
     * first; a final group of n bytes yields n + 1 chars, then '=' up to 4 when pad is set. For
     * one byte 0x41, v = 0x410000: j = 0 gives index 16 ('Q'), j = 1 gives index 16 ('Q'), then
     * "==" or nothing.
     */
    static byte[] base64(byte[] data, char[] alphabet, boolean pad, int lineLength) {
        StringBuilder sb = new StringBuilder();
        int column = 0;
        for (int i = 0; i < data.length; i += 3) {
            int n = Math.min(3, data.length - i);
            int v = (data[i] & 0xff) << 16;
            if (n > 1) v |= (data[i + 1] & 0xff) << 8;
            if (n > 2) v |= data[i + 2] & 0xff;
            for (int j = 0; j < 4; j++) {
                // The check comes before each char, so CRLF is added only when more output
                // follows. 57 bytes give one 76-char line with no trailing break, while 58 bytes
                // give 76 chars, CRLF, then 4 more.
                if (lineLength > 0 && column == lineLength) {
                    sb.append("\r\n");
                    column = 0;
                }
                if (j <= n) {
                    sb.append(alphabet[(v >> (18 - 6 * j)) & 0x3f]);
                } else if (pad) {
                    sb.append('=');
                } else {
                    break;
                }
                column++;
            }
        }
        return TextBuffer.stringToBytes(sb.toString());
    }

    /**
     * Adds 6 bits per alphabet char to v and emits a byte whenever 8 or more bits are pending;
     * fewer than 8 bits left over at the end are dropped. Tracing "QQ==": the first Q (16) gives 6
     * bits, and the second makes v = 1040 with 12 bits, so (1040 >> 4) & 0xff = 0x41 is written.
     * The '=' chars only raise pads.
     */
    byte[] unbase64(byte[] data, char[] alphabet) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int v = 0;
        int bits = 0;
        int count = 0;
        int pads = 0;
        for (byte b : data) {
            char c = (char) (b & 0xff);
            // A '=' is counted wherever it appears and never adds to the value.
            if (c == '=') {
                pads++;
                continue;
            }
            int d = indexOf(alphabet, c);
            // Any alphabet char after a '=' counts as invalid. CR and LF are skipped even in
            // strict mode, so the wrapped output of base64 decodes.
            if (d < 0 || pads > 0) {
                if (decodeStrict && c != '\r' && c != '\n') {
                    throw new CryptoException(501, "Invalid character in encoded data");
                }
                continue;
            }
            // Older bits shift off the top of v, which is harmless because only the lowest pending
            // bits are extracted.
            v = (v << 6) | d;
            bits += 6;
            count++;
            if (bits >= 8) {
                bits -= 8;
                out.write((v >> bits) & 0xff);
            }
        }
        // A lone trailing char (count % 4 == 1) carries only 6 bits, too few for a byte. Once '='
        // appears, data and pads together must fill whole 4-char groups. Unpadded "QQ" passes even
        // in strict mode, but "QQ=" fails.
        if (decodeStrict && (count % 4 == 1 || (pads > 0 && (count + pads) % 4 != 0))) {
            throw new CryptoException(501, "Invalid length of encoded data");
        }
        return out.toByteArray();
    }

    /**
     * Pairs hex digits, high nibble first, and accepts either case. In lenient mode other chars
     * are skipped, so "0A:1b" gives 0x0A 0x1B, and an odd last digit is dropped.
     */
    byte[] unhex(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int high = -1;
        for (byte b : data) {
            int d = Character.digit((char) (b & 0xff), 16);
            if (d < 0) {
                if (decodeStrict) throw new CryptoException(501, "Invalid character in encoded data");
                continue;
            }
            if (high < 0) {
                high = d;
            } else {
                out.write(high << 4 | d);
                high = -1;
            }
        }
        if (high >= 0 && decodeStrict) {
            throw new CryptoException(501, "Invalid length of encoded data");
        }
        return out.toByteArray();
    }

    /**
     * A linear search that returns -1 for any char outside the alphabet; '=' never reaches it
     * because unbase64 handles it first.
     */
    static int indexOf(char[] alphabet, char c) {
        for (int i = 0; i < alphabet.length; i++) {
            if (alphabet[i] == c) return i;
        }
        return -1;
    }
}
