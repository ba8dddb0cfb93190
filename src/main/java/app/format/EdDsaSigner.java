/*
 * Signs and verifies messages with elliptic-curve keys held in one mutable KeyBundle2 field, using
 * two families of code. Bundles that hasSecret reports go through signInternal and verifyRaw, but
 * only while contextSet is true; these build 64-byte or 114-byte signatures from a hashed seed,
 * domain prefixes and an optional context of up to 255 bytes. Other bundles use firstPart,
 * secondPart and sourceBytes with curve parameters from getParams, pass through validateKey, and
 * run a random-nonce scheme whose output is raw r||s or DER depending on encoding. generateKey,
 * decodeKey and setPublicKey fill the bundle before signing, and the disposed flag makes the
 * signing and verifying paths throw and blocks generating a new key.
 */
package app.format;

/**
 * The signer's whole state is kept in public fields, which callers may set directly between calls;
 * each method reads them at the moment it runs.
 */
public class EdDsaSigner extends Descriptor
{
    /**
     * Each label is produced once, when the class loads, by TextFormatter.formatFirst from an
     * offset, a length and a third argument; the public aliases below point to the same String
     * objects.
     */
    public static final String textAt0 = TextFormatter.formatFirst(0, 17, 112);
    public static final String textAt17 = TextFormatter.formatFirst(17, 4, 100);
    public static final String textAt21 = TextFormatter.formatFirst(21, 4, 19);
    public static final String textAt25 = TextFormatter.formatFirst(25, 7, 53);

    static
    {
        TextFormatter.formatFirst(32, 16, 32);
    }

    public static final String textAt48 = TextFormatter.formatFirst(48, 8, 117);
    // Selectors that CipherWrapper compares by identity.
    public static final String ed448Label = textAt0;
    public static final String keyLabel = textAt17;
    public static final String signLabel = textAt21;
    public static final String emptyLabel = textAt25;

    static
    {
        TextFormatter.formatFirst(56, 10, 50);
        TextFormatter.formatFirst(66, 10, 118);
        TextFormatter.formatFirst(76, 10, 30);
        TextFormatter.formatFirst(86, 5, 94);
        TextFormatter.formatFirst(91, 39, 19);
    }

    /**
     * Shared zero-length default for context; the constructor assigns this one array to every new
     * instance instead of allocating a new one.
     */
    public static byte[] emptyBytes = new byte[0];

    
    /**
     * Key material that every operation reads; generateKey replaces the whole object, while
     * setAlgorithm, decodeKey and setPublicKey write into the existing one.
     */
    public KeyBundle2 key;
    /**
     * Output format of the parameter-based sign: 0 concatenates fixed-width r and s, and any other
     * value produces DER. With 0 and cofactor both set, sign also reduces the message modulo the
     * order instead of truncating it.
     */
    public int encoding;
    /**
     * Passed to KeyBundle2.checkKeys by validateKey and setPublicKey, so it controls how strict
     * both key checks are.
     */
    public boolean strict;
    /**
     * Read only by sign and verifySignature, to choose between reducing and truncating the message
     * value; scalarMultiply takes its own flag instead of this field.
     */
    public boolean cofactor;
    /**
     * Context bytes hashed after a domain prefix by signInternal and verifyRaw; every path that
     * reads a non-empty context throws once it is longer than 255 bytes.
     */
    public byte[] context;
    /**
     * Routes sign and verifySignature into signInternal and verifyRaw for bundles with a secret;
     * without it those bundles throw. Inside those methods it also selects the prefix ending in 1
     * and requires the message to be exactly 64 bytes.
     */
    public boolean contextSet;
    /**
     * Once true, signInternal, verifyRaw and the parameter-based sign and verify throw, and
     * generateKey refuses to create keys when the bundle is incomplete.
     */
    public boolean disposed;

    /**
     * Error messages for the size checks in signInternal and verifyRaw; keyLengthError is used
     * when the seed or public key has the wrong size while signing, and publicKeyLengthError when
     * verifying.
     */
    public static final String keyLengthError = TextFormatter.formatFirst(1948, 24, 93);
    public static final String publicKeyLengthError = TextFormatter.formatFirst(1972, 31, 107);

    static
    {
        TextFormatter.formatFirst(2003, 31, 121);
    }

    public static final String signatureLengthError = TextFormatter.formatFirst(2034, 30, 105);
    public static final String messageLengthError = TextFormatter.formatFirst(2064, 23, 95);
    public static final String contextLengthError = TextFormatter.formatFirst(2087, 28, 71);



    /**
     * Starts with an empty bundle, raw output, non-strict key checks, no cofactor reduction and
     * the shared empty context, so contextSet must be set before the secret-key paths of sign and
     * verifySignature will run.
     */
    public EdDsaSigner()
    {
        key = new KeyBundle2();
        encoding = 0;
        strict = false;
        cofactor = false;
        context = emptyBytes;
        contextSet = false;
        disposed = false;
    }


    /**
     * Prefix hashed first in the 32-byte-key paths of signInternal and verifyRaw. It differs from
     * the next array only in its last byte: this one, ending in 0x00, is used when context is
     * non-empty but contextSet is false, and the one ending in 0x01 whenever contextSet is true.
     */
    public static final byte[] dom2Prefix25519 = new byte[]{0x53, 0x69, 0x67, 0x45, 0x64, 0x32, 0x35, 0x35, 0x31, 0x39, 0x20, 0x6E, 0x6F, 0x20, 0x45, 0x64, 0x32, 0x35, 0x35, 0x31, 0x39, 0x20, 
						'c','o','l','l','i','s','i','o','n','s',0x00};		
	public static final byte[] dom2PrefixContext25519 = new byte[]{0x53, 0x69, 0x67, 0x45, 0x64, 0x32, 0x35, 0x35, 0x31, 0x39, 0x20, 0x6E, 0x6F, 0x20, 0x45, 0x64, 0x32, 0x35, 0x35, 0x31, 0x39, 0x20,
		'c','o','l','l','i','s','i','o','n','s',0x01};
	/**
	 * The 57-byte-key equivalents, nine bytes each and again differing only in their last byte;
	 * unlike the 32-byte paths, the 57-byte paths hash one of these even when the context is
	 * empty.
	 */
	public static final byte[] dom4Prefix448 = new byte[]{0x53, 0x69, 0x67, 0x45, 0x64, 0x34, 0x34, 0x38, 0x0};
	public static final byte[] dom4PrefixContext448 = new byte[]{0x53, 0x69, 0x67, 0x45, 0x64, 0x34, 0x34, 0x38, 0x1};

		
	/**
	 * Joins up to five arrays in order into a new array whose length is the sum of theirs. The
	 * first three must be non-null, while a null fourth or fifth part counts as zero length and is
	 * skipped. For example parts of 2, 3 and 4 bytes, a null fourth and a 1-byte fifth give 10
	 * bytes, with the fifth part at offset 9.
	 */
	public static byte[] concatBytes(byte[] part1, byte[] part2, byte[] part3, byte[] part4, byte[] part5)
    {
        byte[] result = new byte[part1.length + part2.length + part3.length + (part4 == null ? 0 : part4.length) + (part5 == null ? 0 : part5.length)];
        
        System.arraycopy(part1, 0, result, 0, part1.length);
        int offset = part1.length;
        System.arraycopy(part2, 0, result, offset, part2.length);
        offset += part2.length;
        System.arraycopy(part3, 0, result, offset, part3.length);
        offset += part3.length;
        
        if (part4 != null)
        {
            System.arraycopy(part4, 0, result, offset, part4.length);
            offset += part4.length;
        }
        
        if (part5 != null)
            System.arraycopy(part5, 0, result, offset, part5.length);

        return result;
    }


    // Splits a raw r||s signature into halves and DER-encodes them
    public static byte[] encodeRawSignature(byte[] signature)
    {
        // Integer division sets the half length: 64 bytes give two 32-byte halves, and a 65-byte
        // input also gives 32 and 32, so its last byte is in neither half.
        int half = signature.length / 2;
        byte[] first = new byte[half];
        byte[] second = new byte[half];
        System.arraycopy(signature, 0, first, 0, half);
        System.arraycopy(signature, half, second, 0, half);
        return CryptoUtils.encodeDerSignature(first, second);
    }


    /**
     * Hashes segment1, then segment2, then segment3 with an engine chosen by keyType, and returns
     * the engine's output bytes. Types 0 to 6 and any other value use CryptoUtils.getEngine; types
     * 7 to 11 use CryptoUtils.getBinaryValue and receive segment4 through setValue before any
     * data, so segment4 matters only for those five types.
     */
    public static byte[] hashSegments(int keyType, byte[] segment1, byte[] segment2, byte[] segment3, byte[] segment4)
    {
        TransformBase hasher;
        
        switch (keyType)
        {
            case 0:
                hasher = CryptoUtils.getEngine(TextFormatter.formatFirst(1335, 4, 39));
                break;
                
            case 1:
                hasher = CryptoUtils.getEngine(TextFormatter.formatFirst(1347, 6, 17));
                break;
                
            case 2:
                hasher = CryptoUtils.getEngine(TextFormatter.formatFirst(1363, 6, 34));
                break;
                
            case 3:
                hasher = CryptoUtils.getEngine(TextFormatter.formatFirst(1379, 6, 24));
                break;
                
            case 4:
                hasher = CryptoUtils.getEngine(TextFormatter.formatFirst(1395, 3, 67));
                break;
                
            case 5:
                hasher = CryptoUtils.getEngine(TextFormatter.formatFirst(1398, 3, 87));
                break;
                
            case 6:
                hasher = CryptoUtils.getEngine(TextFormatter.formatFirst(1401, 3, 96));
                break;
                
            case 7:
                hasher = CryptoUtils.getBinaryValue(TextFormatter.formatFirst(1339, 8, 3));
                break;
                
            case 8:
                hasher = CryptoUtils.getBinaryValue(TextFormatter.formatFirst(1353, 10, 94));
                break;
                
            case 9:
                hasher = CryptoUtils.getBinaryValue(TextFormatter.formatFirst(1369, 10, 109));
                break;
                
            case 10:
                hasher = CryptoUtils.getBinaryValue(TextFormatter.formatFirst(1385, 10, 44));
                break;
                
            case 11:
                hasher = CryptoUtils.getBinaryValue(TextFormatter.formatFirst(1404, 7, 127));
                break;
                
            default:
                hasher = CryptoUtils.getEngine(TextFormatter.formatFirst(1411, 4, 38));
                break;
        }

        // This range has to match the cases that called getBinaryValue, because only those results
        // are cast to BinaryValue here.
        if (keyType >= 7 && keyType <= 11)
        	((BinaryValue)hasher).setValue(segment4);

        // The order of the calls fixes the hashed byte sequence: segment1 comes before segment2,
        // and finish adds segment3 last and closes the hash.
        hasher.update(segment1, 0, segment1.length);
        System.arraycopy(segment1, 0, segment1, 0, segment1.length);
        hasher.update(segment2, 0, segment2.length);
        System.arraycopy(segment2, 0, segment2, 0, segment2.length);
        hasher.finish(segment3, 0, segment3.length);
        return CryptoUtils.getOutputBytes(hasher);
    }
	
    /**
     * Turns a DER-encoded pair into fixed-width raw form: each value is padded or trimmed to
     * KeyBundle2.sizeForType(keyType) and the two are concatenated. Input that parseDerSignature
     * rejects is returned as the same array, unchanged.
     */
    public static byte[] reduceBytes(byte[] input, int keyType)
    {
        KeyIvPair pair = new KeyIvPair();
        
        if (!CryptoUtils.parseDerSignature(input, pair))
            return input;
        
        int size = KeyBundle2.sizeForType(keyType);
        pair.input = KeyBundle2.padOrTrim(pair.input, size);
        pair.output = KeyBundle2.padOrTrim(pair.output, size);
        // The second value starts right after the first; if both come back 32 bytes long, the
        // result is 64 bytes with the second value at offset 32.
        byte[] result = new byte[pair.input.length + pair.output.length];
        System.arraycopy(pair.input, 0, result, 0, pair.input.length);
        System.arraycopy(pair.output, 0, result, pair.input.length, pair.output.length);
        return result;
    }


    /**
     * Runs a scalar multiplication with the scalar in input and returns only the resulting x
     * coordinate as bytes. Type-five and type-six keys use CurveOps with key.publicKey and return
     * exactly 32 or 56 bytes. Every other key uses firstPart and secondPart as the point, and the
     * curve parameters from getParams, with the ladder chosen by params.mode; an unsupported mode
     * throws LicenseException.
     */
    public static byte[] scalarMultiply(byte[] input, KeyBundle2 key, boolean useCofactor)
        throws LicenseException
    {
        if (key.isTypeFive())
        {
            byte[] result = new byte[32];
            CurveOps.scalarMult32(input, key.publicKey, result);
            return result;
        }
        
        if (key.isTypeSix())
        {
            byte[] result = new byte[56];
            CurveOps.scalarMult56(input, key.publicKey, result);
            return result;
        }
        
        // Parameter-based path: firstPart and secondPart are read as the point's two coordinates,
        // and every curve array is converted into a LargeInt before the ladder runs.
        CardParams params = key.getParams();
        byte[] part1 = key.firstPart;
        byte[] part2 = key.secondPart;
        byte[] order = params.order;
        byte[] prime = params.prime;
        byte[] coeffA = params.curveA;
        byte[] coeffB = params.curveB;
        int blockSize = params.blockSize;
        int mode = params.mode;
        LargeInt inputVal = new LargeInt();
        LargeInt xVal = new LargeInt();
        LargeInt scalarVal = new LargeInt();
        LargeInt aVal = new LargeInt();
        LargeInt bVal = new LargeInt();
        LargeInt primeVal = new LargeInt();
        LargeInt orderVal = new LargeInt();
        LargeInt resultX = new LargeInt();
        LargeInt resultY = new LargeInt();

        LargeInt.fromBytesRange(part1, 0, part1.length, inputVal);
        LargeInt.fromBytesRange(part2, 0, part2.length, xVal);
        LargeInt.fromBytesRange(order, 0, order.length, orderVal);
        LargeInt.fromBytesRange(input, 0, input.length, scalarVal);
        LargeInt.fromBytesRange(prime, 0, prime.length, primeVal);
        LargeInt.fromBytesRange(coeffA, 0, coeffA.length, aVal);
        LargeInt.fromBytesRange(coeffB, 0, coeffB.length, bVal);
        
        // With the cofactor flag set, the scalar is multiplied by params.scale through repeated
        // addition. The loop starts at 2 because the scalar already counts once. For example,
        // scale 4 adds the copy three more times, which gives 4 times the scalar.
        if (useCofactor && params.scale > 1)
        {
            LargeInt cofactorVal = new LargeInt();
            LargeInt.assign(cofactorVal, scalarVal);
            
            for (int i = 2; i <= params.scale; ++i)
                LargeInt.add(scalarVal, cofactorVal, scalarVal);
        }

        // Only modes 24577 and 24578 are accepted, the same two that validateKey allows. The
        // argument orders differ: the 24578 ladder also takes curveB and receives the prime after
        // both coefficients.
        if (mode == 24577)
        {
            EcMath.ladder25519(inputVal, xVal, primeVal, aVal, scalarVal, blockSize, resultX, resultY);
        }
        else if (mode == 24578)
        {
            EcMath.ladder448(inputVal, xVal, aVal, bVal, primeVal, scalarVal, blockSize, resultX, resultY);
        }
        else
        {
            throw new LicenseException(TextFormatter.formatFirst(1318, 17, 117));
        }

        // Only resultX feeds the returned bytes; it is first written as four bytes per word, so a
        // 9-word value gives 36 bytes before trimming.
        byte[] rawResult = EcMath.toFixedBytes(resultX, 4 * (resultX.wordCount));
        int bitCount;

        // The byte width comes from params.counterA for mode 24578 and from the prime's bit length
        // otherwise, rounded up to whole bytes: 255 bits give (255 + 7) >>> 3 = 32 bytes, and 448
        // bits give 56.
        if (params.mode == 24578)
            bitCount = params.counterA;
        else
            bitCount = CardParams.bitLength(params.prime);

        bitCount += 7;
        int byteLength = bitCount >>> 3;
        
        // When the word-based encoding is wider than the byte width, its leading bytes are dropped
        // and the trailing byteLength bytes kept; for 36 raw bytes and a width of 32, bytes 4 to
        // 35 are returned. An encoding that is not wider is returned as it is.
        if (rawResult.length > byteLength)
        {
            byte[] trimmed = new byte[byteLength];
            System.arraycopy(rawResult, rawResult.length - byteLength, trimmed, 0, byteLength);
            return trimmed;
        }

        return rawResult;
    }


    /**
     * Creates key material only when the current bundle lacks complete keys, then returns a new
     * KeyBundle2 filled from the current one, including private parts only if includePrivate is
     * true. Types 0, 1, 2 and 7 to 10 get a random nonzero scalar below the order and its multiple
     * of the curve base point; other types get random private bytes and a public key derived by
     * KeyBundle2. Any Throwable, checked or not, is rethrown unchanged through sneakyThrow.
     */
    public KeyBundle2 generateKey(boolean includePrivate)
    {
        try
        {
            KeyBundle2 source;
            
            if (!key.hasCompleteKeys())
            {
                // A disposed signer refuses to generate: known types get error code 702, other
                // types a plain CryptoException.
                if (disposed)
                {
                    if (key.isKnownType())
                        throw new CryptoException(702, TextFormatter.formatFirst(956, 16, 125));
                    else
                        throw new CryptoException(TextFormatter.formatFirst(173, 27, 18));
                }
                
                // Parameter-based types. The new bundle takes only keyType from the old one, which
                // is enough for getParams to supply the curve.
                if (key.keyType == 0 || key.keyType == 1 || key.keyType == 2 || key.keyType == 7 || key.keyType == 8 || key.keyType == 9 || key.keyType == 10)
                {
                    source = new KeyBundle2();
                    source.keyType = key.keyType;
                    LargeInt randomValue = new LargeInt();
                    LargeInt scalarValue = new LargeInt();
                    LargeInt compareValue = new LargeInt();
                    LargeInt zeroValue = new LargeInt();
                    LargeInt xValue = new LargeInt();
                    LargeInt yValue = new LargeInt();
                    LargeInt aValue = new LargeInt();
                    LargeInt bValue = new LargeInt();
                    LargeInt primeValue = new LargeInt();
                    LargeInt orderValue = new LargeInt();
                    CardParams params = source.getParams();
                    LargeInt.fromBytesRange(params.prime, 0, params.prime.length, primeValue);
                    LargeInt.fromBytesRange(params.order, 0, params.order.length, orderValue);
                    CardParams.padTo(params.basePointX, primeValue, xValue);
                    CardParams.padTo(params.basePointY, primeValue, yValue);
                    CardParams.padTo(params.curveA, primeValue, aValue);
                    CardParams.padTo(params.curveB, primeValue, bValue);
                    
                    // Rejection loop: a random value with as many words as the order is reduced
                    // modulo the order, and the draw repeats while the remainder is zero, so the
                    // kept scalar lies from 1 to order - 1.
                    do
                    {
                        LargeInt.randomize(randomValue, orderValue.wordCount);
                        LargeInt.divide(randomValue, orderValue, compareValue);
                    }
                    while (LargeInt.isZero(compareValue));

                    // Addition binds tighter than >>>, so this is (7 + bits) >>> 3, the order's
                    // size in bytes rounded up; a 256-bit order gives 32.
                    int scalarLength = 7 + CardParams.bitLength(params.order) >>> 3;
                    int pubLength;

                    if (params.mode == 24577)
                    {
                        pubLength = 7 + CardParams.bitLength(params.prime) >>> 3;
                        EcMath.ladder25519(xValue, yValue, primeValue, aValue, compareValue, params.blockSize, scalarValue, zeroValue);
                    }
                    else if (params.mode == 24578)
                    {
                        // With 6 instead of 7 the rounding differs only when the bit length is one
                        // more than a multiple of 8: 448 bits give 56 either way, while 449 bits
                        // give 56 here and 57 with 7.
                        pubLength = 6 + CardParams.bitLength(params.prime) >>> 3;
                        EcMath.ladder448(xValue, yValue, aValue, bValue, primeValue, compareValue, params.blockSize, scalarValue, zeroValue);
                    }
                    else
                    {
                        throw new LicenseException(TextFormatter.formatFourth(134, 17, 77));
                    }

                    // The scalar goes into sourceBytes, which sign later uses as the secret
                    // multiplier, and the two ladder outputs become firstPart and secondPart at
                    // the public width.
                    source.sourceBytes = EcMath.toFixedBytes(compareValue, scalarLength);
                    source.firstPart = EcMath.toFixedBytes(scalarValue, pubLength);
                    source.secondPart = EcMath.toFixedBytes(zeroValue, pubLength);
                }
                else
                {
                    source = new KeyBundle2();
                    source.keyType = key.keyType;
                    int keyLen = source.keyLength();
                    // Both arrays get the same keyLength; signInternal later rejects a bundle
                    // whose private and public arrays have different lengths.
                    source.privateKey = new byte[keyLen];
                    source.publicKey = new byte[keyLen];
                    CryptoUtils.fillRandom(source.privateKey);
                    
                    // Clamping of the random bytes: for type five, byte 0 loses its low three bits
                    // and byte 31 gets bit 6 set and bit 7 cleared; for type six, byte 0 loses its
                    // low two bits and byte 55 gets its top bit set.
                    if (source.isTypeFive())
                    {
                        source.privateKey[0] &= 0xF8;
                        source.privateKey[31] |= 0x40;
                        source.privateKey[31] &= 0x7F;
                    }
                    else if (source.isTypeSix())
                    {
                        source.privateKey[0] &= 0xFC;
                        source.privateKey[55] |= 0x80;
                    }
                    
                    // Public key derivation by type: types three and four use a hash-based helper,
                    // types five and six a fixed-base helper. Any other type throws after the
                    // random bytes were drawn, and key stays unchanged because the assignment
                    // below is never reached.
                    if (source.isTypeThree())
                    {
                        KeyBundle2.hashClampDerive32(source.privateKey, source.publicKey);
                    }
                    else if (source.isTypeFour())
                    {
                        KeyBundle2.hashClampDerive57(source.privateKey, source.publicKey);
                    }
                    else if (source.isTypeFive())
                    {
                        KeyBundle2.fixedBaseMult32(source.privateKey, source.publicKey);
                    }
                    else if (source.isTypeSix())
                    {
                        KeyBundle2.fixedBaseMult56(source.privateKey, source.publicKey);
                    }
                    else
                    {
                        throw new CryptoException(TextFormatter.formatFourth(151, 24, 127));
                    }
                }
                
                // The whole bundle object is replaced, so nothing from the old bundle except
                // keyType carries over.
                key = source;
            }
            
            source = key;
            // Callers receive a new KeyBundle2 filled by copyFrom rather than the key object
            // itself; includePrivate is passed straight through to copyFrom.
            KeyBundle2 result = new KeyBundle2();
            result.copyFrom(source, includePrivate);
            return result;
        }
        catch (Throwable thrown)
        {
            // sneakyThrow never returns normally; the throw keyword only tells the compiler that
            // the method ends here.
            throw sneakyThrow(thrown);
        }
    }


    /**
     * Accepts the bundle only if getParams returns parameters with profileId from 0 to 80, mode
     * 24577 or 24578, blockSize from 24832 to 24842 and all six curve arrays non-empty, and then
     * only if checkKeys passes under the strict flag. A failed key check and a failed parameter
     * check throw LicenseException with different messages, and null parameters count as a
     * parameter failure.
     */
    public final void validateKey()
        throws LicenseException
    {
        boolean valid = false;
        
        if (key.getParams() != null)
        {
            CardParams params = key.getParams();
            
            if (params.profileId >= 0 && params.profileId <= 80)
            {
                if ((params.mode == 24577 || params.mode == 24578) && params.blockSize >= 24832 && params.blockSize <= 24842)
                {
                    if (params.curveA.length != 0 && params.curveB.length != 0 && params.prime.length != 0 && params.order.length != 0 && params.basePointX.length != 0 && params.basePointY.length != 0)
                        valid = true;
                }
            }
            
            if (valid)
            {
                if (!key.checkKeys(strict))
                    throw new LicenseException(TextFormatter.formatFirst(1053, 18, 28));
                
                return;
            }
        }
        
        throw new LicenseException(TextFormatter.formatFirst(1029, 24, 106));
    }

    /**
     * Changes only the type; parts already in the bundle stay, so a later generateKey keeps them
     * if hasCompleteKeys still reports true.
     */
    public void setAlgorithm(int type)
    {
        key.keyType = type;
    }

    /**
     * Three checks in this order: this signer's bundle must have input, pair must be non-null with
     * complete keys, and both must share the same keyType; the first check that fails throws.
     */
    public final void checkKeyCompatible(KeyBundle2 pair)
        throws LicenseException
    {
        if (!key.hasInput())
            throw new LicenseException(TextFormatter.formatFirst(559, 47, 49));

        if (pair == null || !pair.hasCompleteKeys())
            throw new LicenseException(TextFormatter.formatFirst(606, 24, 52));

        if (key.keyType != pair.keyType)
            throw new LicenseException(TextFormatter.formatFirst(630, 53, 55));
    }


    /**
     * Checks a signature made by signInternal for the hash-based key types. It returns false for a
     * missing or wrong-length public key, a wrong-length signature (64 bytes for type three, 114
     * for type four), a signature or key that fails to decode, a mismatch, or any other key type.
     * It throws for a disposed signer, an over-long context and, with contextSet, a message that
     * is not 64 bytes.
     */
    public boolean verifyRaw(byte[] message, byte[] signature)
        throws LicenseException
    {
        // The result starts as success; the first differing byte in a comparison loop switches it
        // to failResult.
        Boolean result = Boolean.TRUE;
        Boolean failResult = Boolean.FALSE;
        
        if (disposed)
            throw new LicenseException(TextFormatter.formatFirst(1918, 30, 60));
        
        if (key.publicKey == null || key.publicKey.length != key.keyLength())
            return false;
        
        if (key.isTypeThree())
        {
            if (signature.length != 64)
                return false;
            
            // contextSet path: the prefix ending in 0x01, the context length and context, the
            // signature's first half, the public key and a copy of the 64-byte message are hashed
            // in that order.
            if (contextSet)
            {
                int msgLength = message.length;
                byte[] ctx = context;
                byte[] pubKey = key.publicKey;
                
                if (pubKey.length != 32)
                    throw new LicenseException(publicKeyLengthError);
                
                if (signature.length != 64)
                    throw new LicenseException(signatureLengthError);
                
                if (ctx.length > 255)
                    throw new LicenseException(contextLengthError);
                
                final QuadBuffer point = new QuadBuffer();
                
                // Fails early: the top three bits of the last signature byte must be clear and the
                // public key must decode to a point, otherwise the result is false.
                if ((signature[63] & 0xE0) != 0 || !CurveOps.decodePoint(point, pubKey))
                    return false;

                final BufferSet buffer = new BufferSet();
                final TransformBase hasher = CryptoUtils.getEngine(TextFormatter.formatFirst(2145, 6, 114));

                // With contextSet the message must be exactly 64 bytes; any other length throws
                // instead of returning false.
                if (msgLength != 64)
                    throw new LicenseException(messageLengthError);
                
                byte[] msgCopy = new byte[msgLength];
                System.arraycopy(message, 0, msgCopy, 0, msgLength);
                byte[] sigPart = new byte[32];
                System.arraycopy(signature, 32, sigPart, 0, 32);
                // The context length check above keeps this value within 0 to 255.
                byte[] ctxLenBytes = ByteUtil.intToMinimalBytes(ctx.length);
                byte[] dom = EdDsaSigner.dom2PrefixContext25519;
                hasher.process(dom, 0, dom.length, dom, 0);
                int ctxLenLen = ctxLenBytes.length;
                hasher.update(ctxLenBytes, 0, ctxLenLen);
                System.arraycopy(ctxLenBytes, 0, ctxLenBytes, 0, ctxLenLen);
                int ctxLen = ctx.length;
                hasher.update(ctx, 0, ctxLen);
                System.arraycopy(ctx, 0, ctx, 0, ctxLen);
                // Only the first 32 signature bytes enter the hash; the second 32, copied into
                // sigPart, go into computeSignatureScalar together with the reduced hash and the
                // decoded key.
                hasher.update(signature, 0, 32);
                System.arraycopy(signature, 0, signature, 0, 32);
                hasher.update(pubKey, 0, 32);
                System.arraycopy(pubKey, 0, pubKey, 0, 32);
                hasher.finish(msgCopy, 0, msgCopy.length);
                byte[] hashResult = hasher.result;
                // The reduced hash, the decoded key and sigPart produce a value whose 32-byte
                // encoding must equal the signature's first 32 bytes for success.
                CurveOps.reduceScalar(hashResult);
                CurveOps.computeSignatureScalar(buffer, hashResult, point, sigPart);
                byte[] encoded = new byte[32];
                CurveOps.encodeScalar(encoded, buffer);
                
                // The loop stops at the first difference; equal arrays leave result as
                // Boolean.TRUE.
                for (int i = 0; i < 32; ++i)
                {
                    if (encoded[i] != signature[i])
                    {
                        result = failResult;
                        break;
                    }
                }
            }
            else
            {
                byte[] ctx = context;
                
                // Empty or null context with contextSet false: no prefix or context is hashed,
                // only the signature's first half, the public key and the message.
                if (ctx == null || ctx.length == 0)
                {
                    int msgLength = message.length;
                    byte[] pubKey = key.publicKey;
                    
                    if (pubKey.length != 32)
                        throw new LicenseException(publicKeyLengthError);
                    
                    if (signature.length != 64)
                        throw new LicenseException(signatureLengthError);
                    
                    final QuadBuffer point = new QuadBuffer();
                    final BufferSet buffer = new BufferSet();
                    final TransformBase hasher = CryptoUtils.getEngine(TextFormatter.formatFirst(2133, 6, 86));

                    if ((signature[63] & 0xE0) == 0 && CurveOps.decodePoint(point, pubKey))
                    {
                        byte[] sigPart = new byte[32];
                        System.arraycopy(signature, 32, sigPart, 0, 32);
                        hasher.update(signature, 0, 32);
                        System.arraycopy(signature, 0, signature, 0, 32);
                        hasher.update(pubKey, 0, 32);
                        System.arraycopy(pubKey, 0, pubKey, 0, 32);
                        hasher.finish(message, 0, msgLength);
                        byte[] hashResult = hasher.result;
                        CurveOps.reduceScalar(hashResult);
                        CurveOps.computeSignatureScalar(buffer, hashResult, point, sigPart);
                        byte[] encoded = new byte[32];
                        CurveOps.encodeScalar(encoded, buffer);
                        
                        for (int i = 0; i < 32; ++i)
                        {
                            if (encoded[i] != signature[i])
                            {
                                result = failResult;
                                break;
                            }
                        }
                        
                        return result;
                    }
                    
                    // Set high bits in the last signature byte or an undecodable key give false
                    // here.
                    return failResult;
                }
                
                // context present path
                {
                    // Non-empty context with contextSet false: the same steps as the contextSet
                    // path, but with the prefix ending in 0x00, and the caller's message is hashed
                    // directly whatever its length.
                    int msgLength = message.length;
                    byte[] pubKey = key.publicKey;
                    
                    if (pubKey.length != 32)
                        throw new LicenseException(publicKeyLengthError);
                    
                    if (signature.length != 64)
                        throw new LicenseException(signatureLengthError);
                    
                    if (ctx.length == 0 || ctx.length > 255)
                        throw new LicenseException(contextLengthError);
                    
                    final QuadBuffer point = new QuadBuffer();
                    final BufferSet buffer = new BufferSet();
                    final TransformBase hasher = CryptoUtils.getEngine(TextFormatter.formatFirst(2139, 6, 110));
                    
                    if ((signature[63] & 0xE0) != 0 || !CurveOps.decodePoint(point, pubKey))
                        return failResult;
                    
                    byte[] sigPart = new byte[32];
                    System.arraycopy(signature, 32, sigPart, 0, 32);
                    byte[] ctxLenBytes = ByteUtil.intToMinimalBytes(ctx.length);
                    byte[] dom = EdDsaSigner.dom2Prefix25519;
                    hasher.process(dom, 0, dom.length, dom, 0);
                    int ctxLenLen = ctxLenBytes.length;
                    hasher.update(ctxLenBytes, 0, ctxLenLen);
                    System.arraycopy(ctxLenBytes, 0, ctxLenBytes, 0, ctxLenLen);
                    int ctxLen = ctx.length;
                    hasher.update(ctx, 0, ctxLen);
                    System.arraycopy(ctx, 0, ctx, 0, ctxLen);
                    hasher.update(signature, 0, 32);
                    System.arraycopy(signature, 0, signature, 0, 32);
                    hasher.update(pubKey, 0, 32);
                    System.arraycopy(pubKey, 0, pubKey, 0, 32);
                    hasher.finish(message, 0, msgLength);
                    byte[] hashResult = hasher.result;
                    CurveOps.reduceScalar(hashResult);
                    CurveOps.computeSignatureScalar(buffer, hashResult, point, sigPart);
                    byte[] encoded = new byte[32];
                    CurveOps.encodeScalar(encoded, buffer);
                    
                    for (int i = 0; i < 32; ++i)
                    {
                        if (encoded[i] != signature[i])
                        {
                            result = failResult;
                            break;
                        }
                    }
                }
            }
            
            return result;
        }
        else if (key.isTypeFour())
        {
            // Type-four signatures are 114 bytes: 57 bytes of encoded point, then the scalar half,
            // whose last byte must be zero.
            if (signature.length != 114)
                return false;
            
            if (contextSet)
            {
                int msgLength = message.length;
                byte[] ctx = context;
                byte[] pubKey = key.publicKey;
                
                if (pubKey.length != 57)
                    throw new LicenseException(publicKeyLengthError);
                
                if (signature.length != 114)
                    throw new LicenseException(signatureLengthError);
                
                if (ctx.length > 255)
                    throw new LicenseException(contextLengthError);
                
                final ProjPoint projA = new ProjPoint();
                final ProjPoint projB = new ProjPoint();
                final ProjPoint projC = new ProjPoint();
                final ExtPoint extPoint = new ExtPoint();
                final FieldElement pubCoords = new FieldElement();
                final FieldElement sigCoords = new FieldElement();
                
                // The public key and the first 57 signature bytes must both decode, and
                // signature[113] must be 0, matching the zero that signInternal writes there.
                if (signature[113] != 0 || !CurveOps.decodeField(pubCoords, pubKey) || !CurveOps.decodeField(sigCoords, signature))
                    return false;
                
                // The scalar half, bytes 57 to 113, is loaded into 14 int limbs; a zero return
                // from loadLimbs rejects the signature.
                byte[] sigPart = new byte[57];
                int[] sigLimbs = new int[14];
                System.arraycopy(signature, 57, sigPart, 0, 57);
                
                if (CurveOps.loadLimbs(sigLimbs, sigPart) == 0)
                    return false;
                
                final KeccakDigest hasher = new KeccakDigest();

                if (msgLength != 64)
                    throw new LicenseException(messageLengthError);
                
                byte[] msgCopy = new byte[msgLength];
                System.arraycopy(message, 0, msgCopy, 0, msgLength);
                hasher.reset();
                // Tag 912 is set here and after every reset in the type-four signing code, so
                // signing and verifying hash with the same digest setting.
                hasher.tag = 912;
                byte[] dom = EdDsaSigner.dom4PrefixContext448;
                hasher.process(dom, 0, dom.length, dom, 0);
                byte[] ctxLenBytes = ByteUtil.intToMinimalBytes(ctx.length);
                int ctxLenLen = ctxLenBytes.length;
                hasher.update(ctxLenBytes, 0, ctxLenLen);
                System.arraycopy(ctxLenBytes, 0, ctxLenBytes, 0, ctxLenLen);
                int ctxLen = ctx.length;
                hasher.update(ctx, 0, ctxLen);
                System.arraycopy(ctx, 0, ctx, 0, ctxLen);
                hasher.update(signature, 0, 57);
                System.arraycopy(signature, 0, signature, 0, 57);
                hasher.update(pubKey, 0, 57);
                System.arraycopy(pubKey, 0, pubKey, 0, 57);
                hasher.finish(msgCopy, 0, msgCopy.length);
                byte[] hashResult = CryptoUtils.getOutputBytes(hasher);
                int[] limbsA = new int[14];
                int[] limbsB = new int[14];
                CurveOps.loadBytesLimbs(limbsA, hashResult, hashResult.length);
                CurveOps.loadLimbs(limbsB, signature);
                // Comparison: projC is built from the signature's scalar limbs, projA from the
                // public key with the hash limbs applied and the decoded first half added; both
                // are normalized and compared as points, which gives the boolean result.
                CurveOps.setPointFromLimbs(projC, sigLimbs, 448);
                CurveOps.copyToProj(projA, pubCoords);
                CurveOps.setProjLimbs(projA, limbsA);
                CurveOps.copyToProj(projB, sigCoords);
                CurveOps.toExtended(extPoint, projB);
                CurveOps.addExtended(projA, extPoint);
                CurveOps.normalizeProj(projC);
                CurveOps.normalizeProj(projA);
                result = CurveOps.pointsEqual(projA, projC);
            }
            else
            {
                // Without contextSet the prefix ending in 0 is hashed even when context is empty,
                // and the message goes in directly at any length.
                int msgLength = message.length;
                byte[] ctx = context;
                byte[] pubKey = key.publicKey;
                
                if (pubKey.length != 57)
                    throw new LicenseException(publicKeyLengthError);
                
                if (signature.length != 114)
                    throw new LicenseException(signatureLengthError);
                
                if (ctx.length > 255)
                    throw new LicenseException(contextLengthError);
                
                final ProjPoint projA = new ProjPoint();
                final ProjPoint projB = new ProjPoint();
                final ProjPoint projC = new ProjPoint();
                final ExtPoint extPoint = new ExtPoint();
                final FieldElement pubCoords = new FieldElement();
                final FieldElement sigCoords = new FieldElement();
                
                if (signature[113] != 0 || !CurveOps.decodeField(pubCoords, pubKey) || !CurveOps.decodeField(sigCoords, signature))
                    return false;
                
                byte[] sigPart = new byte[57];
                int[] sigLimbs = new int[14];
                System.arraycopy(signature, 57, sigPart, 0, 57);
                
                if (CurveOps.loadLimbs(sigLimbs, sigPart) == 0)
                    return false;
                
                final KeccakDigest hasher = new KeccakDigest();
                hasher.tag = 912;
                byte[] dom = EdDsaSigner.dom4Prefix448;
                hasher.process(dom, 0, dom.length, dom, 0);
                byte[] ctxLenBytes = ByteUtil.intToMinimalBytes(ctx.length);
                int ctxLenLen = ctxLenBytes.length;
                hasher.update(ctxLenBytes, 0, ctxLenLen);
                System.arraycopy(ctxLenBytes, 0, ctxLenBytes, 0, ctxLenLen);
                int ctxLen = ctx.length;
                hasher.update(ctx, 0, ctxLen);
                System.arraycopy(ctx, 0, ctx, 0, ctxLen);
                hasher.update(signature, 0, 57);
                System.arraycopy(signature, 0, signature, 0, 57);
                hasher.update(pubKey, 0, 57);
                System.arraycopy(pubKey, 0, pubKey, 0, 57);
                hasher.finish(message, 0, msgLength);
                byte[] hashResult = CryptoUtils.getOutputBytes(hasher);
                int[] limbsA = new int[14];
                CurveOps.loadBytesLimbs(limbsA, hashResult, hashResult.length);
                CurveOps.loadLimbs(new int[14], signature);
                CurveOps.setPointFromLimbs(projC, sigLimbs, 448);
                CurveOps.copyToProj(projA, pubCoords);
                CurveOps.setProjLimbs(projA, limbsA);
                CurveOps.copyToProj(projB, sigCoords);
                CurveOps.toExtended(extPoint, projB);
                CurveOps.addExtended(projA, extPoint);
                CurveOps.normalizeProj(projC);
                CurveOps.normalizeProj(projA);
                result = CurveOps.pointsEqual(projA, projC);
            }
            
            return result;
        }
        else
        {
            // Key types other than three and four cannot be checked here and give false.
            return false;
        }
    }

    /**
     * Produces a 64-byte signature for type three or a 114-byte one for type four from the seed in
     * privateKey and the matching publicKey. Each path hashes the seed to an expanded key and
     * clamps it, hashes part of it with any prefix, context and the message into a nonce, writes
     * the encoded nonce point as the first half of the output, then hashes that half, the public
     * key and the message again and combines the results into the second half. Disposed signers,
     * missing or unequal key arrays, wrong sizes, over-long context and other key types throw
     * LicenseException.
     */
    public byte[] signInternal(byte[] message)
        throws LicenseException
    {
        if (disposed)
            throw new LicenseException(TextFormatter.formatFirst(1854, 30, 58));
        
        if (key.privateKey == null || key.publicKey == null || key.privateKey.length != key.publicKey.length)
            throw new LicenseException(TextFormatter.formatFirst(1884, 17, 119));
        
        byte[] result;
        
        if (key.isTypeThree())
        {
            result = new byte[64];
            
            if (contextSet)
            {
                int msgLength = message.length;
                byte[] ctx = context;
                KeyBundle2 keys = key;
                byte[] pubKey = keys.publicKey;
                byte[] seed = keys.privateKey;
                
                if (seed.length != 32 || pubKey.length != 32)
                    throw new LicenseException(keyLengthError);
                
                if (ctx.length > 255)
                    throw new LicenseException(contextLengthError);
                
                final QuadBuffer point = new QuadBuffer();
                final TransformBase hasher = CryptoUtils.getEngine(TextFormatter.formatFirst(2127, 6, 60));

                // With contextSet the message must be exactly 64 bytes; a copy of it is hashed in
                // both passes.
                if (msgLength != 64)
                    throw new LicenseException(messageLengthError);
                
                byte[] msgCopy = new byte[msgLength];
                System.arraycopy(message, 0, msgCopy, 0, msgLength);
                // The expanded key must be at least 64 bytes, since its second half feeds the
                // nonce hash. Clamping clears the low three bits of byte 0 and sets byte 31 to its
                // low six bits plus bit 6.
                byte[] expandedKey = hasher.transformRange(seed, 0, seed.length);
                expandedKey[0] &= 0xF8;
                expandedKey[31] = (byte)((expandedKey[31] & 0x3F) | 0x40);
                // The engine is reused, and reset is called before each of the two later hashes.
                hasher.reset();
                byte[] dom = EdDsaSigner.dom2PrefixContext25519;
                hasher.process(dom, 0, dom.length, dom, 0);
                byte[] ctxLenBytes = ByteUtil.intToMinimalBytes(ctx.length);
                int ctxLenLen = ctxLenBytes.length;
                hasher.update(ctxLenBytes, 0, ctxLenLen);
                System.arraycopy(ctxLenBytes, 0, ctxLenBytes, 0, ctxLenLen);
                int ctxLen = ctx.length;
                hasher.update(ctx, 0, ctxLen);
                System.arraycopy(ctx, 0, ctx, 0, ctxLen);
                hasher.update(expandedKey, 32, 32);
                System.arraycopy(expandedKey, 32, expandedKey, 32, 32);
                hasher.finish(msgCopy, 0, msgCopy.length);
                byte[] hashResult = hasher.result;
                CurveOps.reduceScalar(hashResult);
                // The reduced nonce times the base point gives R, whose encoding fills the first
                // 32 bytes of result and is then hashed in the second pass.
                CurveOps.scalarBaseMult(point, hashResult);
                CurveOps.encodePoint(result, point);
                hasher.reset();
                hasher.process(dom, 0, dom.length, dom, 0);
                ctxLenLen = ctxLenBytes.length;
                hasher.update(ctxLenBytes, 0, ctxLenLen);
                System.arraycopy(ctxLenBytes, 0, ctxLenBytes, 0, ctxLenLen);
                ctxLen = ctx.length;
                hasher.update(ctx, 0, ctxLen);
                System.arraycopy(ctx, 0, ctx, 0, ctxLen);
                // The second pass hashes the same prefix and context, then R from the output, the
                // public key and the message; the reduced value, the expanded key and the nonce
                // produce the scalar written from offset 32.
                hasher.update(result, 0, 32);
                System.arraycopy(result, 0, result, 0, 32);
                hasher.update(pubKey, 0, 32);
                System.arraycopy(pubKey, 0, pubKey, 0, 32);
                hasher.finish(msgCopy, 0, msgCopy.length);
                byte[] sigHash = hasher.result;
                CurveOps.reduceScalar(sigHash);
                CurveOps.finalizeSignature(result, 32, sigHash, expandedKey, hashResult);
            }
            else
            {
                byte[] ctx = context;
                
                // Non-empty context without contextSet uses the prefix ending in 0x00 and hashes
                // the message as given, with no length rule.
                if (ctx != null && ctx.length != 0)
                {
                    int msgLength = message.length;
                    KeyBundle2 keys = key;
                    byte[] pubKey = keys.publicKey;
                    byte[] seed = keys.privateKey;
                    
                    if (seed.length != 32 || pubKey.length != 32)
                        throw new LicenseException(keyLengthError);
                    
                    if (ctx.length == 0 || ctx.length > 255)
                        throw new LicenseException(contextLengthError);
                    
                    final QuadBuffer point = new QuadBuffer();
                    final TransformBase hasher = CryptoUtils.getEngine(TextFormatter.formatFirst(2121, 6, 67));
                    byte[] expandedKey = hasher.transformAll(seed);
                    expandedKey[0] &= 0xF8;
                    expandedKey[31] = (byte)((expandedKey[31] & 0x3F) | 0x40);
                    hasher.reset();
                    byte[] dom = EdDsaSigner.dom2Prefix25519;
                    hasher.process(dom, 0, dom.length, dom, 0);
                    byte[] ctxLenBytes = ByteUtil.intToMinimalBytes(ctx.length);
                    int ctxLenLen = ctxLenBytes.length;
                    hasher.update(ctxLenBytes, 0, ctxLenLen);
                    System.arraycopy(ctxLenBytes, 0, ctxLenBytes, 0, ctxLenLen);
                    int ctxLen = ctx.length;
                    hasher.update(ctx, 0, ctxLen);
                    System.arraycopy(ctx, 0, ctx, 0, ctxLen);
                    hasher.update(expandedKey, 32, 32);
                    System.arraycopy(expandedKey, 32, expandedKey, 32, 32);
                    hasher.finish(message, 0, msgLength);
                    byte[] hashResult = hasher.result;
                    CurveOps.reduceScalar(hashResult);
                    CurveOps.scalarBaseMult(point, hashResult);
                    CurveOps.encodePoint(result, point);
                    hasher.reset();
                    hasher.process(dom, 0, dom.length, dom, 0);
                    ctxLenLen = ctxLenBytes.length;
                    hasher.update(ctxLenBytes, 0, ctxLenLen);
                    System.arraycopy(ctxLenBytes, 0, ctxLenBytes, 0, ctxLenLen);
                    ctxLen = ctx.length;
                    hasher.update(ctx, 0, ctxLen);
                    System.arraycopy(ctx, 0, ctx, 0, ctxLen);
                    hasher.update(result, 0, 32);
                    System.arraycopy(result, 0, result, 0, 32);
                    hasher.update(pubKey, 0, 32);
                    System.arraycopy(pubKey, 0, pubKey, 0, 32);
                    hasher.finish(message, 0, msgLength);
                    byte[] sigHash = hasher.result;
                    CurveOps.reduceScalar(sigHash);
                    CurveOps.finalizeSignature(result, 32, sigHash, expandedKey, hashResult);
                }
                else
                {
                    // Empty or null context without contextSet: neither prefix nor context is
                    // hashed, only the expanded key's second half with the message, and afterwards
                    // R, the public key and the message.
                    int msgLength = message.length;
                    KeyBundle2 keys = key;
                    byte[] pubKey = keys.publicKey;
                    byte[] seed = keys.privateKey;
                    
                    if (seed.length != 32 || pubKey.length != 32)
                        throw new LicenseException(keyLengthError);
                    
                    final QuadBuffer point = new QuadBuffer();
                    final TransformBase hasher = CryptoUtils.getEngine(TextFormatter.formatFirst(2115, 6, 106));
                    byte[] expandedKey = hasher.transformRange(seed, 0, seed.length);
                    expandedKey[0] &= 0xF8;
                    expandedKey[31] = (byte)((expandedKey[31] & 0x3F) | 0x40);
                    hasher.reset();
                    hasher.update(expandedKey, 32, 32);
                    System.arraycopy(expandedKey, 32, expandedKey, 32, 32);
                    hasher.finish(message, 0, msgLength);
                    byte[] hashResult = hasher.result;
                    CurveOps.reduceScalar(hashResult);
                    CurveOps.scalarBaseMult(point, hashResult);
                    CurveOps.encodePoint(result, point);
                    hasher.reset();
                    hasher.update(result, 0, 32);
                    System.arraycopy(result, 0, result, 0, 32);
                    hasher.update(pubKey, 0, 32);
                    System.arraycopy(pubKey, 0, pubKey, 0, 32);
                    hasher.finish(message, 0, msgLength);
                    byte[] sigHash = hasher.result;
                    CurveOps.reduceScalar(sigHash);
                    CurveOps.finalizeSignature(result, 32, sigHash, expandedKey, hashResult);
                }
            }
        }
        else if (key.isTypeFour())
        {
            // Type four: 57 bytes of encoded point, 56 bytes of scalar and a final zero byte.
            result = new byte[114];
            
            if (contextSet)
            {
                int msgLength = message.length;
                byte[] ctx = context;
                KeyBundle2 keys = key;
                byte[] pubKey = keys.publicKey;
                byte[] seed = keys.privateKey;
                
                if (seed.length != 57 || pubKey.length != 57)
                    throw new LicenseException(keyLengthError);
                
                if (ctx.length > 255)
                    throw new LicenseException(contextLengthError);
                
                final FieldElement pubCoords = new FieldElement();
                final KeccakDigest hasher = new KeccakDigest();

                if (msgLength != 64)
                    throw new LicenseException(messageLengthError);
                
                byte[] msgCopy = new byte[msgLength];
                System.arraycopy(message, 0, msgCopy, 0, msgLength);
                hasher.reset();
                hasher.tag = 912;
                // The seed is hashed with tag 912 into the expanded key. Clamping clears the low
                // two bits of byte 0 and sets the top bit of byte 55, then its start is loaded
                // into 14 limbs as the secret scalar. The nonce hash reads 57 bytes from offset
                // 57, so the expanded key must be at least 114 bytes.
                byte[] expandedKey = hasher.transformRange(seed, 0, 57);
                expandedKey[0] &= 0xFC;
                expandedKey[55] |= 0x80;
                int[] limbs = new int[14];
                CurveOps.loadLimbs(limbs, expandedKey);
                hasher.reset();
                hasher.tag = 912;
                byte[] dom = EdDsaSigner.dom4PrefixContext448;
                hasher.process(dom, 0, dom.length, dom, 0);
                byte[] ctxLenBytes = ByteUtil.intToMinimalBytes(ctx.length);
                int ctxLenLen = ctxLenBytes.length;
                hasher.update(ctxLenBytes, 0, ctxLenLen);
                System.arraycopy(ctxLenBytes, 0, ctxLenBytes, 0, ctxLenLen);
                int ctxLen = ctx.length;
                hasher.update(ctx, 0, ctxLen);
                System.arraycopy(ctx, 0, ctx, 0, ctxLen);
                hasher.update(expandedKey, 57, 57);
                System.arraycopy(expandedKey, 57, expandedKey, 57, 57);
                hasher.finish(msgCopy, 0, msgCopy.length);
                // The nonce hash bytes become 14 limbs, from which storeField builds the point
                // whose encoding fills the first 57 bytes of result.
                byte[] hashResult = CryptoUtils.getOutputBytes(hasher);
                int[] hashLimbs = new int[14];
                CurveOps.loadBytesLimbs(hashLimbs, hashResult, hashResult.length);
                CurveOps.storeField(pubCoords, hashLimbs);
                CurveOps.encodeField(result, pubCoords);
                hasher.reset();
                hasher.tag = 912;
                hasher.process(dom, 0, dom.length, dom, 0);
                ctxLenLen = ctxLenBytes.length;
                hasher.update(ctxLenBytes, 0, ctxLenLen);
                System.arraycopy(ctxLenBytes, 0, ctxLenBytes, 0, ctxLenLen);
                ctxLen = ctx.length;
                hasher.update(ctx, 0, ctxLen);
                System.arraycopy(ctx, 0, ctx, 0, ctxLen);
                hasher.update(result, 0, 57);
                System.arraycopy(result, 0, result, 0, 57);
                hasher.update(pubKey, 0, 57);
                System.arraycopy(pubKey, 0, pubKey, 0, 57);
                hasher.finish(msgCopy, 0, msgCopy.length);
                byte[] sigHash = hasher.result;
                int[] sigLimbs = new int[14];
                // combineLimbs merges the second hash's limbs, the secret limbs and the nonce
                // limbs into hashLimbs, with -1 as its last argument, and 56 bytes of that become
                // the scalar at offset 57.
                CurveOps.loadBytesLimbs(sigLimbs, sigHash, sigHash.length);
                CurveOps.combineLimbs(hashLimbs, 14, sigLimbs, 14, limbs, 14, -1);
                byte[] sigPart = new byte[56];
                CurveOps.encodeLimbs(sigPart, hashLimbs, 56);
                System.arraycopy(sigPart, 0, result, 57, 56);
                // verifyRaw rejects any type-four signature whose byte 113 is not zero.
                result[113] = 0;
            }
            else
            {
                // Without contextSet the prefix ending in 0 is always hashed, context may be
                // empty, and the message goes in directly at any length.
                int msgLength = message.length;
                byte[] ctx = context;
                KeyBundle2 keys = key;
                byte[] pubKey = keys.publicKey;
                byte[] seed = keys.privateKey;
                
                if (seed.length != 57 || pubKey.length != 57)
                    throw new LicenseException(keyLengthError);
                
                if (ctx.length > 255)
                    throw new LicenseException(contextLengthError);
                
                final FieldElement pubCoords = new FieldElement();
                final KeccakDigest hasher = new KeccakDigest();
                hasher.tag = 912;
                byte[] expandedKey = hasher.transformRange(seed, 0, 57);
                expandedKey[0] &= 0xFC;
                expandedKey[55] |= 0x80;
                int[] limbs = new int[14];
                CurveOps.loadLimbs(limbs, expandedKey);
                hasher.reset();
                hasher.tag = 912;
                byte[] dom = EdDsaSigner.dom4Prefix448;
                hasher.process(dom, 0, dom.length, dom, 0);
                byte[] ctxLenBytes = ByteUtil.intToMinimalBytes(ctx.length);
                int ctxLenLen = ctxLenBytes.length;
                hasher.update(ctxLenBytes, 0, ctxLenLen);
                System.arraycopy(ctxLenBytes, 0, ctxLenBytes, 0, ctxLenLen);
                int ctxLen = ctx.length;
                hasher.update(ctx, 0, ctxLen);
                System.arraycopy(ctx, 0, ctx, 0, ctxLen);
                hasher.update(expandedKey, 57, 57);
                System.arraycopy(expandedKey, 57, expandedKey, 57, 57);
                hasher.finish(message, 0, msgLength);
                byte[] hashResult = CryptoUtils.getOutputBytes(hasher);
                int[] hashLimbs = new int[14];
                CurveOps.loadBytesLimbs(hashLimbs, hashResult, hashResult.length);
                CurveOps.storeField(pubCoords, hashLimbs);
                CurveOps.encodeField(result, pubCoords);
                hasher.reset();
                hasher.tag = 912;
                hasher.process(dom, 0, dom.length, dom, 0);
                ctxLenLen = ctxLenBytes.length;
                hasher.update(ctxLenBytes, 0, ctxLenLen);
                System.arraycopy(ctxLenBytes, 0, ctxLenBytes, 0, ctxLenLen);
                ctxLen = ctx.length;
                hasher.update(ctx, 0, ctxLen);
                System.arraycopy(ctx, 0, ctx, 0, ctxLen);
                hasher.update(result, 0, 57);
                System.arraycopy(result, 0, result, 0, 57);
                hasher.update(pubKey, 0, 57);
                System.arraycopy(pubKey, 0, pubKey, 0, 57);
                hasher.finish(message, 0, msgLength);
                byte[] sigHash = hasher.result;
                int[] sigLimbs = new int[14];
                CurveOps.loadBytesLimbs(sigLimbs, sigHash, sigHash.length);
                CurveOps.combineLimbs(hashLimbs, 14, sigLimbs, 14, limbs, 14, -1);
                byte[] sigPart = new byte[56];
                CurveOps.encodeLimbs(sigPart, hashLimbs, 56);
                System.arraycopy(sigPart, 0, result, 57, 56);
                result[113] = 0;
            }
        }
        else
        {
            // Only types three and four can sign through this method.
            throw new LicenseException(TextFormatter.formatFirst(1901, 17, 100));
        }
        
        return result;
    }


    /**
     * Bundles with a secret sign through signInternal, but only when contextSet is true, and throw
     * otherwise. Other bundles sign with the curve parameters and sourceBytes: a random scalar k
     * gives the point k times G, r is its x value modulo the order, and s is (sourceBytes times r
     * plus the message value) times the inverse of k, modulo the order. The pair is returned as
     * two fixed-width values back to back when encoding is 0, and as DER otherwise.
     */
    public byte[] sign(byte[] message)
        throws LicenseException
    {
        if (key.hasSecret())
        {
            if (contextSet)
                return signInternal(message);
            
            throw new CryptoException(TextFormatter.formatFirst(237, 39, 3));
        }
        
        // Checks run in this order, so a null message is reported before missing parts or a
        // disposed signer.
        if (message == null)
            throw new MessageException(TextFormatter.formatFirst(276, 7, 40));
        
        if (key.firstPart == null || key.secondPart == null)
            throw new LicenseException(TextFormatter.formatFirst(283, 37, 87));
        
        if (key.sourceBytes == null)
            throw new LicenseException(TextFormatter.formatFirst(320, 34, 20));
        
        if (disposed)
            throw new CryptoException(702, TextFormatter.formatFirst(924, 16, 80));
        
        CardParams params = key.getParams();
        byte[] order = params.order;
        byte[] prime = params.prime;
        // nonce here is key.sourceBytes, which generateKey fills with the secret scalar whose
        // multiple of the base point became firstPart and secondPart; it is the fixed multiplier
        // of r in s, not the per-signature random value.
        byte[] nonce = key.sourceBytes;
        byte[] coeffA = params.curveA;
        byte[] coeffB = params.curveB;
        byte[] baseX = params.basePointX;
        byte[] baseY = params.basePointY;
        int blockSize = params.blockSize;
        int mode = params.mode;
        
        // Every curve array and the stored scalar must be non-empty before validateKey runs.
        if (order == null || order.length == 0 || prime == null || prime.length == 0 ||
            nonce == null || nonce.length == 0 || coeffA == null || coeffA.length == 0 ||
            coeffB == null || coeffB.length == 0 || baseX == null || baseX.length == 0 ||
            baseY == null || baseY.length == 0)
        {
            throw new LicenseException(TextFormatter.formatFirst(1071, 17, 109));
        }
        
        validateKey();
        LargeInt msgVal = new LargeInt();
        LargeInt baseVal = new LargeInt();
        LargeInt rVal = new LargeInt();
        LargeInt sVal = new LargeInt();
        LargeInt aVal = new LargeInt();
        LargeInt primeVal = new LargeInt();
        LargeInt orderVal = new LargeInt();
        LargeInt nonceVal = new LargeInt();
        LargeInt sPow = new LargeInt();
        LargeInt rScalar = new LargeInt();
        LargeInt remainder = new LargeInt();
        LargeInt invNonce = new LargeInt();
        LargeInt quotient = new LargeInt();
        LargeInt product = new LargeInt();
        LargeInt sum = new LargeInt();
        LargeInt.fromBytesRange(prime, 0, prime.length, primeVal);
        LargeInt.fromBytesRange(order, 0, order.length, orderVal);
        // Curve arrays are padded against the prime by CardParams.padTo: baseVal and rVal receive
        // the base point, sVal curveA and aVal curveB.
        CardParams.padTo(baseX, primeVal, baseVal);
        CardParams.padTo(baseY, primeVal, rVal);
        CardParams.padTo(coeffA, primeVal, sVal);
        CardParams.padTo(coeffB, primeVal, aVal);
        // r and s are each written at (7 + order bits) >> 3 bytes; a 256-bit order gives 32 bytes
        // each and 64 bytes of raw output.
        int scalarLength = 7 + LargeInt.bitLength(orderVal) >> 3;
        LargeInt.fromBytesRange(message, 0, message.length, msgVal);
        LargeInt.fromBytesRange(nonce, 0, nonce.length, nonceVal);
        
        // With encoding 0 and the cofactor flag set, the message value is reduced mod the order.
        // Otherwise it is truncated to the order's bit length. For example, a 64-byte message
        // against a 256-bit order is shifted right by 512 - 256 = 256 bits.
        if (encoding == 0 && cofactor)
        {
            if (LargeInt.isGreater(msgVal, orderVal))
            {
                LargeInt.divide(msgVal, orderVal, remainder);
                LargeInt.assign(msgVal, remainder);
            }
        }
        else
        {
            int excess = (message.length << 3) - LargeInt.bitLength(orderVal);
            
            if (excess > 0)
                LargeInt.shiftRight(msgVal, excess);
        }
        
        // Nonce loop: a random value of (3 + scalarLength) >> 2 words, which is 8 for a 32-byte
        // order, is reduced modulo the order into the ladder scalar sPow and multiplied into the
        // base point; the loop repeats while the x value modulo the order, kept in product as r,
        // is zero.
        do
        {
            LargeInt.randomize(sPow, 3 + scalarLength >> 2);
            LargeInt.divide(sPow, orderVal, remainder);
            
            if (LargeInt.isZero(remainder))
            {
                if (remainder.wordCount > 768)
                    throw new LicenseException(LargeInt.overflowMessage);
                
                sPow.wordCount = remainder.wordCount;
                
                if (remainder.wordCount != 0)
                {
                    if ((remainder.words[0] & 0xFFFFFFFFL) > 0xFFFFFFFFL - (1 & 0xFFFFFFFFL))
                    {
                        sPow.words[0] = remainder.words[0] + 1;
                        int idx = 1;
                        
                        while (idx < remainder.wordCount && remainder.words[idx] == -1)
                        {
                            sPow.words[idx] = 0;
                            idx++;
                        }
                        
                        if (idx < remainder.wordCount)
                        {
                            sPow.words[idx] = remainder.words[idx] + 1;
                        }
                        else
                        {
                            if (sPow.wordCount >= 768)
                                throw new LicenseException(LargeInt.overflowMessage);
                            
                            sPow.words[idx] = 1;
                            sPow.wordCount++;
                        }
                    }
                    else
                    {
                        sPow.words[0] = remainder.words[0] + 1;
                        
                        for (int idx = 1; idx < remainder.wordCount; ++idx)
                            sPow.words[idx] = remainder.words[idx];
                    }
                }
            }
            else
            {
                // A nonzero remainder becomes the scalar as it is.
                LargeInt.assign(sPow, remainder);
            }
            
            // The same two modes that validateKey allows pick the ladder; sum receives the x value
            // of the scalar multiple.
            if (mode == 24577)
                EcMath.ladder25519(baseVal, rVal, primeVal, sVal, sPow, blockSize, sum, quotient);
            else if (mode == 24578)
                EcMath.ladder448(baseVal, rVal, sVal, aVal, primeVal, sPow, blockSize, sum, quotient);
            else
                throw new LicenseException(TextFormatter.formatFirst(1088, 17, 72));
            
            LargeInt.divide(sum, orderVal, product);
        }
        while (LargeInt.isZero(product));

        // s is built step by step: the inverse of the nonce modulo the order, then sourceBytes
        // times r, plus the message value, times that inverse, reduced modulo the order into
        // rScalar.
        LargeInt.modInverse(sPow, orderVal, remainder, invNonce);
        LargeInt.multiply(nonceVal, product, quotient);
        LargeInt.add(quotient, msgVal, sum);
        LargeInt.multiply(sum, invNonce, quotient);
        LargeInt.divide(quotient, orderVal, rScalar);
        byte[] rBytes = EcMath.toFixedBytes(product, scalarLength);
        byte[] sBytes = EcMath.toFixedBytes(rScalar, scalarLength);
        byte[] output;
        
        // Encoding 0 gives r followed by s, each scalarLength bytes, which verifySignature splits
        // at the midpoint; other values give DER, which verifySignature recognizes through
        // parseDerSignature.
        if (encoding == 0)
        {
            output = new byte[rBytes.length + sBytes.length];
            System.arraycopy(rBytes, 0, output, 0, rBytes.length);
            System.arraycopy(sBytes, 0, output, rBytes.length, sBytes.length);
        }
        else
        {
            output = CryptoUtils.encodeDerSignature(rBytes, sBytes);
        }
        
        return output;
    }


    /**
     * Parses a serialized key into the current bundle, setting keyType, firstPart and secondPart,
     * plus sourceBytes when the data carries three parts. The first eight bytes are a header. When
     * bytes 0 to 3 are 'E', 'C', 'D' and 'P' or 'V', the part size picks types 7 to 10, and some
     * sizes carry separator bytes; any other header is read by whether byte 3 is even and picks
     * types 0 to 2. Sizes that match no type throw CryptoException, and bytes left over by integer
     * division are ignored.
     */
    public void decodeKey(byte[] keyData)
    {
        if (keyData[0] == 'E' && keyData[1] == 'C' && keyData[2] == 'D' && (keyData[3] == 'P' || keyData[3] == 'V'))
        {
            if (keyData[3] != 'V' && keyData[3] != 'P')
                throw new CryptoException(TextFormatter.formatFirst(986, 20, 72));
            
            Boolean hasSource = keyData[3] == 'V' ? Boolean.TRUE : Boolean.FALSE;
            // Whether a padding byte sits before the second and third parts
            Boolean padded = Boolean.TRUE;
            // 'V' means three parts including sourceBytes, 'P' means two.
            int parts = hasSource.booleanValue() ? 3 : 2;
            int partLen = (keyData.length - 8) / parts;
            int keyLength;
            
            // Part sizes 29 and 21 include a separator byte, so the stored value is one byte
            // shorter; sizes 32 and 24 have none.
            if (partLen == 32)
            {
                keyLength = partLen;
                key.keyType = 10;
                padded = Boolean.FALSE;
            }
            else if (partLen == 29)
            {
                keyLength = partLen - 1;
                key.keyType = 9;
            }
            else if (partLen == 24)
            {
                keyLength = partLen;
                key.keyType = 8;
                padded = Boolean.FALSE;
            }
            else if (partLen == 21)
            {
                keyLength = partLen - 1;
                key.keyType = 7;
            }
            else
            {
                throw new CryptoException(TextFormatter.formatFirst(972, 14, 6));
            }
            
            key.firstPart = new byte[keyLength];
            key.secondPart = new byte[keyLength];
            // Worked layout for 'V' with 95 bytes: partLen is 87 / 3 = 29, so keyLength is 28;
            // firstPart is bytes 8 to 35, one byte is skipped, secondPart is bytes 37 to 64, two
            // more are skipped and sourceBytes is bytes 67 to 94.
            int offset = 8;
            System.arraycopy(keyData, offset, key.firstPart, 0, key.firstPart.length);
            offset += keyLength;
            
            if (padded)
                offset++;
            
            System.arraycopy(keyData, offset, key.secondPart, 0, key.secondPart.length);
            offset += keyLength;
            
            if (hasSource.booleanValue())
            {
                key.sourceBytes = new byte[keyLength];
                
                if (padded)
                    offset += 2;
                
                System.arraycopy(keyData, offset, key.sourceBytes, 0, key.sourceBytes.length);
            }
        }
        else
        {
            // An even byte 3 means three parts including sourceBytes, an odd one two; sizes 32, 48
            // and 66 map to types 0, 1 and 2, with parts packed back to back. For example 152
            // bytes with an even byte 3 give (152 - 8) / 3 = 48, so type 1 with parts at offsets
            // 8, 56 and 104.
            Boolean isPair = (keyData[3] % 2 == 0 ? Boolean.TRUE : Boolean.FALSE);
            int parts = isPair.booleanValue() ? 3 : 2;
            int keyLength = (keyData.length - 8) / parts;
            
            if (keyLength == 32)
                key.keyType = 0;
            else if (keyLength == 48)
                key.keyType = 1;
            else if (keyLength == 66)
                key.keyType = 2;
            else
                throw new CryptoException(TextFormatter.formatFirst(894, 14, 54));
            
            key.firstPart = new byte[keyLength];
            key.secondPart = new byte[keyLength];
            int offset = 8;
            System.arraycopy(keyData, offset, key.firstPart, 0, key.firstPart.length);
            offset += keyLength;
            System.arraycopy(keyData, offset, key.secondPart, 0, key.secondPart.length);
            offset += keyLength;
            
            if (isPair)
            {
                key.sourceBytes = new byte[keyLength];
                System.arraycopy(keyData, offset, key.sourceBytes, 0, key.sourceBytes.length);
            }
        }
    }


    /**
     * Accepts pair only if its checkKeys passes under strict, then copies all of it, private parts
     * included, into the existing bundle, so key remains the same object.
     */
    public void setPublicKey(KeyBundle2 pair)
        throws LicenseException
    {
        if (!pair.checkKeys(strict))
            throw new LicenseException(TextFormatter.formatFirst(200, 37, 18));
        
        key.copyFrom(pair, true);
    }


    /**
     * Bundles with a secret are checked by verifyRaw, which needs contextSet, and throw otherwise.
     * Other bundles take the parameter-based path: the signature is read as DER or split in half,
     * r and s must be nonzero and not above the order, and the point u1 times G plus u2 times the
     * public point is formed, with u1 = e/s and u2 = r/s modulo the order. The result is true only
     * when that point exists and its x value modulo the order equals r.
     */
    public boolean verifySignature(byte[] message, byte[] signature)
        throws LicenseException
    {
        if (key.hasSecret())
        {
            if (contextSet)
                return verifyRaw(message, signature);
            
            throw new CryptoException(TextFormatter.formatFirst(354, 39, 19));
        }
        
        // Null inputs throw MessageException rather than returning false.
        if (message == null)
            throw new MessageException(TextFormatter.formatFirst(393, 7, 89));
        
        if (signature == null)
            throw new MessageException(TextFormatter.formatFirst(400, 12, 23));
        
        if (key.firstPart == null || key.secondPart == null)
            throw new LicenseException(TextFormatter.formatFirst(412, 37, 40));
        
        // A disposed signer throws with error code 702 after the argument checks.
        if (disposed)
        {
            reduceBytes(signature, key.keyType);
            throw new CryptoException(702, TextFormatter.formatFirst(940, 16, 92));
        }
        
        CardParams params = key.getParams();
        // validateKey runs before the signature is parsed, so bad parameters or keys throw instead
        // of returning false.
        validateKey();
        KeyIvPair sigPair = new KeyIvPair();
        // Non-DER input is split at half its length, with an odd extra byte going to s: 64 bytes
        // give 32 and 32, 65 bytes give 32 and 33, and an empty array returns false.
        boolean isDer = CryptoUtils.parseDerSignature(signature, sigPair);
        
        if (!isDer)
        {
            int midpoint = signature.length >> 1;
            int remaining = signature.length - midpoint;
            
            if (remaining <= 0)
                return false;
            
            sigPair.input = new byte[midpoint];
            sigPair.output = new byte[remaining];
            System.arraycopy(signature, 0, sigPair.input, 0, midpoint);
            System.arraycopy(signature, midpoint, sigPair.output, 0, remaining);
        }
        
        byte[] order = params.order;
        byte[] prime = params.prime;
        byte[] coeffA = params.curveA;
        byte[] coeffB = params.curveB;
        byte[] baseX = params.basePointX;
        byte[] baseY = params.basePointY;
        byte[] pubX = key.firstPart;
        byte[] pubY = key.secondPart;
        int blockSize = params.blockSize;
        int mode = params.mode;
        
        if (order == null || order.length == 0 || prime == null || prime.length == 0 ||
            coeffA == null || coeffA.length == 0 || coeffB == null || coeffB.length == 0 ||
            baseX == null || baseX.length == 0 || baseY == null || baseY.length == 0 ||
            pubX == null || pubX.length == 0 || pubY == null || pubY.length == 0)
        {
            throw new LicenseException(TextFormatter.formatFirst(1105, 17, 24));
        }
        
        LargeInt msgVal = new LargeInt();
        LargeInt baseVal = new LargeInt();
        LargeInt rVal = new LargeInt();
        LargeInt sVal = new LargeInt();
        LargeInt aVal = new LargeInt();
        LargeInt primeVal = new LargeInt();
        LargeInt orderVal = new LargeInt();
        LargeInt pubXVal = new LargeInt();
        LargeInt pubYVal = new LargeInt();
        LargeInt rSigVal = new LargeInt();
        LargeInt sSigVal = new LargeInt();
        LargeInt invS = new LargeInt();
        LargeInt invSPow = new LargeInt();
        LargeInt u1 = new LargeInt();
        LargeInt u2 = new LargeInt();
        LargeInt product = new LargeInt();
        LargeInt u1Reduced = new LargeInt();
        LargeInt u2Reduced = new LargeInt();
        LargeInt remainder = new LargeInt();
        LargeInt.fromBytesRange(prime, 0, prime.length, primeVal);
        LargeInt.fromBytesRange(order, 0, order.length, orderVal);
        CardParams.padTo(baseX, primeVal, baseVal);
        CardParams.padTo(baseY, primeVal, rVal);
        CardParams.padTo(coeffA, primeVal, sVal);
        CardParams.padTo(coeffB, primeVal, aVal);
        // Public coordinates longer than the prime's byte size, (7 + prime bits) >> 3, are
        // rejected with false before padding.
        int scalarLength = 7 + LargeInt.bitLength(primeVal) >> 3;
        
        if (pubX.length > scalarLength || pubY.length > scalarLength)
            return false;
        
        CardParams.padTo(pubX, primeVal, pubXVal);
        CardParams.padTo(pubY, primeVal, pubYVal);
        LargeInt.fromBytesRange(message, 0, message.length, msgVal);
        LargeInt.fromBytesRange(sigPair.input, 0, sigPair.input.length, rSigVal);
        LargeInt.fromBytesRange(sigPair.output, 0, sigPair.output.length, sSigVal);
        
        // The message handling mirrors sign: raw signatures with cofactor set reduce the value
        // modulo the order, while DER signatures or cofactor off truncate it to the order's bit
        // length, so a raw signature made with encoding 0 and cofactor is checked the way it was
        // made.
        if (isDer || !cofactor)
        {
            int excess = (message.length << 3) - LargeInt.bitLength(orderVal);
            
            if (excess > 0)
                LargeInt.shiftRight(msgVal, excess);
        }
        else
        {
            if (LargeInt.isGreater(msgVal, orderVal))
            {
                LargeInt.divide(msgVal, orderVal, remainder);
                LargeInt.assign(msgVal, remainder);
            }
        }
        
        if (LargeInt.isGreater(rSigVal, orderVal) || LargeInt.isGreater(sSigVal, orderVal) || LargeInt.isZero(rSigVal) || LargeInt.isZero(sSigVal))
            return false;
        
        // The inverse of s modulo the order times the message value gives u1Reduced, and times r
        // gives u2Reduced; these scalars multiply the base point and the public point below.
        LargeInt.modInverse(sSigVal, orderVal, remainder, invS);
        LargeInt.multiply(invS, msgVal, remainder);
        LargeInt.divide(remainder, orderVal, u1Reduced);
        LargeInt.multiply(invS, rSigVal, remainder);
        LargeInt.divide(remainder, orderVal, u2Reduced);
        
        if (mode == 24577)
        {
            // After the two ladders, invSPow and u1 hold the coordinates of the first multiple,
            // and u2 and product those of the second.
            EcMath.ladder25519(baseVal, rVal, primeVal, sVal, u1Reduced, blockSize, invSPow, u1);
            EcMath.ladder25519(pubXVal, pubYVal, primeVal, sVal, u2Reduced, blockSize, u2, product);
            
            // A first result with zero words is skipped and the sum is the second point; a second
            // result with zero words gives the first point.
            if (invSPow.wordCount == 0)
            {
                LargeInt.assign(baseVal, u2);
                LargeInt.assign(rVal, product);
            }
            else if (u2.wordCount == 0)
            {
                LargeInt.assign(baseVal, invSPow);
                LargeInt.assign(rVal, u1);
            }
            else
            {
                LargeInt a = new LargeInt();
                LargeInt b = new LargeInt();
                LargeInt c = new LargeInt();
                LargeInt d = new LargeInt();
                LargeInt e = new LargeInt();
                LargeInt f = new LargeInt();
                EcMath.modAdd(u2, invSPow, primeVal, b);
                EcMath.modAdd(product, u1, primeVal, c);
                
                // b sums the x values and c the y values modulo the prime. When b is zero, a
                // sequence built only from the first point and curveA runs if c is also zero, the
                // first x has words and its y is not zero modulo the prime; otherwise baseVal's
                // word count is set to zero, which makes the method return false.
                if (EcMath.isZeroMod(b, primeVal))
                {
                    if (EcMath.isZeroMod(c, primeVal) && invSPow.wordCount != 0 && !EcMath.isZeroMod(u1, primeVal))
                    {
                        LargeInt g = new LargeInt();
                        LargeInt h = new LargeInt();
                        LargeInt i = new LargeInt();
                        LargeInt j = new LargeInt();
                        LargeInt k = new LargeInt();
                        EcMath.modMulScratch(invSPow, invSPow, primeVal, j, k, blockSize, g);
                        EcMath.mulMod(g, g, primeVal, h);
                        EcMath.mulMod(h, g, primeVal, i);
                        EcMath.mulMod(i, sVal, primeVal, h);
                        EcMath.mulMod(u1, u1, primeVal, g);
                        EcMath.modSub(h, g, primeVal, i);
                        EcMath.modMulScratch(i, i, primeVal, j, k, blockSize, g);
                        EcMath.mulMod(invSPow, invSPow, primeVal, h);
                        EcMath.modAdd(g, h, primeVal, baseVal);
                        EcMath.modAdd(invSPow, baseVal, primeVal, g);
                        EcMath.modMulScratch(i, g, primeVal, j, k, blockSize, h);
                        EcMath.modAdd(h, u1, primeVal, rVal);
                    }
                    else
                    {
                        baseVal.wordCount = 0;
                    }
                }
                else
                {
                    // General case: d is c minus b, its square is combined with both x values into
                    // the sum's x in baseVal, and the sum's y goes into rVal.
                    EcMath.modSub(c, b, primeVal, d);
                    EcMath.modMulScratch(d, d, primeVal, e, f, blockSize, b);
                    EcMath.modAdd(b, invSPow, primeVal, a);
                    EcMath.modAdd(a, u2, primeVal, baseVal);
                    EcMath.modAdd(invSPow, baseVal, primeVal, b);
                    EcMath.modMulScratch(d, b, primeVal, e, f, blockSize, a);
                    EcMath.modAdd(a, u1, primeVal, rVal);
                }
            }
        }
        else if (mode == 24578)
        {
            EcMath.ladder448(baseVal, rVal, sVal, aVal, primeVal, u1Reduced, blockSize, invSPow, u1);
            EcMath.ladder448(pubXVal, pubYVal, sVal, aVal, primeVal, u2Reduced, blockSize, u2, product);
            
            // In mode 24578 the zero-word checks run in the other order, testing the second result
            // first.
            if (u2.wordCount == 0)
            {
                LargeInt.assign(baseVal, invSPow);
                LargeInt.assign(rVal, u1);
            }
            else if (invSPow.wordCount == 0)
            {
                LargeInt.assign(baseVal, u2);
                LargeInt.assign(rVal, product);
            }
            else
            {
                LargeInt a = new LargeInt();
                LargeInt b = new LargeInt();
                LargeInt c = new LargeInt();
                LargeInt d = new LargeInt();
                
                // Equal x values modulo the prime: a sequence built from the first point runs only
                // when the y values also match and the first x is not zero modulo the prime;
                // otherwise the sum is marked empty with a zero word count.
                if (EcMath.compareMod(invSPow, u2, primeVal) == 0)
                {
                    if (EcMath.compareMod(u1, product, primeVal) == 0 && invSPow.wordCount != 0 && !EcMath.isZeroMod(invSPow, primeVal))
                    {
                        LargeInt e = new LargeInt();
                        LargeInt f = new LargeInt();
                        LargeInt g = new LargeInt();
                        EcMath.modDivide(u1, invSPow, primeVal, e);
                        EcMath.modMultiply(invSPow, e, primeVal, e);
                        EcMath.modSqrt(e, primeVal, blockSize, f);
                        EcMath.modMultiply(e, f, primeVal, baseVal);
                        EcMath.modMultiply(baseVal, sVal, primeVal, baseVal);
                        EcMath.modSqrt(invSPow, primeVal, blockSize, rVal);
                        EcMath.invSqrtStep(e, baseVal, primeVal, blockSize, g, f);
                        EcMath.modMultiply(rVal, f, primeVal, rVal);
                        EcMath.modMultiply(rVal, baseVal, primeVal, rVal);
                    }
                    else
                    {
                        baseVal.wordCount = 0;
                    }
                }
                else
                {
                    // Distinct x values: the general sequence combines both points with
                    // modMultiply, modDivide, modSqrt and invSqrtStep into baseVal and rVal.
                    EcMath.modMultiply(invSPow, u2, primeVal, a);
                    EcMath.modMultiply(u1, product, primeVal, b);
                    EcMath.modDivide(b, a, primeVal, c);
                    EcMath.modSqrt(c, primeVal, blockSize, baseVal);
                    EcMath.modMultiply(baseVal, c, primeVal, baseVal);
                    EcMath.modMultiply(baseVal, a, primeVal, baseVal);
                    EcMath.modMultiply(baseVal, sVal, primeVal, baseVal);
                    EcMath.modMultiply(invSPow, baseVal, primeVal, a);
                    EcMath.invSqrtStep(c, a, primeVal, blockSize, d, rVal);
                    EcMath.modMultiply(rVal, baseVal, primeVal, rVal);
                    EcMath.modMultiply(rVal, u1, primeVal, rVal);
                }
            }
        }
        else
        {
            throw new LicenseException(TextFormatter.formatFirst(1122, 17, 124));
        }
        
        // An empty sum fails; otherwise the sum's x reduced modulo the order must equal r as
        // compared by sameValue.
        if (baseVal.wordCount == 0)
            return false;
        
        LargeInt.divide(baseVal, orderVal, remainder);
        return LargeInt.sameValue(remainder, rSigVal);
    }


    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
        throws T
    {
        // The unchecked cast to T is erased at run time, so the original throwable is thrown as
        // is, and callers infer T as an unchecked type, so they need no throws clause.
        throw (T) thrown;
    }
}
