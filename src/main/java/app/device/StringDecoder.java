/*
 * Six static methods with identical bodies: whichever one is called, the same three ints give the
 * same AddressUtils.decodeString result, so the method names do not change what comes back.
 */
package app.device;

import app.format2.AddressUtils;

// Hidden-string helper: each method hands its three ints to AddressUtils.decodeString.
public class StringDecoder {
    /**
     * None of these methods checks or alters its arguments before making the call.
     */
    public static String decodeRange(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String decodeSlice(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String decodeHead(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String decodeTail(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String decodeBlock(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }

    public static String decodeShort(int a, int b, int c) {
        return AddressUtils.decodeString("", a, b, c);
    }
}
