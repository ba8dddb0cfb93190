package app.format2;

import app.config.ConfigLoader;
import app.format.TextBuffer;
import app.format.TextFormatter;
import app.format.IntFormatter2;
import app.format.KeyParseException;
import com.alrovan.ipworks3ds.sdk.model.c;
import com.alrovan.ipworks3ds.sdk.model.f_2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AddressUtils {

    public static String buildPrefix(int first, int second, int third) {
        return decodeString("", first, second, third);
    }

    public static String buildLabel(int first, int second, int third) {
        return decodeString("", first, second, third);
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    public static boolean isSafeName(String s) {
        int n = s == null ? 0 : s.length();
        for (int i = 0; i < n; i++) {
            char ch = s.charAt(i);
            boolean ok = (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
                    || (ch >= '0' && ch <= '9') || ch == '-' || ch == '_';
            if (!ok) return false;
        }
        return true;
    }

    public static String buildSeparator(int first, int second, int third) {
        return decodeString("", first, second, third);
    }

    public static String buildMarker(int first, int second, int third) {
        return decodeString("", first, second, third);
    }

    public static String getHeaderValue(c details, f_2.b key) {
        String s = details.k(key);
        if (s == null) {
            s = (key == f_2.b.INFO_HEADER ? details.g() : details.b());
        }
        return s;
    }

    public static String buildHeader(int first, int second, int third) {
        return decodeString("", first, second, third);
    }

    public static String joinPaths(String s, String s1) {
        if (s == null || s.length() == 0) return s1;
        if (s1 == null || s1.length() == 0) return s;
        if (s1.startsWith("") || s1.startsWith("")) return s1;
        String lhs = s.replaceAll("", "");
        String rhs = s1.replaceAll("", "");
        if (!lhs.endsWith("")) lhs = ConfigLoader.concat(lhs, "");
        String joined = ConfigLoader.concat(lhs, rhs);
        return joined.replaceAll("", File.separator.replaceAll("", IntFormatter2.formatIntsAlt(46, 4, 106)));
    }

    public static String buildFooter(int first, int second, int third) {
        return decodeString("", first, second, third);
    }

    public static void copyStream2(InputStream is, TextBuffer g) {
        byte[] buf = new byte[131072];
        int n;
        try {
            while ((n = is.read(buf)) > 0) {
                g.appendBytesPrefix(buf, n);
            }
        } catch (IOException e) {
            throw new KeyParseException(113, TextFormatter.formatTripleB(292, 31, 72) + KeyParseException.describeCause(e));
        }
    }

    public static String stripScheme(String s) {
        if (s == null || s.length() == 0 || isWhitespace(s.charAt(0))) return s;
        int idx = s.indexOf("");
        if (idx != -1) return s.substring(idx + 2);
        int colon = s.indexOf(':');
        return colon == -1 ? "" : s.substring(colon + 1);
    }

    public static void checkAndProcess(String s, TextBuffer g) {
        if (!isSafeName(s)) {
            throw new KeyParseException(502, TextFormatter.formatTripleD(60, 38, 115));
        }
        streamStringBytes(s, g);
    }

}
