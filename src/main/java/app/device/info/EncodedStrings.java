/*
 * Holds three string constants, each produced by StringDecoder.decodeRange calls at class
 * initialization. The calls read back-to-back ranges: each call's first argument equals the
 * previous call's first argument plus its second. The ranges start at 10880 and end at 12553 +
 * 1306 = 13859. Changing one call's offset or length breaks that chain for the calls after it.
 */
package app.device.info;

public final class EncodedStrings {

    /**
     * Reads the range starting at 10880 with length 10, which ends exactly where the first piece
     * of ENCODED_VALUE begins, at 10890.
     */
    public static final String ENCODED_PREFIX =         app.device.StringDecoder.decodeRange(10880, 10, 127);
    /**
     * Joined from 27 pieces in source order, so reordering them changes the result. The first
     * piece is 28 long, the next 24 are 65 each, and the last two are 49 and 26. That gives 28 +
     * 1560 + 75 = 1663 characters of range, from 10890 up to 12553.
     */
    public static final String ENCODED_VALUE =
                                                        app.device.StringDecoder.decodeRange(10890, 28, 81) +
                                                        app.device.StringDecoder.decodeRange(10918, 65, 68) +
                                                        app.device.StringDecoder.decodeRange(10983, 65, 50) +
                                                        app.device.StringDecoder.decodeRange(11048, 65, 4) +
                                                        app.device.StringDecoder.decodeRange(11113, 65, 68) +
                                                        app.device.StringDecoder.decodeRange(11178, 65, 55) +
                                                        app.device.StringDecoder.decodeRange(11243, 65, 75) +
                                                        app.device.StringDecoder.decodeRange(11308, 65, 78) +
                                                        app.device.StringDecoder.decodeRange(11373, 65, 11) +
                                                        app.device.StringDecoder.decodeRange(11438, 65, 36) +
                                                        app.device.StringDecoder.decodeRange(11503, 65, 70) +
                                                        app.device.StringDecoder.decodeRange(11568, 65, 27) +
                                                        app.device.StringDecoder.decodeRange(11633, 65, 74) +
                                                        app.device.StringDecoder.decodeRange(11698, 65, 17) +
                                                        app.device.StringDecoder.decodeRange(11763, 65, 53) +
                                                        app.device.StringDecoder.decodeRange(11828, 65, 119) +
                                                        app.device.StringDecoder.decodeRange(11893, 65, 117) +
                                                        app.device.StringDecoder.decodeRange(11958, 65, 63) +
                                                        app.device.StringDecoder.decodeRange(12023, 65, 43) +
                                                        app.device.StringDecoder.decodeRange(12088, 65, 100) +
                                                        app.device.StringDecoder.decodeRange(12153, 65, 51) +
                                                        app.device.StringDecoder.decodeRange(12218, 65, 65) +
                                                        app.device.StringDecoder.decodeRange(12283, 65, 79) +
                                                        app.device.StringDecoder.decodeRange(12348, 65, 12) +
                                                        app.device.StringDecoder.decodeRange(12413, 65, 11) +
                                                        app.device.StringDecoder.decodeRange(12478, 49, 31) +
                                                        app.device.StringDecoder.decodeRange(12527, 26, 25);
    /**
     * A single call of length 1306 that begins exactly where the last ENCODED_VALUE piece ends, at
     * 12527 + 26 = 12553.
     */
    public static final String ENCODED_SUFFIX =         app.device.StringDecoder.decodeRange(12553, 1306, 93);

}
