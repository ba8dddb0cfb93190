/*
 * Converts between strings and bytes with a charset chosen either by mode or by an encoding spec.
 * decode uses encoding and encode uses subPath. When the relevant field is null or empty, they
 * fall back to bytesToRawString and String.getBytes with the platform default. setMode and
 * setEncodingSpec both overwrite these fields, so the last call wins.
 */
package app.format;

import java.util.Locale;
import java.util.Vector;

public class FileNameCodec extends ByteUtil
{
    public static Vector encodings = new Vector();

    static {
        encodings.addElement("");
        encodings.addElement(headerTag);
    }

    public Vector choices = new Vector();

    public int mode;
    public String encoding;
    public String subPath;

    /**
     * When windows is false, setMode is never called: mode stays 0, both fields stay null and
     * choices stays empty.
     */
    public FileNameCodec(boolean windows) {
        if (windows) {
            Locale locale = Locale.getDefault();
            setMode(locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE) ? 1 : 0);
        }
    }

    public String getEncoding() {
        return encoding == null ? "" : encoding;
    }

    public void setMode(int mode) {
        // Out-of-range modes fall back to 0, so setMode(5) acts like setMode(0).
        this.mode = mode < 0 || mode >= 2 ? 0 : mode;
        choices = new Vector();

        switch (this.mode) {
            case 0:
                encoding = subPath = null;
                choices.addElement("");
                choices.addElement(headerTag);
                break;

            case 1:
                subPath = keyLabel;
                // In mode 1, decode stays raw because encoding is empty, while encode uses
                // keyLabel.
                encoding = "";
                choices.addElement("");
                choices.addElement(headerTag);
                choices.addElement(keyLabel);
        }
    }

    public String decode(byte[] bytes) {
        return encoding != null && encoding.length() > 0 ? decodeWithCharsetName(bytes, 0, bytes.length, encoding) : bytesToRawString(bytes);
    }

    public void setEncodingSpec(String spec) {
        if (spec == null) {
            spec = "";
        }
        int i = spec.indexOf("/");
        // Example: "A/B" sets encoding to "A" and subPath to "B", while "A" sets both fields to
        // "A".
        encoding = i == -1 ? spec : spec.substring(0, i);
        if (i != -1) {
            spec = spec.substring(i + 1);
        }
        subPath = spec;
    }

    public byte[] encode(String value) {
        return subPath != null && subPath.length() > 0 ? stringToBytesWithCharset(value, subPath) : value.getBytes();
    }
}
