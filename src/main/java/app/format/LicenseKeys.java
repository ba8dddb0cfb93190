/*
 * Builds and checks key strings written in a 32-symbol alphabet. normalizeKey canonicalises typed
 * text in place. encodeKey normalises a source string plus optional extra text, chains it through
 * TEA in 8-byte chunks under a 16-byte key, and spells the result as 12 alphabet characters.
 * checkKey normalises a candidate and compares it with that encoding. checkExpiry and
 * daysSince2000 read ASCII digit fields at fixed offsets of a key, with the type selected by the
 * byte at index 5.
 */
package app.format;

import java.net.InetAddress;
import java.util.Calendar;
import java.util.TimeZone;

public class LicenseKeys {
    static {
        StringTable.formatTriple10(0, 174, 67);
        StringTable.formatTriple10(174, 182, 91);
        StringTable.formatTriple10(356, 143, 41);
        StringTable.formatTriple10(499, 102, 20);
        StringTable.formatTriple10(601, 27, 102);
        StringTable.formatTriple10(628, 230, 55);
        StringTable.formatTriple10(858, 56, 103);
        StringTable.formatTriple10(914, 44, 125);
        StringTable.formatTriple10(958, 32, 82);
        StringTable.formatTriple10(990, 29, 23);
        StringTable.formatTriple10(1019, 30, 21);
        StringTable.formatTriple10(1049, 46, 82);
        StringTable.formatTriple10(1095, 58, 19);
        StringTable.formatTriple10(1153, 32, 101);
        StringTable.formatTriple10(1185, 65, 86);
        StringTable.formatTriple10(1250, 65, 74);
        StringTable.formatTriple10(1315, 208, 117);
        StringTable.formatTriple10(1523, 80, 2);
        StringTable.formatTriple10(1603, 31, 120);
    }

    public LicenseKeys() {
    }

    /**
     * True when the byte, read as a character, is code 67, 70, 71 or 84 ('C', 'F', 'G', 'T');
     * there is no case folding, so the byte must already be uppercase.
     */
    public static boolean isTypeCFGT(byte b) {
        char c = (char) b;

        return c == 67 || c == 70 || c == 71 || c == 84;
    }

    /**
     * Clears the last byte so the key is zero-terminated, then normalises it in place. Only for an
     * X/Z type byte at index 5 does it compare dates: it returns 9 when today is past the key date
     * plus tolerance, 12 when it is before the key date minus tolerance, and 0 otherwise.
     */
    public static int checkExpiry(byte[] bytes) {
        bytes[bytes.length - 1] = 0;
        normalizeKey(bytes, 0);
        int j = 0;
        int k;

        if (isTypeXZ(bytes[5])) {
            // tolerance in days
            k = (bytes[12] - 48) * 10 + (bytes[13] - 48);
            Calendar calendar = Calendar.getInstance();
            // Days are approximate: years since 2000 times 365, plus the 1-based month times 30,
            // plus the day. Calendar fields 1, 2 and 5 are YEAR, the 0-based MONTH and
            // DAY_OF_MONTH.
            int today = (calendar.get(1) - 2000) * 365;
            today += (calendar.get(2) + 1) * 30;
            today += calendar.get(5);
            // The key date uses the same approximate count, with year digits at 10-11, month at
            // 6-7 and day at 8-9. For example, year 24, month 03 and day 15 give 24*365 + 3*30 +
            // 15 = 8865.
            int l = ((bytes[10] - 48) * 10 + (bytes[11] - 48)) * 365;
            l += ((bytes[6] - 48) * 10 + (bytes[7] - 48)) * 30;
            l += (bytes[8] - 48) * 10 + (bytes[9] - 48);
            // With a key count of 8865 and a tolerance of 7, the result is 9 once today's count
            // exceeds 8872, and 12 while it is below 8858.
            if (today > l + k) {
                j = 9;
            } else if (today < l - k) {
                j = 12;
            }
        }

        boolean flag = false;
        byte digit;

        if ((char) bytes[5] == 80) {
            flag = true;
        }

        if (flag && bytes[6] <= 56) {
            digit = bytes[6];
        }

        return j;
    }

    /**
     * Reads four bytes at i as a little-endian int: {1,0,0,0} gives 1 and {0,1,0,0} gives 256. A
     * set top bit in bytes[i + 3] makes the result negative.
     */
    public static int n2i(byte[] bytes, int i) {
        int j = ((bytes[i + 3] & 255) * 256 + (bytes[i + 2] & 255)) * 256 + (bytes[i + 1] & 255);

        return j * 256 + (bytes[i] & 255);
    }

    /**
     * Copies up to 30 bytes of candidate, stopping at a zero, into a zero-terminated buffer,
     * normalises it, and compares it with encodeKey's output. It returns 0 on a match, 1 when the
     * candidate ends early, 2 at the first differing character, and 3 when characters remain from
     * index 12 on.
     */
    public static int checkKey(byte[] bytes, byte[] extra, byte[] candidate, byte[] cipherKey) {
        int i = 31;
        byte[] normalized = new byte[i];

        int j;

        for (j = 0; j < 30 && candidate[j] != 0; ++j) {
            normalized[j] = candidate[j];
        }

        normalized[j] = 0;
        normalizeKey(normalized, 0);
        byte[] expected = encodeKey(bytes, extra, cipherKey);
        byte flag = 1;

        // A candidate of at least seven normalised characters must match all 12 encoded
        // characters; a shorter one is checked on 6 only. "ABCDEF" is compared on 6, but "ABCDEFG"
        // needs 12 and returns 1 at index 7.
        if (normalized[6] != 0) {
            i = 12;
        } else {
            i = 6;
        }

        for (j = 0; j < i; ++j) {
            if (normalized[j] != 0) {
                flag = 0;
            }

            if (normalized[j] == 0) {
                j = 1;

                return j;
            }

            if (normalized[j] != expected[j]) {
                j = 2;

                return j;
            }
        }

        if (normalized[12] != 0) {
            j = 3;

            return j;
        }

        if (flag != 0) {
            j = 4;

            return j;
        }

        j = 0;
        return j;
    }

    /**
     * Takes the local host name cut to 15 characters, puts byte 65 in front of it in a zero-filled
     * 100-byte buffer, encodes that, and returns the first 8 characters. Host-name characters
     * outside the alphabet, such as '-', are dropped by normalisation.
     */
    public static String deriveHostKey() {
        String s;

        try {
            s = InetAddress.getLocalHost().getHostName();
            if (s.length() > 15) {
                s = s.substring(0, 15);
            }
        } catch (Throwable e) {
            return StringTable.formatTriple10(1932, 8, 0);
        }

        byte[] buffer = new byte[100];
        byte[] hostBytes = s.getBytes();
        // The zero bytes after the name end the string for normalizeKey.
        copyBytes(hostBytes, 0, buffer, 1, hostBytes.length);
        buffer[0] = 65;
        // 16-byte key (placeholder)
        byte[] cipherKey = new byte[16];
        byte[] encoded = encodeKey(buffer, new byte[0], cipherKey);
        return bytesToString(encoded, 0, 8);
    }

    public static String bytesToString(byte[] bytes, int i, int j) {
        return new String(bytes, i, j);
    }

    /**
     * Adds the digit values of b and b1 to each of the first 16 bytes, wrapping at byte range.
     * Digits '3' and '4' add 7 to each, so bytes needs at least 16 entries.
     */
    public static void addToKeyBytes(byte[] bytes, byte b, byte b1) {
        for (int i = 0; i < 16; ++i) {
            bytes[i] += b - 48;
            bytes[i] += b1 - 48;
        }
    }

    public static void copyBytes(byte[] src, int i, byte[] dest, int j, int k) {
        System.arraycopy(src, i, dest, j, k);
    }

    public static boolean isTypeDEFG(byte b) {
        char c = (char) b;

        return c == 68 || c == 69 || c == 70 || c == 71;
    }

    /**
     * The source must fit in 300 bytes and be zero-terminated within them. When it normalises to
     * nothing, no TEA pass runs, and the output spells an all-zero block.
     */
    public static byte[] encodeKey(byte[] source, byte[] extra, byte[] cipherKey) {
        byte[] block = new byte[14];
        byte[] work = new byte[301];
        copyBytes(source, 0, work, 0, source.length);
        int i = normalizeKey(work, 0);
        byte[] result;
        int i1;

        if (i != 0) {
            if (extra != null && extra.length > 0) {
                // Byte 42 ('*') separates source from extra. It survives because the second
                // normalisation starts after it, at k.
                work[i] = 42;
                int k = i + 1;
                int l;

                // The loop stops at 300 so work[300] always stays a zero terminator.
                for (l = k; l < 300; ++l) {
                    int j = l - k;

                    if (j >= extra.length || extra[j] == 0) {
                        break;
                    }

                    work[l] = extra[j];
                }

                work[l] = 0;
                i = normalizeKey(work, k) + k;
            }

            // Zero padding to a multiple of 8 gives whole TEA chunks; a 10-character input becomes
            // 16 bytes and two passes.
            for (; i % 8 != 0; ++i) {
                work[i] = 0;
            }

            // TEA over 8-byte chunks, each chained in by XOR
            for (int k1 = 0; k1 < i / 8; ++k1) {
                for (int k2 = 0; k2 < 8; ++k2) {
                    // Each chunk is XORed into the previous cipher output, so every output byte
                    // depends on all earlier characters.
                    block[k2] = (byte) (block[k2] ^ work[k1 * 8 + k2]);
                }

                int[] halves = new int[2];
                int[] keyWords = new int[4];

                for (int l2 = 0; l2 < 2; ++l2) {
                    halves[l2] = n2i(block, l2 * 4 + 0);
                }

                for (int i3 = 0; i3 < 4; ++i3) {
                    // The key is read as four little-endian words, so cipherKey needs at least 16
                    // bytes.
                    keyWords[i3] = n2i(cipherKey, i3 * 4 + 0);
                }

                int j3 = halves[0];
                int k3 = halves[1];
                int i2 = 0;

                // 32 TEA rounds, each adding the constant to the running sum before mixing both
                // halves.
                for (int round = 32; round-- > 0; ) {
                    i2 += -1640531527;
                    j3 += (k3 << 4) + keyWords[0] ^ k3 + i2 ^ (k3 >>> 5) + keyWords[1];
                    k3 += (j3 << 4) + keyWords[2] ^ j3 + i2 ^ (j3 >>> 5) + keyWords[3];
                }

                halves[0] = j3;
                halves[1] = k3;

                // The halves go back into block little-endian, ready for the next chunk's XOR.
                for (int l3 = 0; l3 < 2; ++l3) {
                    i1 = 0;
                    int j4 = l3 * 4;
                    block[j4 + i1] = (byte) halves[l3];
                    i1 = 1;
                    block[j4 + i1] = (byte) (halves[l3] >>> 8 & 255);
                    i1 = 2;
                    block[j4 + i1] = (byte) (halves[l3] >>> 16 & 255);
                    i1 = 3;
                    block[j4 + i1] = (byte) (halves[l3] >>> 24 & 255);
                }
            }
        }

        // i runs from 8 to 10 and clears block[8..9], giving 10 bytes = 80 bits = 16 five-bit
        // groups; encoded gets 10/5*8+1 = 17 bytes.
        for (i = 8; i % 5 != 0; ++i) {
            block[i] = 0;
        }

        block[i] = 0;
        byte[] encoded = new byte[i / 5 * 8 + 1];

        for (i1 = 0; i1 < i; ++i1) {
            encoded[i1] = block[i1];
        }

        // spread the bits into 5-bit groups
        for (i1 = i * 8 - 1; i1 >= 0; --i1) {
            if ((encoded[i1 / 8] & 1 << i1 % 8) != 0) {
                encoded[i1 / 5] = (byte) (encoded[i1 / 5] | 1 << i1 % 5);
            } else {
                encoded[i1 / 5] = (byte) (encoded[i1 / 5] & ~(1 << i1 % 5));
            }

            if (i1 % 5 == 0) {
                encoded[i1 / 5] = (byte) (encoded[i1 / 5] & 31);
            }
        }

        for (i1 = 0; i1 < encoded.length - 1; ++i1) {
            encoded[i1] = toAlphabetChar(encoded[i1]);
        }

        encoded[encoded.length - 1] = 0;
        // Cutting the string at index 12 makes every key 12 characters long.
        encoded[12] = 0;
        result = encoded;

        return result;
    }

    /**
     * Uppercases ASCII a-z by subtracting 32; every other byte is returned unchanged.
     */
    public static byte toUpperByte(byte b) {
        byte b1 = b;

        if (b >= 97 && b <= 122) {
            b1 = (byte) (b - 32);
        }

        return b1;
    }

    /**
     * For a key with a non-zero first byte and a type byte at index 5 in the D-G set, compared
     * after uppercasing, this reads a four-digit year at 10-13, a month at 14-15 and a day at
     * 16-17. It returns whole days from the start of year 2000 to that date, measured between two
     * StringTable-named time zones. Otherwise it returns -1.
     */
    public static int daysSince2000(byte[] bytes) {
        byte b = bytes[0];

        if (b != 0 && isTypeDEFG(toUpperByte(bytes[5]))) {
            int i = ((bytes[10] - 48) * 1000 + (bytes[11] - 48) * 100 + (bytes[12] - 48) * 10 + (bytes[13] - 48));
            int j = (bytes[14] - 48) * 10 + (bytes[15] - 48);
            int k = (bytes[16] - 48) * 10 + (bytes[17] - 48);
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(StringTable.formatTriple10(1940, 3, 26)));
            Calendar calendar1 = Calendar.getInstance(TimeZone.getTimeZone(StringTable.formatTriple10(1943, 3, 30)));

            calendar.set(2000, 0, 1, 0, 0, 0);
            calendar1.set(i, j - 1, k, 0, 0, 0);
            return (int) ((calendar1.getTimeInMillis() - calendar.getTimeInMillis()) / 86400000L);
        } else {
            return -1;
        }
    }

    /**
     * Digits plus the uppercase letters other than I, L, O and Q, so each of the 32 symbols stands
     * for one 5-bit value.
     */
    public static byte[] ALPHABET = new byte[]{
            '0',
            '1',
            '2',
            '3',
            '4',
            '5',
            '6',
            '7',
            '8',
            '9',
            'A',
            'B',
            'C',
            'D',
            'E',
            'F',
            'G',
            'H',
            'J',
            'K',
            'M',
            'N',
            'P',
            'R',
            'S',
            'T',
            'U',
            'V',
            'W',
            'X',
            'Y',
            'Z'};

    public static int normalizeKey(byte[] bytes, int i) {
        int k = i;
        int l;

        for (l = i; bytes[l] != 0; ++l) {
            byte b = bytes[l];

            if (b >= 97 && b <= 122) {
                b = (byte) (b - 32);
            }

            if (b == 73) {
                b = 49;
            }

            if (b == 76) {
                b = 49;
            }

            if (b == 79) {
                b = 48;
            }

            if (b == 81) {
                b = 48;
            }

            byte b1 = -1;
            int i1 = 0;

            while (true) {
                if (i1 >= 32) {
                    break;
                }

                if (b == ALPHABET[i1]) {
                    b1 = (byte) i1;
                    break;
                }

                ++i1;
            }

            if (-1 != b1) {
                bytes[k++] = ALPHABET[b1 % ALPHABET.length];
            } else {
                bytes[l] = 0;
            }
        }

        for (int j = k; j < l; ++j) {
            bytes[j] = 0;
        }

        return k - i;
    }

    public static boolean isTypeXZ(byte b) {
        char c = (char) b;

        return c == 88 || c == 90;
    }

    /**
     * Expects a 5-bit value from 0 to 31; a negative byte would give a negative index.
     */
    public static byte toAlphabetChar(byte b) {
        return ALPHABET[b % ALPHABET.length];
    }
}
