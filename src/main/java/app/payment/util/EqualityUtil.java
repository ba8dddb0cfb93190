/*
 * Static helpers for nullable values: string and byte conversion, null-tolerant equality,
 * separator stripping, trimming, and a length-prefixed byte array format for Parcel.
 * writeByteArray and readByteArray must be called at the same position in the parcel, and a length
 * of -1 stands for null.
 */
package app.payment.util;

import android.os.Parcel;
import android.text.TextUtils;

import java.util.Objects;

public class EqualityUtil {
    /**
     * Encodes with the platform default charset, the same one bytesToString decodes with; null
     * maps to null.
     */
    public static byte[] toBytes(String string) {
        return string != null ? string.getBytes() : null;
    }

    public static boolean isEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }

    public static String stripSeparators(String cardNumber) {
        if (TextUtils.isEmpty(cardNumber)) {
            return cardNumber;
        }
        StringBuilder stringBuilder = new StringBuilder(cardNumber);
        // Removes dashes, then spaces, e.g. "4111-1111 1111" becomes "411111111111"; null and
        // empty input are returned as they are.
        StringUtils.replaceAll(stringBuilder, "-", "");
        StringUtils.replaceAll(stringBuilder, " ", "");
        return stringBuilder.toString();
    }

    public static String trimString(String input) {
        String result = input;
        if (TextUtils.isEmpty(result)) {
            return result;
        }
        result = input.trim();
        return result;
    }

    public static byte[] readByteArray(Parcel source) {
        byte[] bytes = null;
        // -1 is the null marker written by writeByteArray; any other value sizes the array that
        // readByteArray then fills.
        int arrayLength = source.readInt();
        if (arrayLength != -1) {
            bytes = new byte[arrayLength];
            source.readByteArray(bytes);
        }
        return bytes;
    }

    public static String bytesToString(byte[] bytes) {
        return bytes != null ? new String(bytes) : null;
    }

    public static void writeByteArray(Parcel dest, byte[] byteArray) {
        if (byteArray != null) {
            dest.writeInt(byteArray.length);
            dest.writeByteArray(byteArray);
        } else {
            dest.writeInt(-1);
        }
    }
}
