/*
 * Text helpers for payment input: in-place replacement in a StringBuilder, conversion of non-ASCII
 * Unicode digits to ASCII, underscore separation of digit runs, UTF-8 encoding, stream reading and
 * overwriting of buffers. normalizeDigits combines hasNonAsciiDigits and convertDigitsToAscii, so
 * it makes a copy only when a conversion is needed.
 */
package app.payment.util;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    /**
     * Matches runs of two or more ASCII digits, because \d without the Unicode flag means [0-9].
     */
    private static final Pattern DIGITS_PATTERN = Pattern.compile("\\d{2,}");

    /**
     * Puts an underscore between each pair of adjacent characters, e.g. "123" becomes "1_2_3".
     */
    private static String joinWithUnderscores(String s) {
        char[] chars = s.toCharArray();
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < chars.length; i++) {
            if (i > 0) {
                result.append("_");
            }
            result.append(chars[i]);
        }
        return result.toString();
    }

    private static boolean isNonAsciiDigit(char ch) {
        // True for digits of other scripts, such as Arabic-Indic or Devanagari ones, and false for
        // 0 to 9.
        return Character.isDigit(ch) && (ch < '0' || ch > '9');
    }

    public static boolean contentEquals(StringBuilder target, StringBuilder area) {
        if (target.length() != area.length()) {
            return false;
        }
        for (int i = 0; i < target.length(); i++) {
            if (target.charAt(i) != area.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    public static byte[] toUtf8Bytes(CharSequence val) {
        CharBuffer charBuffer = CharBuffer.wrap(val);
        ByteBuffer byteBuffer = StandardCharsets.UTF_8.encode(charBuffer);
        // The encoder's backing array can be larger than the encoded content, so only the bytes
        // from position to limit are copied. The whole backing array is then zeroed so no encoded
        // copy stays in that discarded buffer.
        byte[] bytes = Arrays.copyOfRange(byteBuffer.array(),
                byteBuffer.position(), byteBuffer.limit());
        Arrays.fill(byteBuffer.array(), (byte) 0);
        return bytes;
    }

    public static String readStream(InputStream inputStream) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        // Lines are appended without their separators, so "a\nb" reads as "ab". The reader uses
        // the default charset, and closing it also closes inputStream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String read;
            while ((read = reader.readLine()) != null) {
                stringBuilder.append(read);
            }
        }
        return stringBuilder.toString();
    }

    public static void removeAll(StringBuilder target, String subString) {
        replaceAll(target, subString, "");
    }

    public static void replaceAll(StringBuilder target, String pattern, String substitute) {
        for (int index = target.indexOf(pattern); index != -1;
             index = target.indexOf(pattern, index + substitute.length())) {
            target.replace(index, index + pattern.length(), substitute);
        }
    }

    public static String normalizeDigits(String source) {
        String normalizedSource = source;
        // Returns source itself when it holds no non-ASCII digit, which avoids a copy.
        if (hasNonAsciiDigits(source)) {
            StringBuilder stringBuilder = new StringBuilder(source);
            convertDigitsToAscii(stringBuilder);
            normalizedSource = stringBuilder.toString();
        }
        return normalizedSource;
    }


    public static void convertDigitsToAscii(StringBuilder source) {
        if (TextUtils.isEmpty(source)) {
            return;
        }
        for (int index = 0; index < source.length(); ++index) {
            char ch = source.charAt(index);
            if (isNonAsciiDigit(ch)) {
                // getNumericValue maps such a digit to its value, e.g. Arabic-Indic five gives 5,
                // which is written back as '5'. A negative result leaves the character unchanged.
                int value = Character.getNumericValue(ch);
                if (value >= 0) {
                    source.setCharAt(index, (char) (value + '0'));
                }
            }
        }
    }

    public static boolean hasNonAsciiDigits(CharSequence source) {
        if (TextUtils.isEmpty(source)) {
            return false;
        }
        for (int index = 0; index < source.length(); ++index) {
            if (isNonAsciiDigit(source.charAt(index))) {
                return true;
            }
        }
        return false;
    }

    public static String separateLongDigits(String s) {
        Matcher matcher = StringUtils.DIGITS_PATTERN.matcher(s);
        String result = s;
        // For each run found in s, the first occurrence of that run's text in result is replaced,
        // e.g. "id 1234 x" becomes "id 1_2_3_4 x". Single digits are left alone.
        while (matcher.find()) {
            String digitsStr = matcher.group(0);
            if (digitsStr != null) {
                result = result.replaceFirst(digitsStr, joinWithUnderscores(digitsStr));
            }
        }
        return result;
    }

    public static void wipe(StringBuilder builder) {
        // Overwrites each character with NUL but keeps the length, so the builder still holds as
        // many characters as before.
        for (int i = 0; i < builder.length(); i++) {
            builder.setCharAt(i, '\0');
        }
    }
}
