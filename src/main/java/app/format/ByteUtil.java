/*
 * Static byte and text helpers: fixed-width integer packing and unpacking in either byte order,
 * array copying and comparison with null mapped to Environment2.EMPTY_BYTES, charset conversions
 * that fall back to the platform default, and wrappers around TextCodec for encoding and decoding.
 * buildKeyBlock wraps bytes between labelled marker lines, and extractKeyBlock finds such markers,
 * or reads a file named by its input, and returns the body. Most TextCodec wrappers turn a
 * CryptoException into an empty array, while encodeWithCodec and buildKeyBlock let exceptions from
 * encode propagate.
 */
package app.format;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;
import java.util.Vector;

public class ByteUtil {

    /**
     * These charset names are decoded once at class load. primaryCharset feeds stringToBytesUtf8
     * and decodeText; defaultCharset feeds stringToBytes, bytesToString and bytesToStringCharset.
     * Each of those falls back to the platform default when the JVM rejects the name.
     */
    public static final String primaryCharset = StringDecoder2.decode(0, 4, 12);
    public static final String headerTag = StringDecoder2.decode(4, 8, 59);
    public static final String defaultCharset = StringDecoder2.decode(12, 10, 63);
    public static final String keyLabel = StringDecoder2.decode(22, 11, 86);

    // The decoded values below are not kept.
    static {
        StringDecoder2.decode(33, 4, 23);
        StringDecoder2.decode(37, 8, 44);
        StringDecoder2.decode(45, 8, 42);
        stringToBytes(StringDecoder2.decode(53, 27, 59));
        stringToBytes(StringDecoder2.decode(80, 25, 45));
        StringDecoder2.decode(105, 11, 78);
        StringDecoder2.decode(116, 5, 33);
        StringDecoder2.decode(121, 9, 41);
        StringDecoder2.decode(130, 6, 14);
    }

    /**
     * Big-endian shifts the result left and ORs in each byte at the low end; little-endian ORs
     * byte i in at bit 8*i. Bytes {0x12, 0x34} with length 2 give 0x1234 big-endian and 0x3412
     * little-endian. More than 4 bytes do not fit an int.
     */
    public static int readInt(byte[] data, int offset, int length, boolean littleEndian) {
        int result = 0;
        if (!littleEndian) {
            while (length-- > 0) {
                result = (result << 8) | (data[offset++] & 0xff);
            }
        } else {
            int shift = 0;
            while (shift < length) {
                result |= (data[offset++] & 0xff) << shift * 8;
                shift++;
            }
        }
        return result;
    }

    /**
     * Reads from the last byte of the range back to offset, so the byte at offset lands in the
     * lowest bits: {0x12, 0x34} with length 2 gives 0x3412. If offset + length exceeds the array,
     * the loop stops on its first pass and returns 0.
     */
    public static long readLongBE(byte[] data, int offset, int length) {
        long result = 0;
        while (length > 0) {
            if (offset + length > data.length) {
                break;
            }
            result = (result << 8) | (data[offset + length - 1] & 0xff);
            length--;
        }
        return result;
    }

    public static int readIntBE(byte[] data, int offset, int length) {
        return readInt(data, offset, length, false);
    }

    /**
     * This big-endian read stops at the array end, so a short array gives fewer bytes: {0x12} with
     * length 2 gives 0x12.
     */
    public static long readLongBounded(byte[] data, int offset, int length) {
        long result = 0;
        while (length > 0 && offset < data.length) {
            result = (result << 8) | (data[offset] & 0xff);
            offset++;
            length--;
        }
        return result;
    }

    /**
     * Integer.parseInt limits the value to the int range: "ff" gives 255, while "80000000" throws
     * NumberFormatException before the result is widened to long.
     */
    public static long parseHexInt(String hex) {
        return Integer.parseInt(hex, 16);
    }

    public static long parseHexLong(String hex) {
        return Long.parseLong(hex, 16);
    }

    /**
     * Any failure, including a null string, is rethrown as CryptoException code 202 with the
     * cause's description appended.
     */
    public static int parseIntOrThrow(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            throw new CryptoException(202, StringDecoder2.decode(455, 23, 53) + CryptoException.describeCause(e));
        }
    }

    /**
     * Fills from the last position backwards and drops bits that do not fit: 0x1234 with length 3
     * gives 00 12 34, and with length 1 just 34. The signed shift fills the higher bytes of a
     * negative value with 0xFF.
     */
    public static void writeLongBE(long value, byte[] buffer, int offset, int length) {
        int i = offset + length - 1;
        while (i >= offset) {
            buffer[i] = (byte) (value & 0xff);
            i--;
            value >>= 8;
        }
    }

    /**
     * Works like writeLongBE but puts the lowest byte at offset: 0x1234 with length 3 gives 34 12
     * 00.
     */
    public static void writeLongLE(long value, byte[] buffer, int offset, int length) {
        int end = offset + length;
        while (offset < end) {
            buffer[offset] = (byte) (value & 0xff);
            offset++;
            value >>= 8;
        }
    }

    public static byte[] longToBytes(long value, int length) {
        byte[] result = new byte[length];
        writeLongBE(value, result, 0, length);
        return result;
    }

    /**
     * Big-endian and capped at four bytes: 0x1234 with length 3 gives 00 12 34, and length 8 still
     * gives four bytes.
     */
    public static byte[] intToBytes(int value, int length) {
        int size = Math.min(length, 4);
        byte[] result = new byte[size];
        for (int i = 0; i < size; i++) {
            result[size - i - 1] = (byte) (value & 0xFF);
            value >>= 8;
        }
        return result;
    }

    public static byte[] intToBytes4(int value) {
        return longToBytes(value, 4);
    }

    /**
     * Drops zero high bytes, keeping at least one, then writes little-endian, unlike intToBytes.
     * For example, 0x1234 gives {0x34, 0x12}, 0 gives {0}, and any negative value keeps all four
     * bytes.
     */
    public static byte[] intToMinimalBytes(int value) {
        int size = 4;
        int mask = 0xFF000000;
        while (size > 1 && (value & mask) == 0) {
            size--;
            mask >>>= 8;
        }
        byte[] result = new byte[size];
        for (int i = 0; i < size; i++) {
            result[i] = (byte) (value & 0xFF);
            value >>>= 8;
        }
        return result;
    }

    public static boolean bytesEqual(byte[] first, byte[] second) {
        if (first == null && second == null) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        if (first.length != second.length) {
            return false;
        }
        for (int i = 0; i < first.length; i++) {
            if (first[i] != second[i]) {
                return false;
            }
        }
        return true;
    }

    public static byte[] concatBytes(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * A non-null argument is returned itself, not a copy.
     */
    public static byte[] nullToEmpty(byte[] input) {
        return input == null ? Environment2.EMPTY_BYTES : input;
    }

    public static byte[] copyBytes(byte[] input) {
        if (input == null) {
            return Environment2.EMPTY_BYTES;
        }
        byte[] result = new byte[input.length];
        System.arraycopy(input, 0, result, 0, input.length);
        return result;
    }

    /**
     * Clamps instead of throwing: offset is pulled into 0..input.length and length is cut to what
     * remains. A 10-byte array with offset 8 and length 5 gives 2 bytes, and an offset past the
     * end gives an empty array.
     */
    public static byte[] copyRange(byte[] input, int offset, int length) {
        if (input == null) {
            return Environment2.EMPTY_BYTES;
        }
        if (offset < 0) {
            offset = 0;
        } else if (offset > input.length) {
            offset = input.length;
        }
        if (length < 0) {
            length = 0;
        }
        if (offset + length > input.length) {
            length = input.length - offset;
        }
        byte[] out = new byte[length];
        System.arraycopy(input, offset, out, 0, length);
        return out;
    }

    public static byte[] base64EncodeAll(byte[] data, boolean multiline) {
        return base64Encode(data, 0, data.length, multiline);
    }

    /**
     * Uses TextCodec mode 1 without padding and breaks lines at 76 characters only when multiline
     * is set; a CryptoException from encode gives an empty array.
     */
    public static byte[] base64Encode(byte[] data, int offset, int length, boolean multiline) {
        TextCodec base64 = new TextCodec(null, new Object());
        base64.lineBreaks = multiline;
        base64.padding = false;
        base64.setEncodeInput(data, offset, length);
        base64.encoding = 1;
        base64.lineLength = 76;
        try {
            base64.encode();
            return base64.encodedData;
        } catch (CryptoException e) {
            return Environment2.EMPTY_BYTES;
        }
    }

    /**
     * Compares only the bodies that extractKeyBlock pulls from each input under the same label, so
     * inputs that differ outside the marked block still compare equal.
     */
    public static boolean normalizedEquals(byte[] a, byte[] b) {
        return ByteBuilder.equalBytes(extractKeyBlock(a, StringDecoder2.decode(495, 11, 45)), extractKeyBlock(b, StringDecoder2.decode(495, 11, 45)));
    }

    /**
     * Runs a non-strict TextCodec decode in the given mode over the range; a CryptoException gives
     * an empty array.
     */
    public static byte[] transform(int mode, byte[] data, int offset, int length) {
        TextCodec transform = new TextCodec(null, new Object());
        transform.decodeStrict = false;
        transform.setDecodeInput(data, offset, length);
        transform.encoding = mode;
        try {
            transform.decode();
            return transform.decodedData;
        } catch (CryptoException e) {
            return Environment2.EMPTY_BYTES;
        }
    }

    public static byte[] transformAll(int mode, byte[] data) {
        return transform(mode, data, 0, data.length);
    }

    public static byte[] transformBytes(int mode, byte[] data) {
        return transformWithFlags(mode, data, 0, data.length, false);
    }

    /**
     * The encode-direction counterpart of transform, with strict checking off and padding chosen
     * by the caller; a failure gives an empty array.
     */
    public static byte[] transformWithFlags(int mode, byte[] data, int offset, int length, boolean padding) {
        TextCodec transform = new TextCodec(null, new Object());
        transform.encodeStrict = false;
        transform.padding = padding;
        transform.setEncodeInput(data, offset, length);
        transform.encoding = mode;
        try {
            transform.encode();
            return transform.encodedData;
        } catch (CryptoException e) {
            return Environment2.EMPTY_BYTES;
        }
    }

    /**
     * Returns the bytes between a start marker and an end marker, each built from decoded text
     * around the upper-cased label. Null or empty input gives an empty array.
     */
    public static byte[] extractKeyBlock(byte[] keyMaterial, String label) {
        if (keyMaterial == null || keyMaterial.length == 0) {
            return Environment2.EMPTY_BYTES;
        }
        byte[] startMarker = stringToBytes(StringDecoder2.decode(527, 11, 78) + label.toUpperCase() + StringDecoder2.decode(538, 5, 114));
        byte[] endMarker = stringToBytes(StringDecoder2.decode(543, 9, 116) + label.toUpperCase() + StringDecoder2.decode(552, 5, 60));
        ByteBuilder searchBuffer = new ByteBuilder();
        searchBuffer.set(keyMaterial);
        int offset = ByteBuilder.indexOf(searchBuffer.buffer, startMarker, 0, searchBuffer.position);
        if (offset == -1) {
            // Without a start marker the input is treated as a file path
            File file = new File(bytesToRawString(keyMaterial));
            if (file.exists()) {
                try {
                    InputStream stream = new BufferedInputStream(new FileInputStream(file));
                    // The whole file is read into one array sized from file.length(). The loop
                    // ends when read returns 0 or -1, and an IOException gives an empty array.
                    byte[] fileData = new byte[(int) file.length()];
                    int count = 0;
                    while (true) {
                        int read = stream.read(fileData, count, fileData.length - count);
                        if (read <= 0) {
                            break;
                        }
                        count += read;
                    }
                    stream.close();
                    keyMaterial = fileData;
                    searchBuffer.set(keyMaterial);
                } catch (IOException e) {
                    return Environment2.EMPTY_BYTES;
                }
            }
            // Searches again, now in the file contents if a file was read; a path that does not
            // exist is searched unchanged and fails again.
            offset = ByteBuilder.indexOf(searchBuffer.buffer, startMarker, 0, searchBuffer.position);
        }
        if (offset >= 0) {
            offset += startMarker.length;
        }
        // With no start marker anywhere, the body starts at 0, so the whole input becomes the
        // body.
        if (offset < 0) {
            offset = 0;
        }
        int end = ByteBuilder.indexOf(searchBuffer.buffer, endMarker, offset, searchBuffer.position);
        // indexOf returns -1 when the end marker is missing, which is below offset, so the body
        // then runs to the end of the input.
        if (end < offset) {
            end = keyMaterial.length;
        }
        byte[] block = copyRange(keyMaterial, offset, end - offset);
        // A body with no high-bit byte in its first 5000 bytes is decoded through transform with
        // mode 1; any other body is returned as found.
        return !containsHighBit(block) ? transform(1, block, 0, block.length) : block;
    }

    public static boolean containsHighBit(byte[] data) {
        // Only the first 5000 bytes are checked. A Java byte is negative exactly when its top bit
        // is set, so a high-bit byte beyond that point goes unseen.
        int limit = Math.min(5000, data.length);
        for (int i = 0; i < limit; i++) {
            if (data[i] < 0) {
                return true;
            }
        }
        return false;
    }

    public static String encodeBase64String(int mode, String input) {
        // Same as transformToText except that every CRLF pair is removed from the result; the
        // input is turned into bytes with the platform charset.
        return bytesToRawString(transformBytes(mode, input.getBytes())).replaceAll("\r\n", "");
    }

    public static String transformToText(int mode, String input) {
        return bytesToRawString(transformBytes(mode, input.getBytes()));
    }

    public static String toHexIntString(int value) {
        return Integer.toHexString(value);
    }

    /**
     * Encodes the length-byte big-endian form of value with TextCodec mode 8 and the padding flag
     * off, then reads the result with the platform charset.
     */
    public static String longToHex(long value, int length) {
        byte[] bytes = longToBytes(value, length);
        return bytesToRawString(transformWithFlags(8, bytes, 0, bytes.length, false));
    }

    // value as length bytes of hex, upper case when upperCase is set (4 gives 8 digits).
    public static String intToHex(int value, int length, boolean upperCase) {
        byte[] bytes = intToBytes(value, length);
        return bytesToRawString(transformWithFlags(8, bytes, 0, bytes.length, upperCase));
    }

    // Whether the runtime has ProxySelector (Java 5 on, and Android, whose runtimeVersion is set).
    public static boolean supports(String runtimeVersion) {
        return !isEmpty(runtimeVersion) || Environment2.numericVersion >= 5;
    }

    public static String base64EncodeString(byte[] data) {
        return bytesToRawString(base64Encode(data, 0, data.length, true));
    }

    /**
     * A length of 0 returns "" at once. A null or empty charset name, or any exception from the
     * named decode, falls back to bytesToStringCharset with defaultCharset.
     */
    public static String decodeWithCharsetName(byte[] bytes, int offset, int length, String charsetName) {
        if (length == 0) {
            return "";
        }
        try {
            if (charsetName != null) {
                if (charsetName.length() > 0) {
                    return new String(bytes, offset, length, charsetName);
                }
            }
        } catch (Exception e) {
        }
        return bytesToStringCharset(bytes, offset, length);
    }

    public static String decodeAllWithCharsetName(byte[] bytes, String charsetName) {
        return decodeWithCharsetName(bytes, 0, bytes.length, charsetName);
    }

    public static String encodeLong(long value, int length, boolean padding) {
        return bytesToRawString(TextCodec.encodeBytes(longToBytes(value, length), padding));
    }

    /**
     * Encodes with TextCodec mode 8 first, then reads the encoded bytes with defaultCharset.
     */
    public static String decodeToString(byte[] data) {
        return bytesToString(transformWithFlags(8, data, 0, data.length, false));
    }

    public static byte[] toBytes(String s) {
        return s.getBytes();
    }

    /**
     * A null or empty charset uses the platform default; an unsupported name is wrapped in a
     * CryptoException.
     */
    public static byte[] stringToBytesWithCharset(String s, String charset) {
        try {
            if (charset == null) {
                return s.getBytes();
            }
            if (charset.length() != 0) {
                return s.getBytes(charset);
            }
            return s.getBytes();
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    public static byte[] stringToBytesUtf8(String s) {
        byte[] result;
        try {
            result = s.getBytes(primaryCharset);
        } catch (UnsupportedEncodingException e) {
            result = s.getBytes();
        }
        return result;
    }

    public static byte[] stringToBytes(String s) {
        byte[] result;
        try {
            result = s.getBytes(defaultCharset);
        } catch (UnsupportedEncodingException e) {
            result = s.getBytes();
        }
        return result;
    }

    public static String bytesToString(byte[] b) {
        try {
            return new String(b, defaultCharset);
        } catch (UnsupportedEncodingException e) {
            return new String(b);
        }
    }

    /**
     * Drops one trailing zero byte, if present, before decoding with primaryCharset.
     */
    public static String bytesToStringNoNull(byte[] b) {
        return decodeText(b, 0, (b != null && b.length > 0 && b[b.length - 1] == 0) ? b.length - 1 : b.length);
    }

    public static String bytesToStringCharset(byte[] b, int off, int len) {
        try {
            return new String(b, off, len, defaultCharset);
        } catch (UnsupportedEncodingException e) {
            return new String(b, off, len);
        }
    }

    /**
     * Decodes the first i bytes, minus one when byte i-1 is zero: for {0x41, 0x42, 0} with i of 3,
     * only the first two bytes are decoded.
     */
    public static String bytesToStringTrimmed(byte[] b, int i) {
        int len;
        if (b == null || i <= 0 || b[i - 1] != 0) {
            len = i;
        } else {
            len = i - 1;
        }
        return decodeText(b, 0, len);
    }

    /**
     * Uses the platform default charset, unlike bytesToString.
     */
    public static String bytesToRawString(byte[] b) {
        return new String(b);
    }

    public static String bytesToRawStringRange(byte[] b, int off, int len) {
        return new String(b, off, len);
    }

    /**
     * Writes each byte as two upper-case hex digits separated by single spaces: {0x0A, 0xFF} gives
     * "0A FF", and null gives "".
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(toHexByte(bytes[i] & 0xff));
            if (i < bytes.length - 1) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * Pads a one-digit result with a leading zero and keeps only the first two digits of a longer
     * one: 5 gives "05", and 0x123 gives "12".
     */
    public static String toHexByte(int i) {
        try {
            String hex = Integer.toHexString(i).toUpperCase();
            if (hex.length() > 2) {
                return hex.substring(0, 2);
            }
            return hex.length() < 2 ? "0" + hex : hex;
        } catch (Exception e) {
            throw new CryptoException(202, StringDecoder2.decode(478, 17, 99));
        }
    }

    public static String[] splitString(String str, String delims, boolean trim) {
        return splitStringFull(str, delims, trim, false);
    }

    public static String[] splitOnChars(String text, String separators) {
        return splitString(text, separators, false);
    }

    /**
     * Any character in delims ends a token. Empty tokens are dropped unless keepEmpty is set, but
     * a trailing delimiter never adds a final empty token: "a,,b," with "," gives [a, b], or [a,
     * "", b] with keepEmpty. A null or empty str gives an empty array.
     */
    public static String[] splitStringFull(String str, String delims, boolean trim, boolean keepEmpty) {
        if (str != null) {
            if (str.length() != 0) {
                char[] toks = str.toCharArray();
                char[] chars = delims.toCharArray();
                Vector<String> v = new Vector<String>();
                int start = 0;
                for (int i = 0; i < toks.length; i++) {
                    for (int j = 0; j < chars.length; j++) {
                        if (toks[i] == chars[j]) {
                            int s = start;
                            int e = i;
                            // Trimming moves s and e inward before the emptiness test, so a token
                            // made only of whitespace counts as empty.
                            if (trim) {
                                while (s < e && Character.isWhitespace(toks[s])) {
                                    s++;
                                }
                                while (s < e && Character.isWhitespace(toks[e - 1])) {
                                    e--;
                                }
                            }
                            if (s != e || keepEmpty) {
                                v.add(str.substring(s, e));
                            }
                            start = i + 1;
                            break;
                        }
                    }
                }
                if (start < str.length()) {
                    String e = str.substring(start);
                    if (trim) {
                        e = e.trim();
                    }
                    if (e.length() > 0 || keepEmpty) {
                        v.add(e);
                    }
                }
                return v.toArray(new String[0]);
            }
        }
        return new String[0];
    }

    public static boolean equalsIgnoreCaseText(String a, String b) {
        return a.equalsIgnoreCase(b);
    }

    /**
     * The 0xff80 mask catches any char above 0x7F; null or empty text counts as ASCII.
     */
    public static boolean isAscii(String title) {
        if (isEmpty(title)) {
            return true;
        }
        for (int i = 0; i < title.length(); i++) {
            if ((title.charAt(i) & 0xff80) > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Input with only 7-bit bytes passes at once; otherwise the bytes must come back unchanged
     * after a decode and re-encode with primaryCharset.
     */
    public static boolean isValidText(byte[] name) {
        boolean control = true;
        for (int i = 0; i < name.length; i++) {
            if ((name[i] & 255) >= 128) {
                control = false;
                break;
            }
        }
        if (control) {
            return true;
        }
        byte[] checkTitle = stringToBytesUtf8(decodeText(name, 0, name.length));
        if (ByteBuilder.equalBytes(checkTitle, name)) {
            return true;
        }
        return false;
    }

    /**
     * Accepts tab, LF, CR, space and byte values 43 to 122. Anything else fails, including the
     * other values from 0 to 42 and everything from 123 up; an empty array passes.
     */
    public static boolean isTextBytes(byte[] allOriginalData) {
        for (int i = 0; i < allOriginalData.length; i++) {
            int ch = allOriginalData[i] & 255;
            if ((ch >= 43 || ch == 32 || ch == 13 || ch == 10 || ch == 9) && ch <= 122) {
            } else {
                return false;
            }
        }
        return true;
    }

    public static String nullToEmptyString(String obj) {
        return obj == null ? "" : obj;
    }

    public static boolean isEmpty(String obj) {
        return obj == null || obj.length() <= 0;
    }

    public static String decodeText(byte[] bytes, int offset, int length) {
        try {
            return new String(bytes, offset, length, primaryCharset);
        } catch (UnsupportedEncodingException e) {
            return new String(bytes, offset, length);
        }
    }

    /**
     * Makes the same call as transform with mode 1, decoding the whole array.
     */
    public static byte[] compressBytes(byte[] data) {
        return transform(1, data, 0, data.length);
    }

    public static byte[] compressString(String str) {
        return transformAll(1, stringToBytes(str));
    }

    public static byte[] transformString(String text) {
        return transformAll(8, stringToBytes(text));
    }

    public static String substringFrom(String data, int index) {
        return data.substring(index);
    }

    public static String substringRange(String data, int index, int index2) {
        return data.substring(index, index2);
    }

    public static String substringBuilder(StringBuilder data, int index, int index2) {
        return data.substring(index, index2);
    }

    public static byte[] wrapKeyBlock(byte[] data) {
        return buildKeyBlock(data, StringDecoder2.decode(506, 11, 95));
    }

    /**
     * Uses platform-charset bytes and TextCodec mode 14, unlike the helpers above that start from
     * defaultCharset bytes.
     */
    public static byte[] transformText(String text) {
        return transformAll(14, text.getBytes());
    }

    /**
     * Calls allowChar for '/' and '=' with opposite settings, chosen by keepPadding, before
     * encoding. Unlike most other TextCodec helpers here, any exception from encode reaches the
     * caller.
     */
    public static String encodeWithCodec(TextCodec codec, String source, boolean keepPadding, String charset) {
        codec.allowChar('/', !keepPadding);
        codec.allowChar('=', keepPadding);
        byte[] bytes = nullToEmpty(stringToBytesWithCharset(source, charset));
        codec.setEncodeInput(bytes, 0, bytes.length);
        codec.encode();
        return bytesToRawString(codec.encodedData);
    }

    /**
     * Builds a start line and an end line, each made of five hyphens, decoded text, the
     * upper-cased label, five more hyphens and CRLF, and places the body between them. Null or
     * empty input gives an empty array.
     */
    public static byte[] buildKeyBlock(byte[] keyMaterial, String label) {
        if (keyMaterial == null) {
            return Environment2.EMPTY_BYTES;
        }
        if (keyMaterial.length == 0) {
            return Environment2.EMPTY_BYTES;
        }
        String borderFragment = "";
        for (int index = 0; index < 5; ++index) {
            borderFragment = borderFragment + "-";
        }
        byte[] startBytes = stringToBytes(ConfigLoader.builderOf(borderFragment, "").append(StringDecoder2.decode(517, 6, 44)).append(label.toUpperCase()).append("").append(borderFragment).append("\r\n").toString());
        byte[] endBytes = stringToBytes(ConfigLoader.builderOf(borderFragment, "").append(StringDecoder2.decode(523, 4, 68)).append(label.toUpperCase()).append("").append(borderFragment).append("\r\n").toString());
        // A body with a high-bit byte in its first 5000 bytes is first encoded with TextCodec mode
        // 1 at 72-character lines; any other body is used as given.
        if (ByteUtil.containsHighBit(keyMaterial)) {
            TextCodec codec = new TextCodec(null, new Object());
            codec.setEncodeInput(keyMaterial, 0, keyMaterial.length);
            codec.encoding = 1;
            codec.lineLength = 72;
            codec.encode();
            keyMaterial = codec.encodedData;
        }
        // A line break is appended only when the body does not already end with one
        boolean completeLine = true;
        byte[] newLine = Environment2.CRLF_BYTES;
        // A body shorter than Environment2.CRLF_BYTES cannot end with those bytes, so it always
        // gets a terminator; a body such as "ABC" fails the byte comparison and gets one too.
        if (keyMaterial.length < newLine.length) {
            completeLine = false;
        } else {
            for (int index2 = 1; index2 <= newLine.length; ++index2) {
                if (keyMaterial[keyMaterial.length - index2] != newLine[newLine.length - index2]) {
                    completeLine = false;
                    break;
                }
            }
        }
        byte[] terminator = completeLine ? Environment2.EMPTY_BYTES : Environment2.CRLF_BYTES;
        ByteBuilder output = new ByteBuilder();
        output.append(startBytes);
        output.append(stringToBytesWithCharset("", output.charset));
        output.append(keyMaterial);
        output.append(terminator);
        output.append(endBytes);
        return output.toByteArray();
    }

    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** Case-insensitive match of text against a pattern where '*' is any run and '?' any one character. */
    public static boolean matchesPattern(String text, String pattern) {
        // Every character other than '*' and '?' is quoted, so regex metacharacters match
        // literally, and DOTALL lets '*' span line breaks: "a?c*" matches "ABCdef".
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '*') regex.append(".*");
            else if (c == '?') regex.append('.');
            else regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return java.util.regex.Pattern.compile(regex.toString(), java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL)
                .matcher(text).matches();
    }
}
