/*
 * Holds one set of curve parameters (prime, two coefficients, base point, order, cofactor) as byte
 * arrays plus a few ints, and builds numbered presets of them from hex strings. It also reads and
 * writes header-led byte blocks against such a set. forId fills a fresh instance through the
 * setters, and their call order decides whether prime exists before the other values are sized
 * from its length; the static block registers some presets in the shared profiles table. The
 * seven-array constructor and findMatchingId look raw values up in that table and, on a match,
 * take over the preset's fields. The mode field picks one of two arithmetic paths throughout:
 * 24577 sizes values by prime's byte length, while 24578 keeps prime and the four counters in step
 * through EcMath and sizes values from counterA.
 */
package app.format;

import java.util.Hashtable;
import app.format2.AddressUtils;

public class CardParams {
    /**
     * Maps a preset id to its CardParams. The static block fills it with ids 0, 1, 2, 3, 4, 7, 10,
     * 12 and 14, and findMatchingId searches whatever entries it holds, so a preset built by forId
     * but absent here is never found from raw values.
     */
    public static Hashtable profiles;
    /**
     * Zero-length array handed back in both outputs when tryDecode sees a type-0 block; since it
     * has no elements, the one shared instance cannot be altered through either output.
     */
    public static byte[] emptyBytes;
    /**
     * Each TEXT_ constant holds a hex string produced in the static block by
     * StringDecoder2.decode, whose first argument equals the name's numeric suffix. fromHex turns
     * these strings into byte arrays for forId and setBlockSize, so all of them must be assigned
     * before any preset is built.
     */
    public static final String TEXT_129;
    public static final String TEXT_157;
    public static final String TEXT_189;
    public static final String TEXT_229;
    public static final String TEXT_269;
    public static final String TEXT_317;
    public static final String TEXT_365;
    public static final String TEXT_421;
    public static final String TEXT_477;
    public static final String TEXT_541;
    public static final String TEXT_605;
    public static final String TEXT_701;
    public static final String TEXT_833;
    public static final String TEXT_875;
    public static final String TEXT_935;
    public static final String TEXT_1007;
    public static final String TEXT_1111;
    public static final String TEXT_1255;
    public static final String TEXT_1283;
    public static final String TEXT_1311;
    public static final String TEXT_1339;
    public static final String TEXT_1367;
    public static final String TEXT_1395;
    public static final String TEXT_1435;
    public static final String TEXT_1463;
    public static final String TEXT_1491;
    public static final String TEXT_1519;
    public static final String TEXT_1547;
    public static final String TEXT_1575;
    public static final String TEXT_1615;
    public static final String TEXT_1647;
    public static final String TEXT_1679;
    public static final String TEXT_1711;
    public static final String TEXT_1743;
    public static final String TEXT_1775;
    public static final String TEXT_1815;
    public static final String TEXT_1847;
    public static final String TEXT_1879;
    public static final String TEXT_1911;
    public static final String TEXT_1943;
    public static final String TEXT_1975;
    public static final String TEXT_2015;
    public static final String TEXT_2057;
    public static final String TEXT_2097;
    public static final String TEXT_2137;
    public static final String TEXT_2177;
    public static final String TEXT_2217;
    public static final String TEXT_2259;
    public static final String TEXT_2299;
    public static final String TEXT_2339;
    public static final String TEXT_2379;
    public static final String TEXT_2419;
    public static final String TEXT_2459;
    public static final String TEXT_2501;
    public static final String TEXT_2541;
    public static final String TEXT_2581;
    public static final String TEXT_2621;
    public static final String TEXT_2669;
    public static final String TEXT_2717;
    public static final String TEXT_2765;
    public static final String TEXT_2813;
    public static final String TEXT_2861;
    public static final String TEXT_2909;
    public static final String TEXT_2957;
    public static final String TEXT_3005;
    public static final String TEXT_3045;
    public static final String TEXT_3103;
    public static final String TEXT_3159;
    public static final String TEXT_3215;
    public static final String TEXT_3271;
    public static final String TEXT_3327;
    public static final String TEXT_3383;
    public static final String TEXT_3439;
    public static final String TEXT_3495;
    public static final String TEXT_3535;
    public static final String TEXT_3599;
    public static final String TEXT_3663;
    public static final String TEXT_3727;
    public static final String TEXT_3791;
    public static final String TEXT_3855;
    public static final String TEXT_3919;
    public static final String TEXT_3983;
    public static final String TEXT_4047;
    public static final String TEXT_4087;
    public static final String TEXT_4183;
    public static final String TEXT_4279;
    public static final String TEXT_4375;
    public static final String TEXT_4471;
    public static final String TEXT_4567;
    public static final String TEXT_4607;
    public static final String TEXT_4739;
    public static final String TEXT_4871;
    public static final String TEXT_5003;
    public static final String TEXT_5135;
    public static final String TEXT_5267;
    public static final String TEXT_5307;
    public static final String TEXT_5337;
    public static final String TEXT_5367;
    public static final String TEXT_5397;
    public static final String TEXT_5427;
    public static final String TEXT_5457;
    public static final String TEXT_5497;
    public static final String TEXT_5527;
    public static final String TEXT_5557;
    public static final String TEXT_5587;
    public static final String TEXT_5617;
    public static final String TEXT_5647;
    public static final String TEXT_5687;
    public static final String TEXT_5721;
    public static final String TEXT_5755;
    public static final String TEXT_5789;
    public static final String TEXT_5823;
    public static final String TEXT_5857;
    public static final String TEXT_5897;
    public static final String TEXT_5931;
    public static final String TEXT_5965;
    public static final String TEXT_5999;
    public static final String TEXT_6033;
    public static final String TEXT_6067;
    public static final String TEXT_6107;
    public static final String TEXT_6149;
    public static final String TEXT_6191;
    public static final String TEXT_6233;
    public static final String TEXT_6275;
    public static final String TEXT_6317;
    public static final String TEXT_6359;
    public static final String TEXT_6401;
    public static final String TEXT_6443;
    public static final String TEXT_6483;
    public static final String TEXT_6525;
    public static final String TEXT_6567;
    public static final String TEXT_6609;
    public static final String TEXT_6649;
    public static final String TEXT_6689;
    public static final String TEXT_6739;
    public static final String TEXT_6789;
    public static final String TEXT_6839;
    public static final String TEXT_6889;
    public static final String TEXT_6939;
    public static final String TEXT_6979;
    public static final String TEXT_7029;
    public static final String TEXT_7079;
    public static final String TEXT_7129;
    public static final String TEXT_7179;
    public static final String TEXT_7229;
    public static final String TEXT_7269;
    public static final String TEXT_7327;
    public static final String TEXT_7387;
    public static final String TEXT_7447;
    public static final String TEXT_7505;
    public static final String TEXT_7565;
    public static final String TEXT_7623;
    public static final String TEXT_7683;
    public static final String TEXT_7723;
    public static final String TEXT_7783;
    public static final String TEXT_7843;
    public static final String TEXT_7903;
    public static final String TEXT_7975;
    public static final String TEXT_8047;
    public static final String TEXT_8119;
    public static final String TEXT_8191;
    public static final String TEXT_8263;
    public static final String TEXT_8335;
    public static final String TEXT_8407;
    public static final String TEXT_8447;
    public static final String TEXT_8551;
    public static final String TEXT_8655;
    public static final String TEXT_8759;
    public static final String TEXT_8863;
    public static final String TEXT_8967;
    public static final String TEXT_9071;
    public static final String TEXT_9175;
    public static final String TEXT_9215;
    public static final String TEXT_9359;
    public static final String TEXT_9503;
    public static final String TEXT_9647;
    public static final String TEXT_9791;
    public static final String TEXT_9935;
    public static final String TEXT_10079;
    public static final String TEXT_10223;
    public static final String TEXT_10263;
    public static final String TEXT_10327;
    public static final String TEXT_10391;
    public static final String TEXT_10455;
    public static final String TEXT_10519;
    public static final String TEXT_10583;
    public static final String TEXT_10647;
    public static final String TEXT_10711;
    public static final String TEXT_10775;
    public static final String TEXT_10839;
    public static final String TEXT_10903;
    public static final String TEXT_10967;
    public static final String TEXT_11031;
    public static final String TEXT_11095;
    public static final String TEXT_11159;
    public static final String TEXT_11223;
    public static final String TEXT_11287;
    public static final String TEXT_11351;
    public static final String TEXT_11355;
    public static final String TEXT_11419;
    public static final String TEXT_11483;
    public static final String TEXT_11547;
    public static final String TEXT_11611;
    public static final String TEXT_11675;
    public static final String TEXT_11739;
    public static final String TEXT_11803;
    public static final String TEXT_11867;
    public static final String TEXT_11931;
    public static final String TEXT_11995;
    public static final String TEXT_11999;
    public static final String TEXT_12063;
    public static final String TEXT_12127;
    public static final String TEXT_12191;
    public static final String TEXT_12255;
    public static final String TEXT_12295;
    public static final String TEXT_12335;
    public static final String TEXT_12375;
    public static final String TEXT_12415;
    public static final String TEXT_12455;
    public static final String TEXT_12495;
    public static final String TEXT_12535;
    public static final String TEXT_12575;
    public static final String TEXT_12615;
    public static final String TEXT_12655;
    public static final String TEXT_12695;
    public static final String TEXT_12735;
    public static final String TEXT_12783;
    public static final String TEXT_12831;
    public static final String TEXT_12879;
    public static final String TEXT_12927;
    public static final String TEXT_12975;
    public static final String TEXT_13023;
    public static final String TEXT_13071;
    public static final String TEXT_13119;
    public static final String TEXT_13167;
    public static final String TEXT_13215;
    public static final String TEXT_13263;
    public static final String TEXT_13311;
    public static final String TEXT_13367;
    public static final String TEXT_13423;
    public static final String TEXT_13479;
    public static final String TEXT_13535;
    public static final String TEXT_13591;
    public static final String TEXT_13647;
    public static final String TEXT_13703;
    public static final String TEXT_13759;
    public static final String TEXT_13815;
    public static final String TEXT_13871;
    public static final String TEXT_13927;
    public static final String TEXT_13983;
    public static final String TEXT_14047;
    public static final String TEXT_14111;
    public static final String TEXT_14175;
    public static final String TEXT_14239;
    public static final String TEXT_14303;
    public static final String TEXT_14367;
    public static final String TEXT_14431;
    public static final String TEXT_14495;
    public static final String TEXT_14559;
    public static final String TEXT_14623;
    public static final String TEXT_14687;
    public static final String TEXT_14751;
    public static final String TEXT_14831;
    public static final String TEXT_14911;
    public static final String TEXT_14991;
    public static final String TEXT_15071;
    public static final String TEXT_15151;
    public static final String TEXT_15231;
    public static final String TEXT_15311;
    public static final String TEXT_15391;
    public static final String TEXT_15471;
    public static final String TEXT_15551;
    public static final String TEXT_15631;
    public static final String TEXT_15711;
    public static final String TEXT_15807;
    public static final String TEXT_15903;
    public static final String TEXT_15999;
    public static final String TEXT_16095;
    public static final String TEXT_16191;
    public static final String TEXT_16287;
    public static final String TEXT_16383;
    public static final String TEXT_16479;
    public static final String TEXT_16575;
    public static final String TEXT_16671;
    public static final String TEXT_16767;
    public static final String TEXT_16863;
    public static final String TEXT_16991;
    public static final String TEXT_17119;
    public static final String TEXT_17247;
    public static final String TEXT_17375;
    public static final String TEXT_17503;
    public static final String TEXT_17631;
    public static final String TEXT_17759;
    public static final String TEXT_17887;
    public static final String TEXT_18015;
    public static final String TEXT_18143;
    public static final String TEXT_18271;
    public static final String TEXT_18399;
    public static final String TEXT_18463;
    public static final String TEXT_18527;
    public static final String TEXT_18591;
    public static final String TEXT_18655;
    public static final String TEXT_18719;
    public static final String TEXT_18783;
    public static final String TEXT_18789;
    public static final String TEXT_18901;
    public static final String TEXT_19013;

    /**
     * Modulus bytes. In mode 24577 its length is what byteLength returns and the width forId pads
     * coordinates to. In mode 24578 every counter setter rewrites it through rebuildPrime, and
     * setPrime derives the counters from it.
     */
    public byte[] prime;
    /**
     * Coefficient bytes, stored by forId left-padded to prime.length; tryDecode zero-extends both
     * to prime's word count before passing them to EcMath.
     */
    public byte[] curveA;
    public byte[] curveB;
    /**
     * Base point coordinates, left-padded to prime.length by forId; findMatchingId compares them
     * ignoring leading zero bytes.
     */
    public byte[] basePointX;
    public byte[] basePointY;
    /**
     * Parsed with padLen 0, so it keeps its natural length instead of being widened to
     * prime.length.
     */
    public byte[] order;
    /**
     * Many presets in forId never set this, leaving it null. findMatchingId does not compare it,
     * and copies it over only when the matched preset has one.
     */
    public byte[] cofactor;
    /**
     * Per-preset value set by forId (1, 2, 4 or 8 in the cases below) and copied across by
     * findMatchingId.
     */
    public int scale;
    /**
     * The four counters define prime in mode 24578: each setter rebuilds prime from all four
     * through EcMath.buildModulus, and setPrime recovers them with EcMath.extractTerms. In that
     * mode counterA also fixes byteLength as (counterA + 7) >>> 3, so 113 gives 15 bytes.
     */
    public int counterA;
    public int counterB;
    public int counterC;
    public int counterD;
    /**
     * Passed as the last argument to the EcMath calls in tryDecode and buildSignatureBlock.
     * setBlockSize accepts 24832 to 24842, and for every size except 24832 it also loads a
     * matching prime. The default 24576 is not one of the accepted sizes.
     */
    public int blockSize;
    /**
     * Selects the arithmetic path: presets use 24577 or 24578, and the default is 24576. Under any
     * other value tryDecode rejects type 2 and 3 blocks, and buildSignatureBlock throws in its
     * pssMode path.
     */
    public int mode;
    /**
     * -1 until resolved. forId stores the requested id, and findMatchingId stores the matching
     * registry key, or 80 when nothing matches.
     */
    public int profileId;

    /**
     * Starts with no parameters. Mode and blockSize are both 24576 (6144 << 2), which neither mode
     * branch recognises, and profileId -1 marks the set as not yet looked up. This constructor
     * never reads profiles, so forId can call it while the static block is still filling that
     * table.
     */
    public CardParams() {
        this.prime = null;
        this.curveA = null;
        this.curveB = null;
        this.basePointX = null;
        this.basePointY = null;
        this.order = null;
        this.cofactor = null;
        this.scale = 1;
        this.counterA = 0;
        this.counterB = 0;
        this.counterC = 0;
        this.counterD = 0;
        this.blockSize = 6144 << 2;
        this.mode = 24576;
        this.profileId = -1;
    }

    /**
     * Takes raw values, then lets findMatchingId replace them with a registered preset when prime,
     * both coefficients, both base point coordinates and order all match.
     */
    public CardParams(byte[] prime, byte[] curveA, byte[] curveB, byte[] basePointX,
                      byte[] basePointY, byte[] order, byte[] cofactor) {
        // Same defaults as the no-argument constructor. profileId must be -1 here, or
        // findMatchingId would return without searching.
        this.prime = null;
        this.curveA = null;
        this.curveB = null;
        this.basePointX = null;
        this.basePointY = null;
        this.order = null;
        this.cofactor = null;
        this.scale = 1;
        this.counterA = 0;
        this.counterB = 0;
        this.counterC = 0;
        this.counterD = 0;
        this.blockSize = 6144 << 2;
        this.mode = 24576;
        this.profileId = -1;
        // Inputs are stored through ByteUtil.copyBytes before the lookup; cofactor is stored too
        // but plays no part in matching.
        this.prime = ByteUtil.copyBytes(prime);
        this.curveA = ByteUtil.copyBytes(curveA);
        this.curveB = ByteUtil.copyBytes(curveB);
        this.basePointX = ByteUtil.copyBytes(basePointX);
        this.basePointY = ByteUtil.copyBytes(basePointY);
        this.order = ByteUtil.copyBytes(order);
        this.cofactor = ByteUtil.copyBytes(cofactor);
        // With no match profileId becomes 80 and mode stays 24576, so counter setters will not
        // rebuild prime and byteLength gives (0 + 7) >>> 3 = 0 until setMode is called.
        this.profileId = this.findMatchingId();
    }

    /**
     * Builds a preset by id. Ids 0–32 and 58–79 are accepted; any other id throws. Within each
     * case the order matters. setBlockSize, setMode, setPrime or the counter setters
     * must leave card.prime set before any fromHex(..., card.prime.length) call. Otherwise prime
     * is still null and reading its length fails.
     */
    public static CardParams forId(int id) throws CryptoException {
        // Starts from the defaults: prime null and mode 24576, so no counter setter below rebuilds
        // prime until mode has been changed.
        CardParams card = new CardParams();
        // Ids 0 to 32 are handled directly. Everything else falls to default, whose inner switch
        // covers 58 to 79.
        switch (id) {
            case 0:
                // Size 24835 is one for which setBlockSize itself switches mode to 24577 and loads
                // prime, so no setMode or setPrime call is needed before prime.length is read.
                card.setBlockSize(24835);
                card.curveA = fromHex(TEXT_3727, card.prime.length);
                card.curveB = fromHex(TEXT_3791, card.prime.length);
                // order and cofactor use padLen 0 and keep their natural length, while
                // coefficients and coordinates are widened to prime.length. With prime.length n, a
                // two-digit string becomes n - 1 zero bytes followed by one value byte.
                card.order = fromHex(TEXT_3855, 0);
                card.scale = 1;
                card.basePointX = fromHex(TEXT_3919, card.prime.length);
                card.basePointY = fromHex(TEXT_3983, card.prime.length);
                card.cofactor = fromHex(TEXT_4047, 0);
                break;
            case 1:
                // Like case 0, but size 24836 loads its own prime, so the values below are padded
                // to that width.
                card.setBlockSize(24836);
                card.curveA = fromHex(TEXT_4087, card.prime.length);
                card.curveB = fromHex(TEXT_4183, card.prime.length);
                card.order = fromHex(TEXT_4279, 0);
                card.scale = 1;
                card.basePointX = fromHex(TEXT_4375, card.prime.length);
                card.basePointY = fromHex(TEXT_4471, card.prime.length);
                card.cofactor = fromHex(TEXT_4567, 0);
                break;
            case 2:
                // Size 24837 loads yet another prime through setBlockSize, in mode 24577.
                card.setBlockSize(24837);
                card.curveA = fromHex(TEXT_4607, card.prime.length);
                card.curveB = fromHex(TEXT_4739, card.prime.length);
                card.order = fromHex(TEXT_4871, 0);
                card.scale = 1;
                card.basePointX = fromHex(TEXT_5003, card.prime.length);
                card.basePointY = fromHex(TEXT_5135, card.prime.length);
                card.cofactor = fromHex(TEXT_5267, 0);
                break;
            case 3:
                // setMode comes first here. Size 24832 leaves mode and prime alone, so the
                // explicit setPrime call is what supplies prime before the padded fromHex calls.
                card.setMode(24577);
                card.setBlockSize(24832);
                card.setPrime(fromHex(TEXT_18527, 0));
                card.curveA = fromHex(TEXT_18399, card.prime.length);
                card.curveB = fromHex(TEXT_18463, card.prime.length);
                card.order = fromHex(TEXT_18591, 0);
                // This preset sets no cofactor, so cofactor stays null; findMatchingId still
                // matches it because cofactor is never compared.
                card.scale = 8;
                card.basePointX = fromHex(TEXT_18655, card.prime.length);
                card.basePointY = fromHex(TEXT_18719, card.prime.length);
                break;
            case 4:
                card.setMode(24577);
                card.setBlockSize(24832);
                card.setPrime(fromHex(TEXT_18789, 0));
                card.curveA = fromHex(TEXT_18783, card.prime.length);
                // Literal hex strings are padded the same way: "01" with prime.length n becomes n
                // - 1 zero bytes and then 0x01.
                card.curveB = fromHex("01", card.prime.length);
                card.order = fromHex(TEXT_18901, 0);
                card.scale = 4;
                card.basePointX = fromHex("05", card.prime.length);
                card.basePointY = fromHex(TEXT_19013, card.prime.length);
                break;
            case 5:
                // Here setBlockSize(24832) comes before setMode. The order does not matter because
                // 24832 changes only blockSize, and in mode 24577 setPrime just stores the bytes.
                card.setBlockSize(24832);
                card.setMode(24577);
                card.setPrime(fromHex(TEXT_157, 0));
                card.curveA = fromHex(TEXT_1615, card.prime.length);
                card.curveB = fromHex(TEXT_1647, card.prime.length);
                card.order = fromHex(TEXT_1679, 0);
                card.scale = 1;
                card.basePointX = fromHex(TEXT_1711, card.prime.length);
                card.basePointY = fromHex(TEXT_1743, card.prime.length);
                card.cofactor = fromHex(TEXT_1775, 0);
                break;
            case 6:
                card.setBlockSize(24832);
                card.setMode(24577);
                // Uses the same prime string as case 5 but different coefficient, order and point
                // strings, and scale 4.
                card.setPrime(fromHex(TEXT_157, 0));
                card.curveA = fromHex(TEXT_1815, card.prime.length);
                card.curveB = fromHex(TEXT_1847, card.prime.length);
                card.order = fromHex(TEXT_1879, 0);
                card.scale = 4;
                card.basePointX = fromHex(TEXT_1911, card.prime.length);
                card.basePointY = fromHex(TEXT_1943, card.prime.length);
                card.cofactor = fromHex(TEXT_1975, 0);
                break;
            case 7:
                card.setBlockSize(24832);
                card.setMode(24577);
                // Shares its prime string with case 9, with literal coefficients "00" and "07"
                // padded to prime.length.
                card.setPrime(fromHex(TEXT_189, 0));
                card.curveA = fromHex("00", card.prime.length);
                card.curveB = fromHex("07", card.prime.length);
                card.order = fromHex(TEXT_2015, 0);
                card.scale = 1;
                card.basePointX = fromHex(TEXT_2057, card.prime.length);
                card.basePointY = fromHex(TEXT_2097, card.prime.length);
                break;
            case 8:
                card.setBlockSize(24832);
                card.setMode(24577);
                card.setPrime(fromHex(TEXT_229, 0));
                card.curveA = fromHex(TEXT_2137, card.prime.length);
                card.curveB = fromHex(TEXT_2177, card.prime.length);
                card.order = fromHex(TEXT_2217, 0);
                card.scale = 1;
                card.basePointX = fromHex(TEXT_2259, card.prime.length);
                card.basePointY = fromHex(TEXT_2299, card.prime.length);
                card.cofactor = fromHex(TEXT_2339, 0);
                break;
            case 9:
                card.setBlockSize(24832);
                card.setMode(24577);
                card.setPrime(fromHex(TEXT_189, 0));
                card.curveA = fromHex(TEXT_2379, card.prime.length);
                card.curveB = fromHex(TEXT_2419, card.prime.length);
                card.order = fromHex(TEXT_2459, 0);
                card.scale = 1;
                card.basePointX = fromHex(TEXT_2501, card.prime.length);
                card.basePointY = fromHex(TEXT_2541, card.prime.length);
                card.cofactor = fromHex(TEXT_2581, 0);
                break;
            case 10:
                card.setBlockSize(24832);
                card.setMode(24577);
                // Literal coefficients "00" and "03" are padded to the width of the prime loaded
                // just above.
                card.setPrime(fromHex(TEXT_269, 0));
                card.curveA = fromHex("00", card.prime.length);
                card.curveB = fromHex("03", card.prime.length);
                card.order = fromHex(TEXT_2621, 0);
                card.scale = 1;
                card.basePointX = fromHex(TEXT_2669, card.prime.length);
                card.basePointY = fromHex(TEXT_2717, card.prime.length);
                break;
            case 11:
                // setBlockSize(24833) sets mode 24577 and loads prime from TEXT_317, so
                // prime.length is ready on the next line without a setPrime call.
                card.setBlockSize(24833);
                card.curveA = fromHex(TEXT_2765, card.prime.length);
                card.curveB = fromHex(TEXT_2813, card.prime.length);
                card.order = fromHex(TEXT_2861, 0);
                card.scale = 1;
                card.basePointX = fromHex(TEXT_2909, card.prime.length);
                card.basePointY = fromHex(TEXT_2957, card.prime.length);
                card.cofactor = fromHex(TEXT_3005, 0);
                break;
            case 12:
                card.setBlockSize(24832);
                card.setMode(24577);
                // Same sequence as case 10, with its own prime string and literal coefficients
                // "00" and "05".
                card.setPrime(fromHex(TEXT_365, 0));
                card.curveA = fromHex("00", card.prime.length);
                card.curveB = fromHex("05", card.prime.length);
                card.order = fromHex(TEXT_3045, 0);
                card.scale = 1;
                card.basePointX = fromHex(TEXT_3103, card.prime.length);
                card.basePointY = fromHex(TEXT_3159, card.prime.length);
                break;
            case 13:
                // Size 24834 loads prime from TEXT_421 in mode 24577, as in case 11.
                card.setBlockSize(24834);
                card.curveA = fromHex(TEXT_3215, card.prime.length);
                card.curveB = fromHex(TEXT_3271, card.prime.length);
                card.order = fromHex(TEXT_3327, 0);
                card.scale = 1;
                card.basePointX = fromHex(TEXT_3383, card.prime.length);
                card.basePointY = fromHex(TEXT_3439, card.prime.length);
                card.cofactor = fromHex(TEXT_3495, 0);
                break;
            case 14:
                card.setBlockSize(24832);
                card.setMode(24577);
                // Same sequence as case 7, but with the prime from TEXT_477 and its own order and
                // point strings.
                card.setPrime(fromHex(TEXT_477, 0));
                card.curveA = fromHex("00", card.prime.length);
                card.curveB = fromHex("07", card.prime.length);
                card.order = fromHex(TEXT_3535, 0);
                card.scale = 1;
                card.basePointX = fromHex(TEXT_3599, card.prime.length);
                card.basePointY = fromHex(TEXT_3663, card.prime.length);
                break;
            case 15:
                // Mode must be 24578 before the counter setters so that each one calls
                // rebuildPrime. If setMode came after them, prime would still be null and the
                // first card.prime.length would throw.
                card.setMode(24578);
                card.setBlockSize(24832);
                // The first rebuild runs after setCounterA(113) while the other counters are still
                // 0. Each later setter rebuilds again, so the final prime reflects all four
                // values, and byteLength becomes (113 + 7) >>> 3 = 15.
                card.setCounterA(113);
                card.setCounterB(9);
                // Zero arguments still trigger a rebuild, because the setters skip only negative
                // values.
                card.setCounterC(0);
                card.setCounterD(0);
                card.curveA = fromHex(TEXT_5307, card.prime.length);
                card.curveB = fromHex(TEXT_5337, card.prime.length);
                card.order = fromHex(TEXT_5367, 0);
                card.scale = 2;
                card.basePointX = fromHex(TEXT_5397, card.prime.length);
                card.basePointY = fromHex(TEXT_5427, card.prime.length);
                card.cofactor = fromHex(TEXT_5457, 0);
                break;
            case 16:
                card.setMode(24578);
                card.setBlockSize(24832);
                // Same counters as case 15, so both presets share a prime and differ only in the
                // hex values below.
                card.setCounterA(113);
                card.setCounterB(9);
                card.setCounterC(0);
                card.setCounterD(0);
                card.curveA = fromHex(TEXT_5497, card.prime.length);
                card.curveB = fromHex(TEXT_5527, card.prime.length);
                card.order = fromHex(TEXT_5557, 0);
                card.scale = 2;
                card.basePointX = fromHex(TEXT_5587, card.prime.length);
                card.basePointY = fromHex(TEXT_5617, card.prime.length);
                card.cofactor = fromHex(TEXT_5647, 0);
                break;
            case 17:
                card.setMode(24578);
                card.setBlockSize(24832);
                // Same pattern as case 15 with counters 131, 2, 3 and 8, so byteLength is (131 +
                // 7) >>> 3 = 17 bytes.
                card.setCounterA(131);
                card.setCounterB(2);
                card.setCounterC(3);
                card.setCounterD(8);
                card.curveA = fromHex(TEXT_5687, card.prime.length);
                card.curveB = fromHex(TEXT_5721, card.prime.length);
                card.order = fromHex(TEXT_5755, 0);
                card.scale = 2;
                card.basePointX = fromHex(TEXT_5789, card.prime.length);
                card.basePointY = fromHex(TEXT_5823, card.prime.length);
                card.cofactor = fromHex(TEXT_5857, 0);
                break;
            case 18:
                card.setMode(24578);
                card.setBlockSize(24832);
                // Same counters as case 17, so the rebuilt prime is the same and only the
                // coefficients, order, point and cofactor differ.
                card.setCounterA(131);
                card.setCounterB(2);
                card.setCounterC(3);
                card.setCounterD(8);
                card.curveA = fromHex(TEXT_5897, card.prime.length);
                card.curveB = fromHex(TEXT_5931, card.prime.length);
                card.order = fromHex(TEXT_5965, 0);
                card.scale = 2;
                card.basePointX = fromHex(TEXT_5999, card.prime.length);
                card.basePointY = fromHex(TEXT_6033, card.prime.length);
                card.cofactor = fromHex(TEXT_6067, 0);
                break;
            case 19:
                // Size 24838 switches mode to 24578 and calls setPrime, which in that mode fills
                // the four counters from the loaded prime through EcMath.extractTerms, so
                // byteLength is defined afterwards.
                card.setBlockSize(24838);
                // Both coefficients are the literal "01". This preset sets no cofactor.
                card.curveA = fromHex("01", card.prime.length);
                card.curveB = fromHex("01", card.prime.length);
                card.order = fromHex(TEXT_6107, 0);
                card.scale = 2;
                card.basePointX = fromHex(TEXT_6149, card.prime.length);
                card.basePointY = fromHex(TEXT_6191, card.prime.length);
                break;
            case 20:
                // Same size and prime as case 19, with decoded coefficients and a cofactor.
                card.setBlockSize(24838);
                card.curveA = fromHex(TEXT_6233, card.prime.length);
                card.curveB = fromHex(TEXT_6275, card.prime.length);
                card.order = fromHex(TEXT_6317, 0);
                card.scale = 2;
                card.basePointX = fromHex(TEXT_6359, card.prime.length);
                card.basePointY = fromHex(TEXT_6401, card.prime.length);
                card.cofactor = fromHex(TEXT_6443, 0);
                break;
            case 21:
                card.setBlockSize(24838);
                card.curveA = fromHex("01", card.prime.length);
                card.curveB = fromHex(TEXT_6483, card.prime.length);
                card.order = fromHex(TEXT_6525, 0);
                card.scale = 2;
                card.basePointX = fromHex(TEXT_6567, card.prime.length);
                card.basePointY = fromHex(TEXT_6609, card.prime.length);
                card.cofactor = fromHex(TEXT_6649, 0);
                break;
            case 22:
                card.setMode(24578);
                card.setBlockSize(24832);
                // Counters 193 and 15 give byteLength (193 + 7) >>> 3 = 25.
                card.setCounterA(193);
                card.setCounterB(15);
                card.setCounterC(0);
                card.setCounterD(0);
                card.curveA = fromHex(TEXT_6689, card.prime.length);
                card.curveB = fromHex(TEXT_6739, card.prime.length);
                card.order = fromHex(TEXT_6789, 0);
                card.scale = 2;
                card.basePointX = fromHex(TEXT_6839, card.prime.length);
                card.basePointY = fromHex(TEXT_6889, card.prime.length);
                card.cofactor = fromHex(TEXT_6939, 0);
                break;
            case 23:
                card.setMode(24578);
                card.setBlockSize(24832);
                // Same counters as case 22, so the same prime is rebuilt here.
                card.setCounterA(193);
                card.setCounterB(15);
                card.setCounterC(0);
                card.setCounterD(0);
                card.curveA = fromHex(TEXT_6979, card.prime.length);
                card.curveB = fromHex(TEXT_7029, card.prime.length);
                card.order = fromHex(TEXT_7079, 0);
                card.scale = 2;
                card.basePointX = fromHex(TEXT_7129, card.prime.length);
                card.basePointY = fromHex(TEXT_7179, card.prime.length);
                card.cofactor = fromHex(TEXT_7229, 0);
                break;
            case 24:
                // Size 24839 is another mode-24578 size. As in cases 19 to 21, the prime comes
                // from setBlockSize and not from counter setters.
                card.setBlockSize(24839);
                card.curveA = fromHex("00", card.prime.length);
                card.curveB = fromHex("01", card.prime.length);
                card.order = fromHex(TEXT_7269, 0);
                card.scale = 4;
                card.basePointX = fromHex(TEXT_7327, card.prime.length);
                card.basePointY = fromHex(TEXT_7387, card.prime.length);
                break;
            case 25:
                // Shares size 24839, and with it the prime, with case 24.
                card.setBlockSize(24839);
                card.curveA = fromHex("01", card.prime.length);
                card.curveB = fromHex(TEXT_7447, card.prime.length);
                card.order = fromHex(TEXT_7505, 0);
                card.scale = 2;
                card.basePointX = fromHex(TEXT_7565, card.prime.length);
                card.basePointY = fromHex(TEXT_7623, card.prime.length);
                card.cofactor = fromHex(TEXT_7683, 0);
                break;
            case 26:
                card.setMode(24578);
                card.setBlockSize(24832);
                // Counters 239 and 158 give byteLength (239 + 7) >>> 3 = 30. As in case 15,
                // setMode precedes the counter setters.
                card.setCounterA(239);
                card.setCounterB(158);
                card.setCounterC(0);
                card.setCounterD(0);
                card.curveA = fromHex("00", card.prime.length);
                card.curveB = fromHex("01", card.prime.length);
                card.order = fromHex(TEXT_7723, 0);
                card.scale = 4;
                card.basePointX = fromHex(TEXT_7783, card.prime.length);
                card.basePointY = fromHex(TEXT_7843, card.prime.length);
                break;
            case 27:
                // Sizes 24840, 24841 and 24842 pair up cases 27/28, 29/30 and 31/32. Each pair
                // shares one prime loaded by setBlockSize in mode 24578.
                card.setBlockSize(24840);
                card.curveA = fromHex("00", card.prime.length);
                card.curveB = fromHex("01", card.prime.length);
                card.order = fromHex(TEXT_7903, 0);
                card.scale = 4;
                card.basePointX = fromHex(TEXT_7975, card.prime.length);
                card.basePointY = fromHex(TEXT_8047, card.prime.length);
                break;
            case 28:
                card.setBlockSize(24840);
                card.curveA = fromHex("01", card.prime.length);
                card.curveB = fromHex(TEXT_8119, card.prime.length);
                card.order = fromHex(TEXT_8191, 0);
                card.scale = 2;
                card.basePointX = fromHex(TEXT_8263, card.prime.length);
                card.basePointY = fromHex(TEXT_8335, card.prime.length);
                card.cofactor = fromHex(TEXT_8407, 0);
                break;
            case 29:
                // Size 24841 loads its prime from TEXT_1007. Coefficients "00" and "01" are padded
                // to its length.
                card.setBlockSize(24841);
                card.curveA = fromHex("00", card.prime.length);
                card.curveB = fromHex("01", card.prime.length);
                card.order = fromHex(TEXT_8447, 0);
                card.scale = 4;
                card.basePointX = fromHex(TEXT_8551, card.prime.length);
                card.basePointY = fromHex(TEXT_8655, card.prime.length);
                break;
            case 30:
                card.setBlockSize(24841);
                card.curveA = fromHex("01", card.prime.length);
                card.curveB = fromHex(TEXT_8759, card.prime.length);
                card.order = fromHex(TEXT_8863, 0);
                card.scale = 2;
                card.basePointX = fromHex(TEXT_8967, card.prime.length);
                card.basePointY = fromHex(TEXT_9071, card.prime.length);
                card.cofactor = fromHex(TEXT_9175, 0);
                break;
            case 31:
                // Size 24842 loads the prime from TEXT_1111; cases 31 and 32 share it.
                card.setBlockSize(24842);
                card.curveA = fromHex("00", card.prime.length);
                card.curveB = fromHex("01", card.prime.length);
                card.order = fromHex(TEXT_9215, 0);
                card.scale = 4;
                card.basePointX = fromHex(TEXT_9359, card.prime.length);
                card.basePointY = fromHex(TEXT_9503, card.prime.length);
                break;
            case 32:
                card.setBlockSize(24842);
                card.curveA = fromHex("01", card.prime.length);
                card.curveB = fromHex(TEXT_9647, card.prime.length);
                card.order = fromHex(TEXT_9791, 0);
                card.scale = 2;
                card.basePointX = fromHex(TEXT_9935, card.prime.length);
                card.basePointY = fromHex(TEXT_10079, card.prime.length);
                card.cofactor = fromHex(TEXT_10223, 0);
                break;
            default:
                // Ids 33 to 57, ids above 79 and negative ids reach the inner default and throw,
                // so the half-built card is never returned.
                switch (id) {
                    case 58:
                        // From 58 to 77 the sequence is always setMode(24577),
                        // setBlockSize(24832), then setPrime. Each preset has its own prime string
                        // and none sets a cofactor.
                        card.setMode(24577);
                        card.setBlockSize(24832);
                        card.setPrime(fromHex(TEXT_10327, 0));
                        card.curveA = fromHex("07", card.prime.length);
                        card.curveB = fromHex(TEXT_10263, card.prime.length);
                        card.order = fromHex(TEXT_10391, 0);
                        card.scale = 2;
                        card.basePointX = fromHex(TEXT_10455, card.prime.length);
                        card.basePointY = fromHex(TEXT_10519, card.prime.length);
                        break;
                    case 59:
                        card.setMode(24577);
                        card.setBlockSize(24832);
                        card.setPrime(fromHex(TEXT_10647, 0));
                        card.curveA = fromHex(TEXT_10583, card.prime.length);
                        // The literal "A6" is padded to prime.length like any decoded string; case
                        // 62 uses the same literal.
                        card.curveB = fromHex("A6", card.prime.length);
                        card.order = fromHex(TEXT_10711, 0);
                        card.scale = 2;
                        card.basePointX = fromHex(TEXT_10775, card.prime.length);
                        card.basePointY = fromHex(TEXT_10839, card.prime.length);
                        break;
                    case 60:
                        card.setMode(24577);
                        card.setBlockSize(24832);
                        card.setPrime(fromHex(TEXT_11031, 0));
                        card.curveA = fromHex(TEXT_10903, card.prime.length);
                        card.curveB = fromHex(TEXT_10967, card.prime.length);
                        card.order = fromHex(TEXT_11095, 0);
                        card.scale = 2;
                        card.basePointX = fromHex(TEXT_11159, card.prime.length);
                        card.basePointY = fromHex(TEXT_11223, card.prime.length);
                        break;
                    case 61:
                        card.setMode(24577);
                        card.setBlockSize(24832);
                        card.setPrime(fromHex(TEXT_11355, 0));
                        card.curveA = fromHex(TEXT_11287, card.prime.length);
                        card.curveB = fromHex(TEXT_11351, card.prime.length);
                        card.order = fromHex(TEXT_11419, 0);
                        card.scale = 2;
                        card.basePointX = fromHex(TEXT_11483, card.prime.length);
                        card.basePointY = fromHex(TEXT_11547, card.prime.length);
                        break;
                    case 62:
                        card.setMode(24577);
                        card.setBlockSize(24832);
                        card.setPrime(fromHex(TEXT_11675, 0));
                        card.curveA = fromHex(TEXT_11611, card.prime.length);
                        card.curveB = fromHex("A6", card.prime.length);
                        card.order = fromHex(TEXT_11739, 0);
                        card.scale = 2;
                        card.basePointX = fromHex(TEXT_11803, card.prime.length);
                        card.basePointY = fromHex(TEXT_11867, card.prime.length);
                        break;
                    case 63:
                        card.setMode(24577);
                        card.setBlockSize(24832);
                        card.setPrime(fromHex(TEXT_11999, 0));
                        card.curveA = fromHex(TEXT_11931, card.prime.length);
                        card.curveB = fromHex(TEXT_11995, card.prime.length);
                        card.order = fromHex(TEXT_12063, 0);
                        card.scale = 2;
                        card.basePointX = fromHex(TEXT_12127, card.prime.length);
                        card.basePointY = fromHex(TEXT_12191, card.prime.length);
                        break;
                    case 64:
                        card.setMode(24577);
                        card.setBlockSize(24832);
                        card.setPrime(fromHex(TEXT_12335, 0));
                        card.curveA = fromHex(TEXT_12255, card.prime.length);
                        card.curveB = fromHex(TEXT_12295, card.prime.length);
                        card.order = fromHex(TEXT_12375, 0);
                        // Cases 58 to 63 use scale 2; from 64 on the mode-24577 presets use scale
                        // 1.
                        card.scale = 1;
                        card.basePointX = fromHex(TEXT_12415, card.prime.length);
                        card.basePointY = fromHex(TEXT_12455, card.prime.length);
                        break;
                    case 65:
                        card.setMode(24577);
                        card.setBlockSize(24832);
                        card.setPrime(fromHex(TEXT_12575, 0));
                        card.curveA = fromHex(TEXT_12495, card.prime.length);
                        card.curveB = fromHex(TEXT_12535, card.prime.length);
                        card.order = fromHex(TEXT_12615, 0);
                        card.scale = 1;
                        card.basePointX = fromHex(TEXT_12655, card.prime.length);
                        card.basePointY = fromHex(TEXT_12695, card.prime.length);
                        break;
                    case 66:
                        card.setMode(24577);
                        card.setBlockSize(24832);
                        card.setPrime(fromHex(TEXT_12831, 0));
                        card.curveA = fromHex(TEXT_12735, card.prime.length);
                        card.curveB = fromHex(TEXT_12783, card.prime.length);
                        card.order = fromHex(TEXT_12879, 0);
                        card.scale = 1;
                        card.basePointX = fromHex(TEXT_12927, card.prime.length);
                        card.basePointY = fromHex(TEXT_12975, card.prime.length);
                        break;
                    case 67:
                        card.setMode(24577);
                        card.setBlockSize(24832);
                        card.setPrime(fromHex(TEXT_13119, 0));
                        card.curveA = fromHex(TEXT_13023, card.prime.length);
                        card.curveB = fromHex(TEXT_13071, card.prime.length);
                        card.order = fromHex(TEXT_13167, 0);
                        card.scale = 1;
                        card.basePointX = fromHex(TEXT_13215, card.prime.length);
                        card.basePointY = fromHex(TEXT_13263, card.prime.length);
                        break;
                    case 68:
                        card.setMode(24577);
                        card.setBlockSize(24832);
                        card.setPrime(fromHex(TEXT_13423, 0));
                        card.curveA = fromHex(TEXT_13311, card.prime.length);
                        card.curveB = fromHex(TEXT_13367, card.prime.length);
                        card.order = fromHex(TEXT_13479, 0);
                        card.scale = 1;
                        card.basePointX = fromHex(TEXT_13535, card.prime.length);
                        card.basePointY = fromHex(TEXT_13591, card.prime.length);
                        break;
                    case 69:
                        card.setMode(24577);
                        card.setBlockSize(24832);
                        card.setPrime(fromHex(TEXT_13759, 0));
                        card.curveA = fromHex(TEXT_13647, card.prime.length);
                        card.curveB = fromHex(TEXT_13703, card.prime.length);
                        card.order = fromHex(TEXT_13815, 0);
                        card.scale = 1;
                        card.basePointX = fromHex(TEXT_13871, card.prime.length);
                        card.basePointY = fromHex(TEXT_13927, card.prime.length);
                        break;
                    case 70:
                        card.setMode(24577);
                        card.setBlockSize(24832);
                        card.setPrime(fromHex(TEXT_14111, 0));
                        card.curveA = fromHex(TEXT_13983, card.prime.length);
                        card.curveB = fromHex(TEXT_14047, card.prime.length);
                        card.order = fromHex(TEXT_14175, 0);
                        card.scale = 1;
                        card.basePointX = fromHex(TEXT_14239, card.prime.length);
                        card.basePointY = fromHex(TEXT_14303, card.prime.length);
                        break;
                    case 71:
                        card.setMode(24577);
                        card.setBlockSize(24832);
                        card.setPrime(fromHex(TEXT_14495, 0));
                        card.curveA = fromHex(TEXT_14367, card.prime.length);
                        card.curveB = fromHex(TEXT_14431, card.prime.length);
                        card.order = fromHex(TEXT_14559, 0);
                        card.scale = 1;
                        card.basePointX = fromHex(TEXT_14623, card.prime.length);
                        card.basePointY = fromHex(TEXT_14687, card.prime.length);
                        break;
                    case 72:
                        card.setMode(24577);
                        card.setBlockSize(24832);
                        card.setPrime(fromHex(TEXT_14911, 0));
                        card.curveA = fromHex(TEXT_14751, card.prime.length);
                        card.curveB = fromHex(TEXT_14831, card.prime.length);
                        card.order = fromHex(TEXT_14991, 0);
                        card.scale = 1;
                        card.basePointX = fromHex(TEXT_15071, card.prime.length);
                        card.basePointY = fromHex(TEXT_15151, card.prime.length);
                        break;
                    case 73:
                        card.setMode(24577);
                        card.setBlockSize(24832);
                        card.setPrime(fromHex(TEXT_15391, 0));
                        card.curveA = fromHex(TEXT_15231, card.prime.length);
                        card.curveB = fromHex(TEXT_15311, card.prime.length);
                        card.order = fromHex(TEXT_15471, 0);
                        card.scale = 1;
                        card.basePointX = fromHex(TEXT_15551, card.prime.length);
                        card.basePointY = fromHex(TEXT_15631, card.prime.length);
                        break;
                    case 74:
                        card.setMode(24577);
                        card.setBlockSize(24832);
                        card.setPrime(fromHex(TEXT_15903, 0));
                        card.curveA = fromHex(TEXT_15711, card.prime.length);
                        card.curveB = fromHex(TEXT_15807, card.prime.length);
                        card.order = fromHex(TEXT_15999, 0);
                        card.scale = 1;
                        card.basePointX = fromHex(TEXT_16095, card.prime.length);
                        card.basePointY = fromHex(TEXT_16191, card.prime.length);
                        break;
                    case 75:
                        card.setMode(24577);
                        card.setBlockSize(24832);
                        card.setPrime(fromHex(TEXT_16479, 0));
                        card.curveA = fromHex(TEXT_16287, card.prime.length);
                        card.curveB = fromHex(TEXT_16383, card.prime.length);
                        card.order = fromHex(TEXT_16575, 0);
                        card.scale = 1;
                        card.basePointX = fromHex(TEXT_16671, card.prime.length);
                        card.basePointY = fromHex(TEXT_16767, card.prime.length);
                        break;
                    case 76:
                        card.setMode(24577);
                        card.setBlockSize(24832);
                        card.setPrime(fromHex(TEXT_17119, 0));
                        card.curveA = fromHex(TEXT_16863, card.prime.length);
                        card.curveB = fromHex(TEXT_16991, card.prime.length);
                        card.order = fromHex(TEXT_17247, 0);
                        card.scale = 1;
                        card.basePointX = fromHex(TEXT_17375, card.prime.length);
                        card.basePointY = fromHex(TEXT_17503, card.prime.length);
                        break;
                    case 77:
                        card.setMode(24577);
                        card.setBlockSize(24832);
                        card.setPrime(fromHex(TEXT_17887, 0));
                        card.curveA = fromHex(TEXT_17631, card.prime.length);
                        card.curveB = fromHex(TEXT_17759, card.prime.length);
                        card.order = fromHex(TEXT_18015, 0);
                        card.scale = 1;
                        card.basePointX = fromHex(TEXT_18143, card.prime.length);
                        card.basePointY = fromHex(TEXT_18271, card.prime.length);
                        break;
                    case 78:
                        card.setBlockSize(24832);
                        card.setMode(24577);
                        // Cases 78 and 79 share one prime string, set after setBlockSize(24832)
                        // and setMode. Unlike 58 to 77, they also set a cofactor.
                        card.setPrime(fromHex(TEXT_129, 0));
                        card.curveA = fromHex(TEXT_1255, card.prime.length);
                        card.curveB = fromHex(TEXT_1283, card.prime.length);
                        card.order = fromHex(TEXT_1311, 0);
                        card.scale = 1;
                        card.basePointX = fromHex(TEXT_1339, card.prime.length);
                        card.basePointY = fromHex(TEXT_1367, card.prime.length);
                        card.cofactor = fromHex(TEXT_1395, 0);
                        break;
                    case 79:
                        card.setBlockSize(24832);
                        card.setMode(24577);
                        card.setPrime(fromHex(TEXT_129, 0));
                        card.curveA = fromHex(TEXT_1435, card.prime.length);
                        card.curveB = fromHex(TEXT_1463, card.prime.length);
                        card.order = fromHex(TEXT_1491, 0);
                        // Differs from case 78 in its hex values and in scale 4 instead of 1.
                        card.scale = 4;
                        card.basePointX = fromHex(TEXT_1519, card.prime.length);
                        card.basePointY = fromHex(TEXT_1547, card.prime.length);
                        card.cofactor = fromHex(TEXT_1575, 0);
                        break;
                    default:
                        // Unknown ids end here. The message comes from StringDecoder2, and the
                        // exception reaches the caller, or the static block's catch when thrown
                        // during registration.
                        throw new CryptoException(StringDecoder2.decode(116, 13, 56));
                }
        }

        // Records the requested id directly, so a forId instance never goes through
        // findMatchingId. Ids not present in profiles, such as 5, still get their own number.
        card.profileId = id;
        return card;
    }

    /**
     * Returns input itself when it is empty or its first byte is nonzero, otherwise a shorter new
     * array. {0, 0, 5} gives {5}, and an all-zero array gives a zero-length array; a null input
     * throws on input.length.
     */
    public static byte[] stripLeadingZeros(byte[] input) {
        int idx = 0;
        while (idx < input.length && input[idx] == 0) {
            ++idx;
        }
        if (idx == 0) {
            return input;
        }
        byte[] result = new byte[input.length - idx];
        System.arraycopy(input, idx, result, 0, result.length);
        return result;
    }

    // Loads input into target and, when scratch is given, zero-extends target to scratch's length.
    public static void padTo(byte[] input, LargeInt scratch, LargeInt target) throws CryptoException {
        // Loads input into target. The words past the loaded length, up to scratch.wordCount, are
        // then zeroed, so target has the same word length as scratch. With a null scratch, target
        // keeps its natural length.
        LargeInt.fromBytesRange(input, 0, input.length, target);
        if (scratch != null) {
            int pos = target.wordCount;
            while (pos < scratch.wordCount) {
                target.words[pos] = 0;
                ++pos;
            }
            // Setting wordCount only after zeroing keeps words beyond the loaded length from
            // holding stale values. target.words needs room for scratch.wordCount entries, or the
            // loop throws.
            target.wordCount = scratch.wordCount;
        }
    }

    /**
     * Splits the block at input[offset .. offset + length) into two keyLen-byte fields by its
     * first byte. Type 0 yields two empty arrays, types 4, 6 and 7 carry both fields, and types 2
     * and 3 carry only the first, from which EcMath rebuilds the second. On any length or type
     * mismatch it returns false and leaves both outputs untouched; exceptions from the helpers
     * propagate.
     */
    public static boolean tryDecode(byte[] input, int offset, int length, CardParams params, byte[][] outA, byte[][] outB) throws CryptoException {
        // Read before the length check, so in mode 24577 params must already have a prime even
        // when length is 0.
        int keyLen = params.byteLength();
        if (length < 1) {
            return false;
        }
        byte type = input[offset];
        // Type 0 needs no further bytes, and any bytes after the header are ignored.
        if (type == 0) {
            outB[0] = emptyBytes;
            outA[0] = emptyBytes;
            return true;
        } else if (type == 4 || type == 6 || type == 7) {
            // The block must be one header byte plus two equal fields, so its length is odd. For
            // example, keyLen 32 needs length 65, which gives coordLen (65 - 1) >>> 1 = 32.
            if ((length & 1) != 1) {
                return false;
            }
            int coordLen = (length - 1) >>> 1;
            if (coordLen != keyLen) {
                return false;
            }
            // Unlike the other branches, this one copies into the arrays already held in outA[0]
            // and outB[0], so the caller must supply both with at least keyLen elements.
            System.arraycopy(input, offset + 1, outA[0], 0, keyLen);
            System.arraycopy(input, offset + keyLen + 1, outB[0], 0, keyLen);
            return true;
        } else if ((type == 2 || type == 3) && length - 1 == keyLen) {
            int paramMode = params.mode;
            if (paramMode == 24577) {
                LargeInt p = new LargeInt();
                LargeInt s = new LargeInt();
                LargeInt curveA = new LargeInt();
                LargeInt curveB = new LargeInt();
                LargeInt k = new LargeInt();
                // prime is loaded at its natural width first. The coefficients and the input field
                // are then zero-extended to its word count, so all LargeInt values share one
                // length.
                padTo(params.prime, null, p);
                padTo(params.curveA, p, curveA);
                padTo(params.curveB, p, curveB);
                // length - 1 equals keyLen here because of the branch condition, so the copy fills
                // the whole buffer.
                byte[] s_input = new byte[length - 1];
                System.arraycopy(input, offset + 1, s_input, 0, keyLen);
                padTo(s_input, p, s);
                // type - 2 maps header 2 to 0 and header 3 to 1, and that value is the first
                // argument to recoverY.
                if (EcMath.recoverY(type - 2, s, curveA, curveB, p, params.blockSize, k)) {
                    // The recovered value is written at exactly keyLen bytes, and outA[0] gets a
                    // fresh array holding the input field.
                    outB[0] = EcMath.toFixedBytes(k, keyLen);
                    outA[0] = new byte[keyLen];
                    System.arraycopy(s_input, 0, outA[0], 0, keyLen);
                    return true;
                }
                return false;
            } else if (paramMode == 24578) {
                LargeInt p = new LargeInt();
                LargeInt s = new LargeInt();
                LargeInt curveA = new LargeInt();
                LargeInt curveB = new LargeInt();
                LargeInt k = new LargeInt();
                padTo(params.prime, null, p);
                padTo(params.curveA, p, curveA);
                padTo(params.curveB, p, curveB);
                byte[] s_input = new byte[keyLen];
                System.arraycopy(input, offset + 1, s_input, 0, keyLen);
                padTo(s_input, p, s);
                if (EcMath.recoverYPoly(type - 2, s, curveA, curveB, p, params.blockSize, k)) {
                    outB[0] = EcMath.toFixedBytes(k, keyLen);
                    outA[0] = new byte[keyLen];
                    System.arraycopy(s_input, 0, outA[0], 0, keyLen);
                    return true;
                }
                return false;
            } else {
                // Any other mode, including the default 24576, cannot rebuild the second field, so
                // the block is rejected.
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Two nulls or the same reference are equal, and exactly one null is not. Otherwise both are
     * stripped before ByteBuilder.equalBytes sees them, so leading zero bytes never affect the
     * outcome; this lets findMatchingId match a padded value against an unpadded one.
     */
    public static boolean bytesEqual(byte[] a, byte[] b) {
        if (a == b) {
            return true;
        } else if (a != null && b != null) {
            a = stripLeadingZeros(a);
            b = stripLeadingZeros(b);
            return ByteBuilder.equalBytes(a, b);
        } else {
            return false;
        }
    }

    // Parses hex into bytes, left-padded with zeros up to padLen.
    public static byte[] fromHex(String hex, int padLen) {
        // An odd-length string gets a leading "0" so digits pair up from the right: "5" becomes
        // "05", and "123" becomes "0123", giving bytes 0x01 0x23.
        boolean odd = (hex.length() & 1) != 0;
        if (odd) {
            hex = "0" + hex;
        }
        byte[] result;
        int idx = hex.length() >>> 1;
        int pos = 0;
        // idx first holds the byte count of the hex. When padLen is larger, the result starts with
        // padLen - idx zero bytes and writing begins after them, so "0102" with padLen 4 gives {0,
        // 0, 1, 2}. A padLen at or below the byte count, including 0, never truncates.
        if (padLen > idx) {
            result = new byte[padLen];
            for (int pad = 0; pad < padLen - idx; ++pad) {
                result[pad] = 0;
            }
            pos = padLen - idx;
            idx = pos;
        } else {
            result = new byte[idx];
            idx = 0;
        }

        // An empty string skips this loop and yields padLen zero bytes, or an empty array when
        // padLen is 0.
        int j = 0;
        while (j < hex.length()) {
            // Each two-character slice becomes one byte. The (byte) cast keeps the low 8 bits, so
            // "FF" is stored as -1.
            int octet = (int) ByteUtil.parseHexInt(ByteUtil.substringRange(hex, j, j + 2));
            result[idx] = (byte) octet;
            j += 2;
            ++idx;
        }

        return result;
    }

    /**
     * Writes message and digest as the fields of a header-led block, in the layout tryDecode
     * reads. Without pssMode the header is 4 and both fields follow. With pssMode the header is 2
     * or 3, or 6 or 7 when trailerField is set, its low bit taken from the digest, and the digest
     * field is written only when trailerField is set.
     */
    public static byte[] buildSignatureBlock(byte[] message, byte[] digest, CardParams params,
                                             boolean pssMode, boolean trailerField) throws CryptoException {
        // params is checked before anything reads it; a null message or digest would instead throw
        // on .length.
        if (params == null) {
            throw new CryptoException(StringDecoder2.decode(49, 25, 29));
        } else {
            int keyLen = params.byteLength();
            int msgLen = message.length;
            int hashLen = digest.length;
            // Both inputs must be non-empty and at most keyLen bytes long, otherwise the exception
            // at the end is thrown.
            if (msgLen > 0 && hashLen > 0 && msgLen <= keyLen && hashLen <= keyLen) {
                byte header = 0;
                int total;
                // Only pssMode without trailerField drops the second field. With keyLen 32 that
                // form is 33 bytes, and every other form is 65.
                if (pssMode && !trailerField) {
                    total = keyLen + 1;
                } else {
                    total = (keyLen << 1) + 1;
                }

                if (pssMode) {
                    int paramMode = params.mode;
                    if (paramMode == 24577) {
                        // Mode 24577 takes the low bit of the digest's last byte, which tells
                        // whether the digest, read as a big-endian number, is odd.
                        header = (byte) (digest[hashLen - 1] & 1);
                    } else if (paramMode == 24578) {
                        // Mode 24578 loads message, digest and params.prime into the LargeInt
                        // values named p, s and curveA, and EcMath.compressionBit supplies the
                        // bit.
                        LargeInt p = new LargeInt();
                        LargeInt s = new LargeInt();
                        LargeInt curveA = new LargeInt();
                        LargeInt.fromBytesRange(message, 0, message.length, p);
                        LargeInt.fromBytesRange(digest, 0, digest.length, s);
                        LargeInt.fromArray(params.prime, curveA);
                        header = (byte) EcMath.compressionBit(p, s, curveA, params.blockSize);
                    } else {
                        // Any other mode cannot supply the bit and throws before the result array
                        // is allocated.
                        throw new CryptoException(StringDecoder2.decode(87, 29, 18));
                    }
                }

                if (pssMode) {
                    if (trailerField) {
                        // Adding 6 or 2 to a bit of 0 or 1 gives header 6/7 or 2/3, values that
                        // tryDecode also accepts.
                        header = (byte) (header + 6);
                    } else {
                        header = (byte) (header + 2);
                    }
                } else {
                    // Without pssMode no mode check takes place, so this form works in any mode,
                    // including the default.
                    header = 4;
                }

                // new byte[] starts zero-filled, so every byte not written below stays 0.
                byte[] result = new byte[total];
                result[0] = header;

                for (int i = 1; i < keyLen - msgLen; ++i) {
                    result[i] = 0;
                }

                // message is right-aligned inside bytes 1 to keyLen. With keyLen 32 and msgLen 30
                // it starts at offset 3, leaving bytes 1 and 2 zero.
                System.arraycopy(message, 0, result, keyLen + 1 - msgLen, msgLen);
                if (!pssMode || trailerField) {
                    for (int i = 1; i <= keyLen - hashLen; ++i) {
                        result[keyLen + i] = 0;
                    }

                    // digest is right-aligned at the end. With keyLen 32 (total 65) and hashLen 31
                    // it starts at 34, leaving byte 33 zero.
                    System.arraycopy(digest, 0, result, total - hashLen, hashLen);
                }

                return result;
            } else {
                // Reached for an empty input or for one wider than keyLen.
                throw new CryptoException(StringDecoder2.decode(74, 13, 82));
            }
        }
    }

    /**
     * Counts significant bits of a big-endian byte string. Each whole byte after the first nonzero
     * one counts 8, plus the bit length of that first byte, so {0, 1, 0} gives 1 * 8 + 1 = 9.
     * Null, empty and all-zero inputs give 0.
     */
    public static int bitLength(byte[] input) {
        if (input != null && input.length != 0) {
            int idx;
            // The scan stops at the last byte even when it is zero, so idx stays a valid index.
            for (idx = 0; idx < input.length - 1 && input[idx] == 0; ++idx) {
            }

            int remaining = input[idx] & 255;
            // Shift binds looser than subtraction, so this is (length - idx - 1) << 3.
            int bits = input.length - idx - 1 << 3;

            // Shifts the top byte right until it is zero, adding one bit per shift; 0x80 adds 8
            // and 0x01 adds 1.
            while (remaining > 0) {
                remaining >>= 1;
                ++bits;
            }

            return bits;
        } else {
            return 0;
        }
    }

    /**
     * Stores counterA and, only in mode 24578, rebuilds prime from all four counters; in other
     * modes prime is left as it was. If rebuildPrime throws, the new counter stays stored
     * alongside the old prime.
     */
    public void setCounterA(int v) throws CryptoException {
        this.counterA = v;
        if (this.mode == 24578) {
            this.rebuildPrime();
        }
    }

    /**
     * Derives prime from the four counters through EcMath.buildModulus and stores it at its
     * minimal byte width, (bits + 7) / 8, so a 113-bit value gives 15 bytes. It runs whatever the
     * current mode is.
     */
    public final void rebuildPrime() throws CryptoException {
        LargeInt f = new LargeInt();
        EcMath.buildModulus(f, this.counterA, this.counterB, this.counterC, this.counterD);
        this.prime = EcMath.toFixedBytes(f, (LargeInt.bitLength(f) + 7) / 8);
    }

    /**
     * Negative values are dropped without notice, leaving the counter and prime unchanged. Zero
     * and above behave as in setCounterA.
     */
    public void setCounterB(int v) throws CryptoException {
        if (v < 0) {
            return;
        }

        this.counterB = v;
        if (this.mode == 24578) {
            this.rebuildPrime();
        }
    }

    /**
     * Resolves profileId once. While it is -1, it walks the profiles keys and takes the first
     * entry whose prime, coefficients, base point coordinates and order all equal this set's under
     * bytesEqual. Any other profileId is returned as it is, without a search.
     */
    public int findMatchingId() {
        if (this.profileId == -1) {
            KeyIterator it = AddressUtils.keyIterator(profiles);

            while (it.advance()) {
                int id = (int) it.current;
                CardParams candidate = (CardParams) profiles.get(id);
                // cofactor is not compared, so two sets that differ only there still match. Fields
                // that are null on both sides count as equal.
                boolean match = bytesEqual(candidate.prime, this.prime)
                        && bytesEqual(candidate.curveA, this.curveA)
                        && bytesEqual(candidate.curveB, this.curveB)
                        && bytesEqual(candidate.basePointX, this.basePointX)
                        && bytesEqual(candidate.basePointY, this.basePointY)
                        && bytesEqual(candidate.order, this.order);
                if (match) {
                    // Each non-null field of the preset is cloned, so this instance never shares
                    // arrays with the registry entry. A null preset field leaves this instance's
                    // own value in place.
                    if (candidate.prime != null) {
                        this.prime = candidate.prime.clone();
                    }

                    if (candidate.curveA != null) {
                        this.curveA = candidate.curveA.clone();
                    }

                    if (candidate.curveB != null) {
                        this.curveB = candidate.curveB.clone();
                    }

                    if (candidate.basePointX != null) {
                        this.basePointX = candidate.basePointX.clone();
                    }

                    if (candidate.basePointY != null) {
                        this.basePointY = candidate.basePointY.clone();
                    }

                    if (candidate.order != null) {
                        this.order = candidate.order.clone();
                    }

                    if (candidate.cofactor != null) {
                        this.cofactor = candidate.cofactor.clone();
                    }

                    // mode, blockSize and the counters come along with the arrays, so a matched
                    // set behaves like the preset in byteLength, tryDecode and
                    // buildSignatureBlock.
                    this.scale = candidate.scale;
                    this.counterA = candidate.counterA;
                    this.counterB = candidate.counterB;
                    this.counterC = candidate.counterC;
                    this.counterD = candidate.counterD;
                    this.blockSize = candidate.blockSize;
                    this.mode = candidate.mode;
                    this.profileId = candidate.profileId;
                    // The registry key is the value profileId finally holds and the one returned.
                    this.profileId = id;
                    return id;
                }
            }

            // No registered profile matched.
            this.profileId = 80;
        }

        return this.profileId;
    }

    /**
     * Stores the block size. Every accepted value except 24832 first sets mode and loads a new
     * prime. Mode is set before setPrime runs, so the load sees the new mode. An unknown size
     * throws before anything changes. A failing load leaves mode changed but the old blockSize in
     * place.
     */
    public void setBlockSize(int size) throws CryptoException {
        String promise;
        switch (size) {
            // 24832 changes neither mode nor prime, so callers using it must set both themselves,
            // as forId does.
            case 24832:
                break;
            case 24833:
                // Sizes 24833 to 24837 select mode 24577, so setPrime only stores the bytes and
                // prime.length becomes the field width.
                this.mode = 24577;
                promise = TEXT_317;
                this.setPrime(fromHex(promise, 0));
                break;
            case 24834:
                this.mode = 24577;
                promise = TEXT_421;
                this.setPrime(fromHex(promise, 0));
                break;
            case 24835:
                this.mode = 24577;
                promise = TEXT_541;
                this.setPrime(fromHex(promise, 0));
                break;
            case 24836:
                this.mode = 24577;
                promise = TEXT_605;
                this.setPrime(fromHex(promise, 0));
                break;
            case 24837:
                this.mode = 24577;
                promise = TEXT_701;
                this.setPrime(fromHex(promise, 0));
                break;
            case 24838:
                // Sizes 24838 to 24842 select mode 24578, so setPrime also refills the four
                // counters from the new prime.
                this.mode = 24578;
                promise = TEXT_833;
                this.setPrime(fromHex(promise, 0));
                break;
            case 24839:
                this.mode = 24578;
                promise = TEXT_875;
                this.setPrime(fromHex(promise, 0));
                break;
            case 24840:
                this.mode = 24578;
                promise = TEXT_935;
                this.setPrime(fromHex(promise, 0));
                break;
            case 24841:
                this.mode = 24578;
                promise = TEXT_1007;
                this.setPrime(fromHex(promise, 0));
                break;
            case 24842:
                this.mode = 24578;
                promise = TEXT_1111;
                this.setPrime(fromHex(promise, 0));
                break;
            default:
                throw new CryptoException(StringDecoder2.decode(36, 13, 54));
        }

        this.blockSize = size;
    }

    /**
     * Stores newPrime and keeps the counters consistent with it. An empty prime zeroes all four
     * counters, mode 24578 recomputes them through EcMath.extractTerms, and mode 24577 or the
     * default leaves them as they were.
     */
    public void setPrime(byte[] newPrime) throws CryptoException {
        this.prime = ByteUtil.copyBytes(newPrime);
        if (this.prime.length == 0) {
            this.counterA = 0;
            this.counterB = 0;
            this.counterC = 0;
            this.counterD = 0;
        } else if (this.mode == 24578) {
            LargeInt primeBuf = new LargeInt();
            LargeInt.fromArray(this.prime, primeBuf);
            // The one-element arrays serve as out-parameters, starting from the current counter
            // values; extractTerms writes its results back through them, and they are copied into
            // the fields afterwards.
            int[] outA = new int[]{this.counterA};
            int[] outB = new int[]{this.counterB};
            int[] outC = new int[]{this.counterC};
            int[] outD = new int[]{this.counterD};
            EcMath.extractTerms(primeBuf, outA, outB, outC, outD);
            this.counterA = outA[0];
            this.counterB = outB[0];
            this.counterC = outC[0];
            this.counterD = outD[0];
        }
    }

    /**
     * As with counterB and counterC, a negative value is dropped, and in mode 24578 any accepted
     * value rebuilds prime.
     */
    public void setCounterD(int v) throws CryptoException {
        if (v < 0) {
            return;
        }

        this.counterD = v;
        if (this.mode == 24578) {
            this.rebuildPrime();
        }
    }

    /**
     * Width in bytes of each field in an encoded block: prime.length in mode 24577, otherwise
     * (counterA + 7) >>> 3, so 131 gives 17 and 0 gives 0. In mode 24577 a null prime makes this
     * throw.
     */
    public int byteLength() {
        return this.mode == 24577 ? this.prime.length : this.counterA + 7 >>> 3;
    }

    /**
     * Stores mode only and leaves prime and the counters alone, so it must come before the counter
     * setters when they are meant to rebuild prime.
     */
    public void setMode(int v) {
        this.mode = v;
    }

    /**
     * A negative value is dropped. Otherwise counterC is stored and, in mode 24578, prime is
     * rebuilt from all four counters.
     */
    public void setCounterC(int v) throws CryptoException {
        if (v < 0) {
            return;
        }

        this.counterC = v;
        if (this.mode == 24578) {
            this.rebuildPrime();
        }
    }

    static {
        // profiles and emptyBytes are created first, and every TEXT_ constant is assigned before
        // any forId call, because forId reads those constants and a null one would fail in
        // fromHex.
        profiles = new Hashtable();
        emptyBytes = new byte[0];
        TEXT_129 = StringDecoder2.decode(129, 28, 93);
        TEXT_157 = StringDecoder2.decode(157, 32, 65);
        TEXT_189 = StringDecoder2.decode(189, 40, 127);
        TEXT_229 = StringDecoder2.decode(229, 40, 77);
        TEXT_269 = StringDecoder2.decode(269, 48, 40);
        TEXT_317 = StringDecoder2.decode(317, 48, 51);
        TEXT_365 = StringDecoder2.decode(365, 56, 20);
        TEXT_421 = StringDecoder2.decode(421, 56, 38);
        TEXT_477 = StringDecoder2.decode(477, 64, 100);
        TEXT_541 = StringDecoder2.decode(541, 64, 16);
        TEXT_605 = StringDecoder2.decode(605, 96, 104);
        TEXT_701 = StringDecoder2.decode(701, 132, 0);
        TEXT_833 = StringDecoder2.decode(833, 42, 119);
        TEXT_875 = StringDecoder2.decode(875, 60, 117);
        TEXT_935 = StringDecoder2.decode(935, 72, 49);
        TEXT_1007 = StringDecoder2.decode(1007, 104, 43);
        TEXT_1111 = StringDecoder2.decode(1111, 144, 59);
        TEXT_1255 = StringDecoder2.decode(1255, 28, 61);
        TEXT_1283 = StringDecoder2.decode(1283, 28, 5);
        TEXT_1311 = StringDecoder2.decode(1311, 28, 120);
        TEXT_1339 = StringDecoder2.decode(1339, 28, 47);
        TEXT_1367 = StringDecoder2.decode(1367, 28, 12);
        TEXT_1395 = StringDecoder2.decode(1395, 40, 89);
        TEXT_1435 = StringDecoder2.decode(1435, 28, 11);
        TEXT_1463 = StringDecoder2.decode(1463, 28, 30);
        TEXT_1491 = StringDecoder2.decode(1491, 28, 33);
        TEXT_1519 = StringDecoder2.decode(1519, 28, 17);
        TEXT_1547 = StringDecoder2.decode(1547, 28, 115);
        TEXT_1575 = StringDecoder2.decode(1575, 40, 20);
        TEXT_1615 = StringDecoder2.decode(1615, 32, 101);
        TEXT_1647 = StringDecoder2.decode(1647, 32, 42);
        TEXT_1679 = StringDecoder2.decode(1679, 32, 28);
        TEXT_1711 = StringDecoder2.decode(1711, 32, 111);
        TEXT_1743 = StringDecoder2.decode(1743, 32, 94);
        TEXT_1775 = StringDecoder2.decode(1775, 40, 43);
        TEXT_1815 = StringDecoder2.decode(1815, 32, 66);
        TEXT_1847 = StringDecoder2.decode(1847, 32, 68);
        TEXT_1879 = StringDecoder2.decode(1879, 32, 44);
        TEXT_1911 = StringDecoder2.decode(1911, 32, 76);
        TEXT_1943 = StringDecoder2.decode(1943, 32, 46);
        TEXT_1975 = StringDecoder2.decode(1975, 40, 5);
        TEXT_2015 = StringDecoder2.decode(2015, 42, 17);
        TEXT_2057 = StringDecoder2.decode(2057, 40, 55);
        TEXT_2097 = StringDecoder2.decode(2097, 40, 93);
        TEXT_2137 = StringDecoder2.decode(2137, 40, 108);
        TEXT_2177 = StringDecoder2.decode(2177, 40, 56);
        TEXT_2217 = StringDecoder2.decode(2217, 42, 9);
        TEXT_2259 = StringDecoder2.decode(2259, 40, 124);
        TEXT_2299 = StringDecoder2.decode(2299, 40, 126);
        TEXT_2339 = StringDecoder2.decode(2339, 40, 13);
        TEXT_2379 = StringDecoder2.decode(2379, 40, 72);
        TEXT_2419 = StringDecoder2.decode(2419, 40, 90);
        TEXT_2459 = StringDecoder2.decode(2459, 42, 16);
        TEXT_2501 = StringDecoder2.decode(2501, 40, 22);
        TEXT_2541 = StringDecoder2.decode(2541, 40, 12);
        TEXT_2581 = StringDecoder2.decode(2581, 40, 111);
        TEXT_2621 = StringDecoder2.decode(2621, 48, 53);
        TEXT_2669 = StringDecoder2.decode(2669, 48, 31);
        TEXT_2717 = StringDecoder2.decode(2717, 48, 24);
        TEXT_2765 = StringDecoder2.decode(2765, 48, 76);
        TEXT_2813 = StringDecoder2.decode(2813, 48, 126);
        TEXT_2861 = StringDecoder2.decode(2861, 48, 38);
        TEXT_2909 = StringDecoder2.decode(2909, 48, 77);
        TEXT_2957 = StringDecoder2.decode(2957, 48, 66);
        TEXT_3005 = StringDecoder2.decode(3005, 40, 47);
        TEXT_3045 = StringDecoder2.decode(3045, 58, 36);
        TEXT_3103 = StringDecoder2.decode(3103, 56, 26);
        TEXT_3159 = StringDecoder2.decode(3159, 56, 62);
        TEXT_3215 = StringDecoder2.decode(3215, 56, 123);
        TEXT_3271 = StringDecoder2.decode(3271, 56, 27);
        TEXT_3327 = StringDecoder2.decode(3327, 56, 117);
        TEXT_3383 = StringDecoder2.decode(3383, 56, 68);
        TEXT_3439 = StringDecoder2.decode(3439, 56, 24);
        TEXT_3495 = StringDecoder2.decode(3495, 40, 86);
        TEXT_3535 = StringDecoder2.decode(3535, 64, 89);
        TEXT_3599 = StringDecoder2.decode(3599, 64, 55);
        TEXT_3663 = StringDecoder2.decode(3663, 64, 56);
        TEXT_3727 = StringDecoder2.decode(3727, 64, 8);
        TEXT_3791 = StringDecoder2.decode(3791, 64, 36);
        TEXT_3855 = StringDecoder2.decode(3855, 64, 46);
        TEXT_3919 = StringDecoder2.decode(3919, 64, 124);
        TEXT_3983 = StringDecoder2.decode(3983, 64, 112);
        TEXT_4047 = StringDecoder2.decode(4047, 40, 80);
        TEXT_4087 = StringDecoder2.decode(4087, 96, 105);
        TEXT_4183 = StringDecoder2.decode(4183, 96, 99);
        TEXT_4279 = StringDecoder2.decode(4279, 96, 88);
        TEXT_4375 = StringDecoder2.decode(4375, 96, 57);
        TEXT_4471 = StringDecoder2.decode(4471, 96, 88);
        TEXT_4567 = StringDecoder2.decode(4567, 40, 97);
        TEXT_4607 = StringDecoder2.decode(4607, 132, 112);
        TEXT_4739 = StringDecoder2.decode(4739, 132, 55);
        TEXT_4871 = StringDecoder2.decode(4871, 132, 61);
        TEXT_5003 = StringDecoder2.decode(5003, 132, 15);
        TEXT_5135 = StringDecoder2.decode(5135, 132, 117);
        TEXT_5267 = StringDecoder2.decode(5267, 40, 108);
        TEXT_5307 = StringDecoder2.decode(5307, 30, 91);
        TEXT_5337 = StringDecoder2.decode(5337, 30, 17);
        TEXT_5367 = StringDecoder2.decode(5367, 30, 64);
        TEXT_5397 = StringDecoder2.decode(5397, 30, 24);
        TEXT_5427 = StringDecoder2.decode(5427, 30, 33);
        TEXT_5457 = StringDecoder2.decode(5457, 40, 2);
        TEXT_5497 = StringDecoder2.decode(5497, 30, 60);
        TEXT_5527 = StringDecoder2.decode(5527, 30, 114);
        TEXT_5557 = StringDecoder2.decode(5557, 30, 46);
        TEXT_5587 = StringDecoder2.decode(5587, 30, 14);
        TEXT_5617 = StringDecoder2.decode(5617, 30, 112);
        TEXT_5647 = StringDecoder2.decode(5647, 40, 82);
        TEXT_5687 = StringDecoder2.decode(5687, 34, 58);
        TEXT_5721 = StringDecoder2.decode(5721, 34, 24);
        TEXT_5755 = StringDecoder2.decode(5755, 34, 93);
        TEXT_5789 = StringDecoder2.decode(5789, 34, 32);
        TEXT_5823 = StringDecoder2.decode(5823, 34, 60);
        TEXT_5857 = StringDecoder2.decode(5857, 40, 72);
        TEXT_5897 = StringDecoder2.decode(5897, 34, 112);
        TEXT_5931 = StringDecoder2.decode(5931, 34, 83);
        TEXT_5965 = StringDecoder2.decode(5965, 34, 53);
        TEXT_5999 = StringDecoder2.decode(5999, 34, 19);
        TEXT_6033 = StringDecoder2.decode(6033, 34, 94);
        TEXT_6067 = StringDecoder2.decode(6067, 40, 14);
        TEXT_6107 = StringDecoder2.decode(6107, 42, 56);
        TEXT_6149 = StringDecoder2.decode(6149, 42, 79);
        TEXT_6191 = StringDecoder2.decode(6191, 42, 23);
        TEXT_6233 = StringDecoder2.decode(6233, 42, 53);
        TEXT_6275 = StringDecoder2.decode(6275, 42, 118);
        TEXT_6317 = StringDecoder2.decode(6317, 42, 25);
        TEXT_6359 = StringDecoder2.decode(6359, 42, 50);
        TEXT_6401 = StringDecoder2.decode(6401, 42, 33);
        TEXT_6443 = StringDecoder2.decode(6443, 40, 29);
        TEXT_6483 = StringDecoder2.decode(6483, 42, 64);
        TEXT_6525 = StringDecoder2.decode(6525, 42, 100);
        TEXT_6567 = StringDecoder2.decode(6567, 42, 66);
        TEXT_6609 = StringDecoder2.decode(6609, 40, 15);
        TEXT_6649 = StringDecoder2.decode(6649, 40, 19);
        TEXT_6689 = StringDecoder2.decode(6689, 50, 65);
        TEXT_6739 = StringDecoder2.decode(6739, 50, 59);
        TEXT_6789 = StringDecoder2.decode(6789, 50, 122);
        TEXT_6839 = StringDecoder2.decode(6839, 50, 22);
        TEXT_6889 = StringDecoder2.decode(6889, 50, 98);
        TEXT_6939 = StringDecoder2.decode(6939, 40, 108);
        TEXT_6979 = StringDecoder2.decode(6979, 50, 98);
        TEXT_7029 = StringDecoder2.decode(7029, 50, 0);
        TEXT_7079 = StringDecoder2.decode(7079, 50, 36);
        TEXT_7129 = StringDecoder2.decode(7129, 50, 11);
        TEXT_7179 = StringDecoder2.decode(7179, 50, 2);
        TEXT_7229 = StringDecoder2.decode(7229, 40, 96);
        TEXT_7269 = StringDecoder2.decode(7269, 58, 96);
        TEXT_7327 = StringDecoder2.decode(7327, 60, 12);
        TEXT_7387 = StringDecoder2.decode(7387, 60, 35);
        TEXT_7447 = StringDecoder2.decode(7447, 58, 25);
        TEXT_7505 = StringDecoder2.decode(7505, 60, 67);
        TEXT_7565 = StringDecoder2.decode(7565, 58, 28);
        TEXT_7623 = StringDecoder2.decode(7623, 60, 107);
        TEXT_7683 = StringDecoder2.decode(7683, 40, 28);
        TEXT_7723 = StringDecoder2.decode(7723, 60, 60);
        TEXT_7783 = StringDecoder2.decode(7783, 60, 120);
        TEXT_7843 = StringDecoder2.decode(7843, 60, 90);
        TEXT_7903 = StringDecoder2.decode(7903, 72, 13);
        TEXT_7975 = StringDecoder2.decode(7975, 72, 12);
        TEXT_8047 = StringDecoder2.decode(8047, 72, 55);
        TEXT_8119 = StringDecoder2.decode(8119, 72, 23);
        TEXT_8191 = StringDecoder2.decode(8191, 72, 35);
        TEXT_8263 = StringDecoder2.decode(8263, 72, 102);
        TEXT_8335 = StringDecoder2.decode(8335, 72, 13);
        TEXT_8407 = StringDecoder2.decode(8407, 40, 6);
        TEXT_8447 = StringDecoder2.decode(8447, 104, 84);
        TEXT_8551 = StringDecoder2.decode(8551, 104, 51);
        TEXT_8655 = StringDecoder2.decode(8655, 104, 54);
        TEXT_8759 = StringDecoder2.decode(8759, 104, 87);
        TEXT_8863 = StringDecoder2.decode(8863, 104, 68);
        TEXT_8967 = StringDecoder2.decode(8967, 104, 123);
        TEXT_9071 = StringDecoder2.decode(9071, 104, 97);
        TEXT_9175 = StringDecoder2.decode(9175, 40, 20);
        TEXT_9215 = StringDecoder2.decode(9215, 144, 7);
        TEXT_9359 = StringDecoder2.decode(9359, 144, 107);
        TEXT_9503 = StringDecoder2.decode(9503, 144, 125);
        TEXT_9647 = StringDecoder2.decode(9647, 144, 63);
        TEXT_9791 = StringDecoder2.decode(9791, 144, 111);
        TEXT_9935 = StringDecoder2.decode(9935, 144, 53);
        TEXT_10079 = StringDecoder2.decode(10079, 144, 70);
        TEXT_10223 = StringDecoder2.decode(10223, 40, 95);
        TEXT_10263 = StringDecoder2.decode(10263, 64, 29);
        TEXT_10327 = StringDecoder2.decode(10327, 64, 49);
        TEXT_10391 = StringDecoder2.decode(10391, 64, 51);
        TEXT_10455 = StringDecoder2.decode(10455, 64, 123);
        TEXT_10519 = StringDecoder2.decode(10519, 64, 80);
        TEXT_10583 = StringDecoder2.decode(10583, 64, 18);
        TEXT_10647 = StringDecoder2.decode(10647, 64, 46);
        TEXT_10711 = StringDecoder2.decode(10711, 64, 6);
        TEXT_10775 = StringDecoder2.decode(10775, 64, 113);
        TEXT_10839 = StringDecoder2.decode(10839, 64, 70);
        TEXT_10903 = StringDecoder2.decode(10903, 64, 77);
        TEXT_10967 = StringDecoder2.decode(10967, 64, 32);
        TEXT_11031 = StringDecoder2.decode(11031, 64, 112);
        TEXT_11095 = StringDecoder2.decode(11095, 64, 81);
        TEXT_11159 = StringDecoder2.decode(11159, 64, 20);
        TEXT_11223 = StringDecoder2.decode(11223, 64, 56);
        TEXT_11287 = StringDecoder2.decode(11287, 64, 98);
        TEXT_11351 = StringDecoder2.decode(11351, 4, 8);
        TEXT_11355 = StringDecoder2.decode(11355, 64, 53);
        TEXT_11419 = StringDecoder2.decode(11419, 64, 11);
        TEXT_11483 = StringDecoder2.decode(11483, 64, 28);
        TEXT_11547 = StringDecoder2.decode(11547, 64, 61);
        TEXT_11611 = StringDecoder2.decode(11611, 64, 74);
        TEXT_11675 = StringDecoder2.decode(11675, 64, 112);
        TEXT_11739 = StringDecoder2.decode(11739, 64, 113);
        TEXT_11803 = StringDecoder2.decode(11803, 64, 127);
        TEXT_11867 = StringDecoder2.decode(11867, 64, 114);
        TEXT_11931 = StringDecoder2.decode(11931, 64, 26);
        TEXT_11995 = StringDecoder2.decode(11995, 4, 21);
        TEXT_11999 = StringDecoder2.decode(11999, 64, 77);
        TEXT_12063 = StringDecoder2.decode(12063, 64, 5);
        TEXT_12127 = StringDecoder2.decode(12127, 64, 31);
        TEXT_12191 = StringDecoder2.decode(12191, 64, 56);
        TEXT_12255 = StringDecoder2.decode(12255, 40, 125);
        TEXT_12295 = StringDecoder2.decode(12295, 40, 75);
        TEXT_12335 = StringDecoder2.decode(12335, 40, 9);
        TEXT_12375 = StringDecoder2.decode(12375, 40, 97);
        TEXT_12415 = StringDecoder2.decode(12415, 40, 43);
        TEXT_12455 = StringDecoder2.decode(12455, 40, 76);
        TEXT_12495 = StringDecoder2.decode(12495, 40, 62);
        TEXT_12535 = StringDecoder2.decode(12535, 40, 25);
        TEXT_12575 = StringDecoder2.decode(12575, 40, 18);
        TEXT_12615 = StringDecoder2.decode(12615, 40, 31);
        TEXT_12655 = StringDecoder2.decode(12655, 40, 58);
        TEXT_12695 = StringDecoder2.decode(12695, 40, 33);
        TEXT_12735 = StringDecoder2.decode(12735, 48, 67);
        TEXT_12783 = StringDecoder2.decode(12783, 48, 86);
        TEXT_12831 = StringDecoder2.decode(12831, 48, 29);
        TEXT_12879 = StringDecoder2.decode(12879, 48, 5);
        TEXT_12927 = StringDecoder2.decode(12927, 48, 9);
        TEXT_12975 = StringDecoder2.decode(12975, 48, 30);
        TEXT_13023 = StringDecoder2.decode(13023, 48, 105);
        TEXT_13071 = StringDecoder2.decode(13071, 48, 91);
        TEXT_13119 = StringDecoder2.decode(13119, 48, 38);
        TEXT_13167 = StringDecoder2.decode(13167, 48, 62);
        TEXT_13215 = StringDecoder2.decode(13215, 48, 50);
        TEXT_13263 = StringDecoder2.decode(13263, 48, 29);
        TEXT_13311 = StringDecoder2.decode(13311, 56, 113);
        TEXT_13367 = StringDecoder2.decode(13367, 56, 106);
        TEXT_13423 = StringDecoder2.decode(13423, 56, 9);
        TEXT_13479 = StringDecoder2.decode(13479, 56, 81);
        TEXT_13535 = StringDecoder2.decode(13535, 56, 72);
        TEXT_13591 = StringDecoder2.decode(13591, 56, 123);
        TEXT_13647 = StringDecoder2.decode(13647, 56, 32);
        TEXT_13703 = StringDecoder2.decode(13703, 56, 126);
        TEXT_13759 = StringDecoder2.decode(13759, 56, 86);
        TEXT_13815 = StringDecoder2.decode(13815, 56, 100);
        TEXT_13871 = StringDecoder2.decode(13871, 56, 3);
        TEXT_13927 = StringDecoder2.decode(13927, 56, 18);
        TEXT_13983 = StringDecoder2.decode(13983, 64, 13);
        TEXT_14047 = StringDecoder2.decode(14047, 64, 87);
        TEXT_14111 = StringDecoder2.decode(14111, 64, 29);
        TEXT_14175 = StringDecoder2.decode(14175, 64, 96);
        TEXT_14239 = StringDecoder2.decode(14239, 64, 46);
        TEXT_14303 = StringDecoder2.decode(14303, 64, 85);
        TEXT_14367 = StringDecoder2.decode(14367, 64, 74);
        TEXT_14431 = StringDecoder2.decode(14431, 64, 112);
        TEXT_14495 = StringDecoder2.decode(14495, 64, 94);
        TEXT_14559 = StringDecoder2.decode(14559, 64, 118);
        TEXT_14623 = StringDecoder2.decode(14623, 64, 20);
        TEXT_14687 = StringDecoder2.decode(14687, 64, 83);
        TEXT_14751 = StringDecoder2.decode(14751, 80, 53);
        TEXT_14831 = StringDecoder2.decode(14831, 80, 118);
        TEXT_14911 = StringDecoder2.decode(14911, 80, 46);
        TEXT_14991 = StringDecoder2.decode(14991, 80, 78);
        TEXT_15071 = StringDecoder2.decode(15071, 80, 44);
        TEXT_15151 = StringDecoder2.decode(15151, 80, 2);
        TEXT_15231 = StringDecoder2.decode(15231, 80, 89);
        TEXT_15311 = StringDecoder2.decode(15311, 80, 42);
        TEXT_15391 = StringDecoder2.decode(15391, 80, 123);
        TEXT_15471 = StringDecoder2.decode(15471, 80, 95);
        TEXT_15551 = StringDecoder2.decode(15551, 80, 37);
        TEXT_15631 = StringDecoder2.decode(15631, 80, 3);
        TEXT_15711 = StringDecoder2.decode(15711, 96, 104);
        TEXT_15807 = StringDecoder2.decode(15807, 96, 92);
        TEXT_15903 = StringDecoder2.decode(15903, 96, 79);
        TEXT_15999 = StringDecoder2.decode(15999, 96, 72);
        TEXT_16095 = StringDecoder2.decode(16095, 96, 28);
        TEXT_16191 = StringDecoder2.decode(16191, 96, 120);
        TEXT_16287 = StringDecoder2.decode(16287, 96, 86);
        TEXT_16383 = StringDecoder2.decode(16383, 96, 105);
        TEXT_16479 = StringDecoder2.decode(16479, 96, 118);
        TEXT_16575 = StringDecoder2.decode(16575, 96, 108);
        TEXT_16671 = StringDecoder2.decode(16671, 96, 25);
        TEXT_16767 = StringDecoder2.decode(16767, 96, 19);
        TEXT_16863 = StringDecoder2.decode(16863, 128, 70);
        TEXT_16991 = StringDecoder2.decode(16991, 128, 1);
        TEXT_17119 = StringDecoder2.decode(17119, 128, 32);
        TEXT_17247 = StringDecoder2.decode(17247, 128, 55);
        TEXT_17375 = StringDecoder2.decode(17375, 128, 82);
        TEXT_17503 = StringDecoder2.decode(17503, 128, 13);
        TEXT_17631 = StringDecoder2.decode(17631, 128, 121);
        TEXT_17759 = StringDecoder2.decode(17759, 128, 54);
        TEXT_17887 = StringDecoder2.decode(17887, 128, 127);
        TEXT_18015 = StringDecoder2.decode(18015, 128, 115);
        TEXT_18143 = StringDecoder2.decode(18143, 128, 64);
        TEXT_18271 = StringDecoder2.decode(18271, 128, 19);
        TEXT_18399 = StringDecoder2.decode(18399, 64, 121);
        TEXT_18463 = StringDecoder2.decode(18463, 64, 58);
        TEXT_18527 = StringDecoder2.decode(18527, 64, 125);
        TEXT_18591 = StringDecoder2.decode(18591, 64, 65);
        TEXT_18655 = StringDecoder2.decode(18655, 64, 11);
        TEXT_18719 = StringDecoder2.decode(18719, 64, 5);
        TEXT_18783 = StringDecoder2.decode(18783, 6, 58);
        TEXT_18789 = StringDecoder2.decode(18789, 112, 73);
        TEXT_18901 = StringDecoder2.decode(18901, 112, 36);
        TEXT_19013 = StringDecoder2.decode(19013, 112, 34);

        // Registers nine presets under their own ids; forId is safe to run here because the
        // no-argument constructor never reads profiles. If one call throws, the catch drops the
        // exception and the entries after it are not added.
        try {
            AddressUtils.putEntry(profiles, 0, forId(0));
            AddressUtils.putEntry(profiles, 1, forId(1));
            AddressUtils.putEntry(profiles, 2, forId(2));
            AddressUtils.putEntry(profiles, 3, forId(3));
            AddressUtils.putEntry(profiles, 4, forId(4));
            AddressUtils.putEntry(profiles, 7, forId(7));
            AddressUtils.putEntry(profiles, 10, forId(10));
            AddressUtils.putEntry(profiles, 12, forId(12));
            AddressUtils.putEntry(profiles, 14, forId(14));
        } catch (CryptoException ignored) {
        }
    }
}
