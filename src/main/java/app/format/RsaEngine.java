/*
 * Loads an RSA key and provides the raw public- and private-key operations plus the padding
 * schemes built on them: PKCS#1 v1.5 signature padding and verification, PSS encoding and
 * verification, and OAEP and v1.5 encryption padding. loadKeyParameters, or direct assignment of
 * the public BigInteger fields, must come first, because each padding and exponentiation method
 * checks the key fields it needs and throws when they are null. Private-key steps go through
 * modPowCrt and public-exponent steps through rawDecrypt, with results left-padded to the modulus
 * byte length. The static helpers turn a digest name or instance into the DigestInfo prefix or
 * hash engine the padding code needs.
 */
package app.format;

import java.math.BigInteger;

import lombok.SneakyThrows;

public class RsaEngine extends AbstractCodec
{
    /**
     * Fixed hash outputs that the OAEP methods use as the label hash when the label is null or
     * empty, chosen by digest size in bytes; sha1Digest also covers any size not listed.
     */
    public static final byte[] sha1Digest = { (byte) 0xda, 0x39, (byte) 0xa3, (byte) 0xee, 0x5e, 0x6b, 0x4b, 0x0d, 0x32, 0x55, (byte) 0xbf, (byte) 0xef, (byte) 0x95, 0x60, 0x18, (byte) 0x90, (byte) 0xaf, (byte) 0xd8, 0x07, 0x09 };

    public static final byte[] sha224Digest = {
            (byte) 0xd1, 0x4a, 0x02, (byte) 0x8c, 0x2a, 0x3a, 0x2b, (byte) 0xc9, 0x47, 0x61, 0x02, (byte) 0xbb, 0x28, (byte) 0x82, 0x34, (byte) 0xc4, 0x15, (byte) 0xa2,
            (byte) 0xb0, 0x1f, (byte) 0x82, (byte) 0x8e, (byte) 0xa6, 0x2a, (byte) 0xc5, (byte) 0xb3, (byte) 0xe4, 0x2f };

    public static final byte[] sha256Digest = {
            (byte) 0xe3, (byte) 0xb0, (byte) 0xc4, 0x42, (byte) 0x98, (byte) 0xfc, 0x1c, 0x14, (byte) 0x9a, (byte) 0xfb, (byte) 0xf4, (byte) 0xc8, (byte) 0x99, 0x6f, (byte) 0xb9, 0x24,
            0x27, (byte) 0xae, 0x41, (byte) 0xe4, 0x64, (byte) 0x9b, (byte) 0x93, 0x4c, (byte) 0xa4, (byte) 0x95, (byte) 0x99, 0x1b, 0x78, 0x52, (byte) 0xb8, 0x55 };

    public static final byte[] sha384Digest = {
            0x38, (byte) 0xb0, 0x60, (byte) 0xa7, 0x51, (byte) 0xac, (byte) 0x96, 0x38, 0x4c, (byte) 0xd9, 0x32, 0x7e, (byte) 0xb1, (byte) 0xb1, (byte) 0xe3, 0x6a,
            0x21, (byte) 0xfd, (byte) 0xb7, 0x11, 0x14, (byte) 0xbe, 0x07, 0x43, 0x4c, 0x0c, (byte) 0xc7, (byte) 0xbf, 0x63, (byte) 0xf6, (byte) 0xe1, (byte) 0xda, 0x27, 0x4e,
            (byte) 0xde, (byte) 0xbf, (byte) 0xe7, 0x6f, 0x65, (byte) 0xfb, (byte) 0xd5, 0x1a, (byte) 0xd2, (byte) 0xf1, 0x48, (byte) 0x98, (byte) 0xb9, 0x5b };

    public static final byte[] sha512Digest = {
            (byte) 0xcf, (byte) 0x83, (byte) 0xe1, 0x35, 0x7e, (byte) 0xef, (byte) 0xb8, (byte) 0xbd, (byte) 0xf1, 0x54, 0x28, 0x50, (byte) 0xd6, 0x6d, (byte) 0x80, 0x07,
            (byte) 0xd6, 0x20, (byte) 0xe4, 0x05, 0x0b, 0x57, 0x15, (byte) 0xdc, (byte) 0x83, (byte) 0xf4, (byte) 0xa9, 0x21, (byte) 0xd3, 0x6c, (byte) 0xe9, (byte) 0xce,
            0x47, (byte) 0xd0, (byte) 0xd1, 0x3c, 0x5d, (byte) 0x85, (byte) 0xf2, (byte) 0xb0, (byte) 0xff, (byte) 0x83, 0x18, (byte) 0xd2, (byte) 0x87, 0x7e, (byte) 0xec, 0x2f,
            0x63, (byte) 0xb9, 0x31, (byte) 0xbd, 0x47, 0x41, 0x7a, (byte) 0x81, (byte) 0xa5, 0x38, 0x32, 0x7a, (byte) 0xf9, 0x27, (byte) 0xda, 0x3e };

    /**
     * DigestInfo prefixes returned by digestInfoPrefix. The padding code requires the hash length
     * to equal each array's last byte, and isDigestInfoHeader reads index 5 to decide how many
     * header bytes it compares.
     */
    public static final byte[] md2DigestInfoPrefix = {
            0x30, 0x20, 0x30, 0x0C, 0x06, 0x08, 0x2a, (byte) 0x86,
            0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x02, 0x02, 0x05, 0x00, 0x04, 0x10 };

    public static final byte[] md5DigestInfoPrefix = {
            0x30, 0x20, 0x30, 0x0C, 0x06, 0x08, 0x2a, (byte) 0x86,
            0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x02, 0x05, 0x05, 0x00, 0x04, 0x10 };

    public static final byte[] sha1DigestInfoPrefix = {
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e,
            0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14 };

    public static final byte[] sha256DigestInfoPrefix = {
            0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86,
            0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 };

    public static final byte[] sha384DigestInfoPrefix = {
            0x30, 0x41, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86,
            0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x02, 0x05, 0x00, 0x04, 0x30 };

    public static final byte[] sha512DigestInfoPrefix = {
            0x30, 0x51, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86,
            0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x03, 0x05, 0x00, 0x04, 0x40 };

    public static final byte[] sha224DigestInfoPrefix = {
            0x30, 0x2d, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86,
            0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x04, 0x05, 0x00, 0x04, 0x1c };

    public static final byte[] ripemd160DigestInfoPrefix = {
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x24,
            0x03, 0x02, 0x01, 0x05, 0x00, 0x04, 0x14 };

    /**
     * Returned by digestInfoPrefix for one name. Callers test it by reference to choose padding
     * without a DigestInfo block, so an equal copy of this array would not get that treatment.
     */
    public static final byte[] emptyLabel = { 0x24 };
    /**
     * Salt that encodePss uses when saltLength is zero.
     */
    public static final byte[] emptyBytes = new byte[0];

    /**
     * Key components, where null means absent. loadKeyParameters replaces all of them in one step
     * after validating its input.
     */
    public BigInteger modulus = null;

    public BigInteger publicExponent = null;

    public BigInteger privateExponent = null;

    /**
     * CRT components. modPowCrt takes the CRT path only when prime1, prime2, exponent1, exponent2
     * and crtCoefficient are all non-null.
     */
    public BigInteger prime1 = null;

    public BigInteger prime2 = null;

    public BigInteger crtCoefficient = null;

    public BigInteger exponent1 = null;

    public BigInteger exponent2 = null;

    /**
     * When true, loadKeyParameters rejects a modulus whose bit length fails
     * CryptoUtils.isValidKeySize against params.
     */
    public boolean strict = false;

    /**
     * Starts non-strict with a single CipherParams entry; length defaults to 1024 bits and is
     * replaced by the modulus bit length once a key loads.
     */
    public RsaEngine()
    {
        strict = false;
        params = new CipherParams[] { new CipherParams(384, 4096, 8) };
        length = 1024;
    }

    /**
     * Resolves the hash engine for PSS and OAEP: a String is looked up through
     * CryptoUtils.getEngine and a TransformBase is used as given. Null throws MessageException and
     * any other type throws IllegalArgumentException.
     */
    public static TransformBase toKeyParams(Object digest)
    {
        if (digest == null)
            throw new MessageException(TripleFormatter.wrapTriple(220, 4, 96));

        TransformBase cache = null;
        if (digest instanceof String)
        {
            cache = CryptoUtils.getEngine((String) digest);
        }
        else
        {
            if (!(digest instanceof TransformBase)) throw new IllegalArgumentException(
                    TripleFormatter.wrapTriple(224, 20, 58));

            cache = (TransformBase) digest;
        }
        return cache;
    }

    /**
     * Uppercases the name, so matching ignores case, and returns the shared static prefix array,
     * which callers must not modify. Null selects sha1DigestInfoPrefix, two different names map to
     * ripemd160DigestInfoPrefix, one name returns emptyLabel, and any unmatched name throws
     * CryptoException.
     */
    public static byte[] digestInfoPrefix(String digest) throws CryptoException
    {
        if (digest != null) digest = digest.toUpperCase();

        if (digest == null || digest.equals(TripleFormatter.wrapTriple(143, 4, 26)))
        {
            return sha1DigestInfoPrefix;
        }
        else if (digest.equals(TripleFormatter.wrapTriple(147, 3, 23)))
        {
            return md5DigestInfoPrefix;
        }
        else if (digest.equals(TripleFormatter.wrapTriple(150, 3, 106)))
        {
            return md2DigestInfoPrefix;
        }
        else if (digest.equals(TripleFormatter.wrapTriple(153, 6, 85)))
        {
            return sha256DigestInfoPrefix;
        }
        else if (digest.equals(TripleFormatter.wrapTriple(159, 6, 111)))
        {
            return sha384DigestInfoPrefix;
        }
        else if (digest.equals(TripleFormatter.wrapTriple(165, 6, 14)))
        {
            return sha512DigestInfoPrefix;
        }
        else if (digest.equals(TripleFormatter.wrapTriple(171, 6, 23)))
        {
            return sha224DigestInfoPrefix;
        }
        else if (digest.equals(TripleFormatter.wrapTriple(177, 9, 6)) || digest.equals(TripleFormatter.wrapTriple(186, 10, 14)))
        {
            return ripemd160DigestInfoPrefix;
        }
        else if (digest.equals(TripleFormatter.wrapTriple(196, 7, 120)))
        {
            return emptyLabel;
        }
        throw new CryptoException(TripleFormatter.wrapTriple(203, 17, 122));
    }

    @SneakyThrows
    public void loadKeyParameters(RsaKeyParams2 params)
    {
        BigInteger mod = null;
        BigInteger pub = null;
        BigInteger priv = null;

        byte[] x = params.modulus;

        if (x == null) throw new CryptoException(TripleFormatter.wrapTriple(667, 31, 107));

        // The sign argument of 1 reads the bytes as an unsigned big-endian magnitude, so a high
        // first bit never yields a negative modulus; the exponents and CRT values below are read
        // the same way.
        mod = new BigInteger(1, x);

        if (mod.equals(BigInteger.ZERO)) throw new CryptoException(TripleFormatter.wrapTriple(698, 46, 27));

        x = params.publicExponent;

        // A key needs at least one exponent. Either may be absent, giving a public-only or
        // private-only key, but a present exponent that decodes to zero is rejected.
        if (x != null || params.privateExponent != null)
        {
            if (x != null)
            {
                pub = new BigInteger(1, x);
                if (pub.equals(BigInteger.ZERO)) throw new CryptoException(TripleFormatter.wrapTriple(811, 47, 93));
            }

            x = params.privateExponent;

            if (x != null)
            {
                priv = new BigInteger(1, x);
                if (priv.equals(BigInteger.ZERO)) throw new CryptoException(TripleFormatter.wrapTriple(858, 39, 84));
            }

            // throwKeySizeError is expected to throw. The return afterwards still keeps the fields
            // from being assigned if it does not.
            if (strict)
            {
                if (!CryptoUtils.isValidKeySize(this.params, mod.bitLength()))
                {
                    CryptoUtils.throwKeySizeError(this.params);
                    return;
                }
            }

            length = mod.bitLength();
            modulus = mod;
            publicExponent = pub;
            privateExponent = priv;
            // Clears the CRT fields first, so values from an earlier key never combine with the
            // new modulus when the new parameters omit them.
            prime1 = prime2 = exponent1 = exponent2 = crtCoefficient = null;

            // Null or zero-length arrays count as absent, and so do the other optional CRT arrays
            // below.
            if (params.prime1 != null && params.prime1.length > 0)
            {
                prime1 = new BigInteger(1, params.prime1);
            }

            if (params.prime2 != null && params.prime2.length > 0)
            {
                prime2 = new BigInteger(1, params.prime2);
            }

            // When exponent1 is not supplied it is derived as d mod (p-1), which requires both d
            // and prime1; exponent2 follows the same rule with prime2.
            if (params.exponent1 != null && params.exponent1.length > 0)
            {
                exponent1 = new BigInteger(1, params.exponent1);
            }
            else if (privateExponent != null && prime1 != null)
            {
                exponent1 = privateExponent.mod((prime1.subtract(BigInteger.ONE)));
            }

            if (params.exponent2 != null && params.exponent2.length > 0)
            {
                exponent2 = new BigInteger(1, params.exponent2);
            }
            else if (privateExponent != null && prime2 != null)
            {
                exponent2 = privateExponent.mod((prime2.subtract(BigInteger.ONE)));
            }

            // The derived coefficient is prime2^-1 mod prime1, which is the value the
            // recombination in modPowCrt multiplies by.
            if (params.crtCoefficient != null && params.crtCoefficient.length > 0)
            {
                crtCoefficient = new BigInteger(1, params.crtCoefficient);
            }
            else if (prime1 != null && prime2 != null)
            {
                crtCoefficient = prime2.modInverse(prime1);
            }
        }
        else
        {
            throw new CryptoException(TripleFormatter.wrapTriple(744, 67, 63));
        }
    }

    /**
     * Private-key operation m^d mod n. It needs either privateExponent with modulus, or the full
     * CRT set. The output has no leading zero byte, so it can be shorter than the modulus; callers
     * left-pad it.
     */
    public final byte[] modPowCrt(byte b[]) throws CryptoException
    {
        if (!(privateExponent != null && modulus != null) && !(prime1 != null && prime2 != null && crtCoefficient != null))
            throw new CryptoException(TripleFormatter.wrapTriple(293, 50, 45));

        BigInteger input = new BigInteger(1, b);
        BigInteger output;

        // CRT recombination: m1 = c^dP mod p and m2 = c^dQ mod q, and the result is m2 + q * ((m1
        // - m2) * qInv mod p). BigInteger.mod never returns a negative value, so the m1 < m2 case
        // needs no correction.
        if (exponent1 != null && exponent2 != null && prime1 != null && prime2 != null && crtCoefficient != null)
        {
            BigInteger m1 = input.modPow(exponent1, prime1);
            BigInteger m2 = input.modPow(exponent2, prime2);
            BigInteger m3 = m1.subtract(m2);
            BigInteger m4 = m3.multiply(crtCoefficient);
            BigInteger m5 = m4.mod(prime1);
            BigInteger m6 = m5.multiply(prime2);
            output = m6.add(m2);
        }
        else if (privateExponent != null && modulus != null)
        {
            output = input.modPow(privateExponent, modulus);
        }
        else
        {
            throw new CryptoException(TripleFormatter.wrapTriple(343, 50, 73));
        }

        // toByteArray adds a 0x00 sign byte when the top bit is set, and this removes it. A result
        // of zero becomes an empty array.
        byte[] bytes = output.toByteArray();

        if (bytes[0] == 0)
        {
            byte[] x = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, x, 0, x.length);
            bytes = x;
        }
        return bytes;
    }

    /**
     * Public-exponent operation m^e mod n. Its result is left-padded with zeros to length/8 bytes;
     * for example, a 2048-bit modulus gives 256 bytes even when the value has leading zero bytes.
     */
    public final byte[] rawDecrypt(byte[] data) throws CryptoException
    {
        if (!(modulus != null && publicExponent != null))
            throw new CryptoException(TripleFormatter.wrapTriple(244, 49, 101));

        BigInteger input = new BigInteger(1, data);
        BigInteger output = input.modPow(publicExponent, modulus);
        byte[] a = CryptoUtils.bigIntegerToBytes(output);
        if (a.length < length / 8)
        {
            byte[] b = new byte[length / 8];
            System.arraycopy(a, 0, b, (b.length - a.length), a.length);
            a = b;
        }
        return a;
    }

    /**
     * Builds the block 00 01 FF..FF 00 prefix source, as long as the modulus in bytes, and signs
     * it through modPowCrt. For emptyLabel it omits the prefix.
     */
    public final byte[] pkcs1Type1Pad(byte[] source, byte[] algorithmId) throws CryptoException
    {
        int effectiveBlockSize;
        int otherPadLength;
        int padLength;

        byte[] b = null;
        int i = 0;

        if (source == null) throw new MessageException(TripleFormatter.wrapTriple(897, 7, 34));

        // The source must be exactly as long as the prefix's last byte says. For emptyLabel the
        // same check applies to its single byte.
        if (algorithmId.length > 0 && source.length != algorithmId[((algorithmId.length - 1))])
            throw new CryptoException(TripleFormatter.wrapTriple(904, 18, 42));

        if (!(modulus != null)) throw new CryptoException(TripleFormatter.wrapTriple(922, 23, 16));

        int modulusLength = ((modulus.bitLength() + 7) / 8);

        // The 11 bytes of overhead cover 00 01, at least eight FF bytes and the 00 separator.
        if (modulusLength < algorithmId.length + source.length + 11)
            throw new CryptoException(TripleFormatter.wrapTriple(945, 34, 25));

        b = new byte[modulusLength];

        byte[] padBytes = b;

        padLength = 0;
        padBytes[padLength++] = (byte) 0x00;
        padBytes[padLength++] = (byte) 0x01;

        // Example: with a 256-byte modulus, a 19-byte prefix and a 32-byte source,
        // effectiveBlockSize is 205. FF fills indices 2..203, 00 goes at 204, the prefix fills
        // 205..223 and the source fills 224..255.
        if (algorithmId != emptyLabel)
        {
            effectiveBlockSize = modulusLength - algorithmId.length - source.length;
            otherPadLength = effectiveBlockSize - 1;

            for (padLength = 2; padLength < otherPadLength; padLength++)
            {
                padBytes[padLength] = (byte) 0xff;
            }
            padBytes[padLength++] = (byte) 0x00;

            for (i = 0; i < algorithmId.length; ++i)
            {
                padBytes[padLength++] = (byte) algorithmId[i];
            }

            for (i = 0; i < source.length; ++i)
            {
                padBytes[padLength++] = (byte) source[i];
            }
        }
        else
        {
            // Example: with a 256-byte modulus and a 32-byte source, otherPadLength is 221. FF
            // fills indices 2..222, 00 goes at 223 and the source starts at 224.
            otherPadLength = modulusLength - source.length - 3;

            for (padLength = 2; padLength < otherPadLength + 2; padLength++)
            {
                padBytes[padLength] = (byte) 0xff;
            }
            padBytes[padLength++] = (byte) 0x00;

            for (i = 0; i < source.length; ++i)
            {
                padBytes[padLength++] = (byte) source[i];
            }
        }
        // Restores leading zeros that modPowCrt dropped, so the signature always has the modulus
        // byte length.
        b = padToLength(modPowCrt(b), modulusLength);
        return b;
    }

    /**
     * Left-pads with zero bytes to the given length. An array that is already as long or longer is
     * returned as the same instance, without truncation.
     */
    public final byte[] padToLength(byte[] data, int length)
    {
        if (data.length < length)
        {
            byte[] b = new byte[length];
            System.arraycopy(data, 0, b, (length - data.length), data.length);
            data = b;
        }
        return data;
    }

    /**
     * Verifies a PSS signature where message is the already-computed hash. The method recovers the
     * encoded block with the public exponent, checks the trailer and top bits, and unmasks the DB
     * to find the 0x01 separator and the salt. It then recomputes hash(8 zero bytes || message ||
     * salt) and compares it with the hash bytes stored in the block. A failed structure check
     * returns false; bad arguments throw.
     */
    public final boolean verifyPssSignature(byte[] message, Object digest, String generator, byte[] signature, int saltLength) throws CryptoException
    {
        byte[] salt = null;

        if (message == null) throw new MessageException(TripleFormatter.wrapTriple(1084, 7, 0));

        if (signature == null) throw new MessageException(TripleFormatter.wrapTriple(1091, 12, 98));

        if (generator == null || generator.length() == 0) throw new MessageException(TripleFormatter.wrapTriple(1103, 11, 83));

        if (!(modulus != null)) throw new CryptoException(TripleFormatter.wrapTriple(1114, 23, 120));

        int modLen = (modulus.bitLength() + 7) / 8;
        // The signature must be exactly the modulus byte length before the public-exponent
        // operation is applied.
        if (signature.length != modLen) throw new CryptoException(TripleFormatter.wrapTriple(1137, 18, 120));

        byte[] signatureData = padToLength(rawDecrypt(signature), modLen);
        int outputLen1 = modulus.bitLength() - 1;

        TransformBase hash = toKeyParams(digest);
        int msgLen = message.length;
        int emLen = (outputLen1 + 7) / 8; // ceil

        // A negative saltLength means one digest length, read as getBlockSize(hash)/8 bytes.
        if (saltLength < 0) saltLength = CryptoUtils.getBlockSize(hash) / 8;

        if (emLen < message.length + saltLength + 2 || signatureData[signatureData.length - 1] != (byte) 0xbc)
            return false;
        else
        {
            // bits is the number of used bits in the first byte. For a 2048-bit modulus it is 7,
            // so the mask 0xff << 7 requires the top bit of byte 0 to be clear.
            int bits = (modulus.bitLength() - 1) & 0x7;

            if ((signatureData[0] & (int) (0xff << bits)) != 0) return false;
        }

        // Block layout is maskedDB (maskLen bytes), then H (msgLen bytes), then 0xbc. For a
        // 2048-bit key with a 32-byte hash, maskLen is 223.
        int maskLen = emLen - msgLen - 1;
        byte[] gen = new byte[maskLen];
        byte[] src = new byte[msgLen];
        System.arraycopy(signatureData, 0, gen, 0, maskLen);
        System.arraycopy(signatureData, maskLen, src, 0, msgLen);

        KeyStreamGenerator mgf = new KeyStreamGenerator();

        try
        {
            mgf.setAlgorithm(generator);
        }
        catch (Exception e)
        {
            throw new CryptoException(e.getMessage());
        }
        // The mask is generated from H and XORed with maskedDB to recover DB.
        byte[] bitMask = mgf.transform(src, maskLen);
        byte[] data = new byte[maskLen];

        for (int x = 0; x < maskLen; x++)
        {
            data[x] = (byte) (gen[x] ^ bitMask[x]);
        }

        final int MAX = modulus.bitLength() - 1;
        int nb = 7 & MAX;
        int i;
        // Clears the bits above the modulus width, as encodePss did before masking, so they cannot
        // hide a forged separator.
        if (nb > 0) data[0] &= (byte) (255 >> (8 - nb));
        i = 0;
        // Skips the zero padding and stops one byte before the end. The next byte must be 0x01.
        while (data[i] == 0 && i < (maskLen - 1))
            ++i;
        if (data[i] != 1) return false;
        // When a positive salt length is expected, the bytes after the separator must match it
        // exactly. In the example above the separator sits at index 190, leaving 32 salt bytes.
        if (saltLength > 0 && (maskLen - (i + 1)) != saltLength) return false;

        // The salt is taken from the end of DB. With saltLength 0 it is empty.
        salt = new byte[saltLength];
        System.arraycopy(data, (data.length - saltLength), salt, 0, saltLength);
        byte[] zeroes = { 0, 0, 0, 0, 0, 0, 0, 0 };
        msgLen = message.length;
        byte[] digestBytes = new byte[msgLen];

        // reset is needed because the engine from toKeyParams may be a shared or reused instance
        // that still holds earlier input.
        hash.reset();
        hash.update(zeroes, 0, zeroes.length);
        System.arraycopy(zeroes, 0, digestBytes, 0, zeroes.length);
        hash.update(message, 0, message.length);
        System.arraycopy(message, 0, digestBytes, 0, message.length);
        hash.finish(salt, 0, salt.length);
        byte[] digestBytes2 = hash.result;
        boolean valid = true;
        // Compares msgLen bytes of the recomputed hash with H taken from the block.
        for (i = 0; i < digestBytes.length; i++)
        {
            if (src[i] != digestBytes2[i])
            {
                valid = false;
                break;
            }
        }
        return valid;
    }

    /**
     * RSASSA-PSS encoding followed by the private-key operation.
     *
     * @param data
     *    data to encode
     * @param key
     *    digest name or digest instance
     * @param generator
     *    mask generation algorithm name
     * @param saltLength
     *    the length of salt to add to the pre-digested
     *    data before hashing; negative selects the digest size
     * @param random
     *    source of the salt bytes
     * @throws CryptoException
     */
    public final byte[] encodePss(byte[] data, Object key, String generator, int saltLength, ByteSink random) throws CryptoException
    {
        byte[] salt = null;

        if (generator == null || generator.length() == 0) throw new MessageException(TripleFormatter.wrapTriple(979, 11, 123));

        if (data == null) throw new MessageException(TripleFormatter.wrapTriple(990, 7, 91));

        if (!(modulus != null)) throw new CryptoException(TripleFormatter.wrapTriple(997, 23, 50));

        int outputLen1 = modulus.bitLength() - 1;

        TransformBase hash = toKeyParams(key);
        int emLen = (outputLen1 + 7) / 8; // ceil

        // Same salt-length default as verifyPssSignature: one digest length when saltLength is
        // negative.
        if (saltLength < 0) saltLength = CryptoUtils.getBlockSize(hash) / 8;

        // Space is needed for H, the salt, the 0x01 separator and the 0xbc trailer.
        if (emLen < data.length + saltLength + 2) throw new CryptoException(TripleFormatter.wrapTriple(1020, 34, 101));
        // Salt bytes come from the caller's ByteSink through CryptoUtils.nextBytes.
        if (saltLength > 0) salt = CryptoUtils.nextBytes(random, saltLength);
        else
        {
            salt = emptyBytes;
        }

        // H = Hash(8 zero bytes || data || salt)
        byte[] digestBytes = new byte[data.length];
        byte[] zeroes = { 0, 0, 0, 0, 0, 0, 0, 0 };

        hash.update(zeroes, 0, zeroes.length);
        System.arraycopy(zeroes, 0, digestBytes, 0, zeroes.length);
        hash.update(data, 0, data.length);
        System.arraycopy(data, 0, digestBytes, 0, data.length);
        hash.finish(salt, 0, salt.length);

        byte[] digestBytes2 = hash.result;
        // maskedDB = (PS || 0x01 || salt) ^ mask(H); EM = maskedDB || H || 0xbc
        int maskLen = emLen - data.length - 1;
        KeyStreamGenerator mgf = new KeyStreamGenerator();

        try
        {
            mgf.setAlgorithm(generator);
        }
        catch (Exception e)
        {
            throw new CryptoException(e.getMessage());
        }
        byte[] bitMask = mgf.transform(digestBytes2, maskLen);
        byte[] data1 = new byte[maskLen];

        // DB is zeros, then 0x01, then the salt at the end. Example: with maskLen 223 and a
        // 32-byte salt, padding is 191, so 0x01 sits at 190 and the salt fills 191..222.
        int x1 = saltLength;
        int padding = data1.length - x1;
        byte ones = (byte) 1;
        data1[padding - 1] = ones;
        System.arraycopy(salt, 0, data1, padding, saltLength);

        byte[] data2 = new byte[maskLen];

        for (int x2 = 0; x2 < maskLen; x2++)
        {
            data2[x2] = (byte) (data1[x2] ^ bitMask[x2]);
        }

        // Clears the unused high bits of the first byte so the encoded value stays below the
        // modulus; with a 2048-bit key nb is 7 and only the top bit is cleared.
        final int MAX = ((modulus.bitLength() - 1) & 0x7);
        int nb = MAX;
        if (nb > 0)
        {
            byte ff = (byte) (255 >> (8 - nb));
            data2[0] = (byte) (ff & data2[0]);
        }
        // maskedDB || H || 0xbc. This equals emLen bytes when the hash output is as long as data.
        int length = data2.length + digestBytes2.length + 1;
        byte[] result = new byte[length];

        System.arraycopy(data2, 0, result, 0, data2.length);
        System.arraycopy(digestBytes2, 0, result, data2.length, digestBytes2.length);

        result[length - 1] = (byte) 0xbc;

        // Signs with the private key, then left-pads to the modulus byte length.
        byte t[] = modPowCrt(result);

        return padToLength(t, ((modulus.bitLength() + 7) / 8));
    }

    /**
     * Verifies a PKCS#1 signature. When useRandomizedSignatureSchemes is set, the whole check goes
     * to verifyPssSignature. Otherwise it recovers the block with the public exponent and checks
     * 00 01, FF padding, a 00 separator, the DigestInfo header and finally the hash bytes in data.
     * With oidMode the header must match the prefix byte for byte; without it, isDigestInfoHeader
     * also accepts the header without its NULL parameters. Mismatches return false.
     */
    public boolean verifyPkcs1(byte[] data, String digest, byte[] signature, boolean useRandomizedSignatureSchemes, String generator, int saltLength, boolean oidMode)
            throws CryptoException
    {
        if (useRandomizedSignatureSchemes)
        {
            return verifyPssSignature(data, digest, generator, signature, saltLength);
        }
        // The prefix lookup runs before the null checks, so an unknown digest name throws
        // CryptoException even when data is null.
        byte[] algorithmId = digestInfoPrefix(digest);
        int i = 0;

        if (data == null) throw new MessageException(TripleFormatter.wrapTriple(1155, 7, 13));

        if (signature == null) throw new MessageException(TripleFormatter.wrapTriple(1162, 12, 118));

        if (data.length != algorithmId[algorithmId.length - 1])
            throw new CryptoException(TripleFormatter.wrapTriple(1174, 18, 43));

        if (!(modulus != null)) throw new CryptoException(TripleFormatter.wrapTriple(1192, 23, 19));

        int modulusLength = ((modulus.bitLength() + 7) / 8);

        if (modulusLength < algorithmId.length + data.length + 11)
            throw new CryptoException(TripleFormatter.wrapTriple(1215, 37, 61));

        byte[] signatureData = padToLength(rawDecrypt(signature), modulusLength);

        // The block type must be 00 01, the signature form.
        if (signatureData[0] != 0x0 || signatureData[1] != (byte) 0x01) return false;

        // otherPadLength is the index where the 00 separator sits when the full prefix is present;
        // every byte from index 2 up to it must be FF.
        int otherPadLength = modulusLength - algorithmId.length - data.length - 1;

        int padLength = 2;

        for (padLength = 2; padLength < otherPadLength; padLength++)
        {
            if (signatureData[padLength] != (byte) 0xff)
            {
                return false;
            }
        }
        // Strict path: the separator, then every prefix byte, must appear exactly where
        // pkcs1Type1Pad placed them.
        if (oidMode && algorithmId != emptyLabel)
        {
            if (signatureData[padLength++] != (byte) 0x00)
            {
                return false;
            }
            for (i = 0; i < algorithmId.length; ++i, ++padLength)
            {
                if (algorithmId[i] != signatureData[padLength]) return false;
            }
        }
        else
        {
            // accept the expected algorithm's DigestInfo also without its NULL parameters (two more padding bytes)
            int dataStart = padLength + 1 + algorithmId.length;
            // dataStart is fixed by the modulus and hash lengths. Extra FF bytes are allowed only
            // until dataStart, and a 00 must come before it.
            while (padLength < dataStart && signatureData[padLength] == (byte) 0xff)
            {
                padLength++;
            }
            if (padLength >= dataStart || signatureData[padLength++] != (byte) 0x00) return false;
            // For emptyLabel, the single 00 must fall directly before the hash. This lines up with
            // pkcs1Type1Pad, which puts 00 at modulusLength - source.length - 1.
            if (algorithmId == emptyLabel)
            {
                if (padLength != dataStart) return false;
            }
            else if (!isDigestInfoHeader(signatureData, padLength, dataStart, algorithmId, data.length))
            {
                return false;
            }
            padLength = dataStart;
        }

        // In both paths padLength now equals modulusLength - data.length, so the hash must fill
        // the tail of the block.
        for (i = 0; i < data.length; ++i, ++padLength)
        {
            if (data[i] != signatureData[padLength]) return false;
        }
        return true;
    }

    /**
     * Checks that em[start, end) is a DigestInfo for algorithmId holding a hashLength-byte hash,
     * with or without the two NULL parameter bytes.
     */
    private static boolean isDigestInfoHeader(byte[] em, int start, int end, byte[] algorithmId, int hashLength)
    {
        int infoLen = end - start;
        // oidEnd lies algorithmId[5] bytes after start + 6. Bytes from start + 4 up to oidEnd must
        // equal the same offsets in algorithmId.
        int oidEnd = start + 6 + algorithmId[5];
        if (infoLen < 6 || oidEnd > end - 2) return false;
        for (int i = start + 4; i < oidEnd; i++)
        {
            if (em[i] != algorithmId[i - start]) return false;
        }
        // Either the OCTET STRING header follows the OID directly, or a 05 00 NULL comes first.
        // Both SEQUENCE length bytes must agree with infoLen; for example, dropping the NULL
        // shortens infoLen by 2 and both lengths must shrink by 2 to match.
        return (oidEnd == end - 2 || (oidEnd == end - 4 && em[oidEnd] == 0x05 && em[oidEnd + 1] == 0x00))
                && em[start] == 0x30 && (em[start + 1] & 0xff) == infoLen - 2 + hashLength
                && em[start + 2] == 0x30 && (em[start + 3] & 0xff) == infoLen - 6
                && em[end - 2] == 0x04 && (em[end - 1] & 0xff) == hashLength;
    }

    /**
     * Pads data and applies the public exponent via rawDecrypt. With useOAEPEncoding it builds 00
     * || maskedSeed || maskedDB. Otherwise it builds the v1.5 block 00 02 nonzero-random 00 data.
     * Either way the output is the modulus byte length, and decryptPadded reverses it.
     */
    public byte[] encryptPadded(byte[] data, boolean useOAEPEncoding, byte[] optionalLabel, Object digest, String generator) throws CryptoException
    {
        if (useOAEPEncoding)
        {
            SecureRandomSource2 random = new SecureRandomSource2();
            if (data == null) throw new MessageException(TripleFormatter.wrapTriple(581, 3, 10));

            if (!(modulus != null)) throw new CryptoException(TripleFormatter.wrapTriple(584, 23, 89));

            byte[] seed = null;
            byte[] db = null;
            // With no digest, the hash length defaults to 20 bytes; a given digest sets it to
            // getBlockSize/8.
            int seedMaskLen = 20;
            TransformBase cache = null;

            if (digest != null)
            {
                cache = toKeyParams(digest);
                seedMaskLen = CryptoUtils.getBlockSize(cache) / 8;
            }

            int keyBytes = (modulus.bitLength() + 7) / 8;

            // Example: a 256-byte modulus and a 32-byte hash allow at most 256 - 64 - 2 = 190 data
            // bytes.
            if (data.length > keyBytes - 2 * seedMaskLen - 2)
                throw new CryptoException(TripleFormatter.wrapTriple(607, 17, 18));

            db = new byte[keyBytes - seedMaskLen - 1];

            byte[] lHash = null;
            // A non-empty label is hashed with the chosen digest, or with Sha1Digest when none was
            // given. An empty or null label uses the fixed array for the hash length.
            if (optionalLabel != null && optionalLabel.length > 0)
            {
                if (cache != null) lHash = cache.transformAll(optionalLabel);
                else
                    lHash = new Sha1Digest().transformAll(optionalLabel);
            }
            else
            {
                switch (seedMaskLen)
                {
                    case 20:
                        lHash = sha1Digest;
                        break;
                    case 64:
                        lHash = sha512Digest;
                        break;
                    case 32:
                        lHash = sha256Digest;
                        break;
                    case 28:
                        lHash = sha224Digest;
                        break;
                    case 48:
                        lHash = sha384Digest;
                        break;
                    default:
                        lHash = sha1Digest;
                }
            }

            // DB is lHash, then zeros, then 0x01, then data. Example: with keyBytes 256, a 32-byte
            // hash and 100 data bytes, DB has 223 bytes, 0x01 lands at 122 and data fills
            // 123..222.
            System.arraycopy(lHash, 0, db, 0, lHash.length);
            int pos = 0 + seedMaskLen;
            pos += keyBytes - data.length - 2 * seedMaskLen - 2;
            db[pos++] = (byte) 1;
            System.arraycopy(data, 0, db, pos, data.length);

            KeyStreamGenerator mgf = new KeyStreamGenerator();

            // The mask algorithm is set only for a non-empty generator; otherwise
            // KeyStreamGenerator keeps whatever it starts with.
            if (!ByteUtil.isEmpty(generator))
            {
                try
                {
                    mgf.setAlgorithm(generator);
                }
                catch (Exception e)
                {
                    throw new CryptoException(e.getMessage());
                }
            }
            // A fresh random seed per call makes equal inputs encrypt to different outputs.
            seed = CryptoUtils.nextBytes(random, seedMaskLen);

            // The seed masks DB, and then the masked DB masks the seed. decryptPadded undoes these
            // two steps in reverse order.
            byte[] dbMask = mgf.transform(seed, db.length);
            for (int i = 0; i < db.length; i++)
            {
                db[i] ^= dbMask[i];
            }
            byte[] seedMask = mgf.transform(db, seedMaskLen);

            for (int i = 0; i < seedMaskLen; i++)
            {
                seed[i] ^= seedMask[i];
            }

            // Byte 0 stays zero so the encoded value is below the modulus.
            byte[] buf = new byte[keyBytes];

            System.arraycopy(seed, 0, buf, 1, seedMaskLen);
            System.arraycopy(db, 0, buf, 1 + seedMaskLen, db.length);

            return rawDecrypt(buf);
        }
        else
        {
            SecureRandomSource2 random = new SecureRandomSource2();

            if (data == null) throw new MessageException(TripleFormatter.wrapTriple(624, 3, 20));

            if (!(modulus != null)) throw new CryptoException(TripleFormatter.wrapTriple(627, 23, 28));

            int keyBytes = (modulus.bitLength() + 7) / 8;

            // Leaves room for 00 02, at least eight random bytes and the 00 separator.
            if (data.length > keyBytes - 11)
                throw new CryptoException(TripleFormatter.wrapTriple(650, 17, 84));

            byte[] a = new byte[keyBytes];

            a[1] = (byte) 0x02;

            // Requests keyBytes - data.length - 3 random bytes from index 2. Example: with
            // keyBytes 128 and 16 data bytes, indices 2..110 are random, 111 is the separator and
            // data fills 112..127.
            CryptoUtils.fillSecureRandom(a, 2, (keyBytes - data.length - 3));
            int pos = (keyBytes - data.length - 1);
            // Replaces zero padding bytes with 1 so the first zero after index 1 is the separator.
            for (int i = 2; i < pos; i++)
            {
                if (a[i] == 0) a[i] = 1;
            }
            System.arraycopy(data, 0, a, (a.length - data.length), data.length);
            return rawDecrypt(a);
        }
    }

    /**
     * Applies the private key with modPowCrt and removes the padding made by encryptPadded. The
     * OAEP settings, meaning the digest, label and generator, must match the ones used to encrypt.
     * Padding failures throw CryptoException rather than return a value.
     */
    public byte[] decryptPadded(byte[] data, boolean useOAEPEncodingg, byte[] optionalLabel, Object digest, String generator) throws CryptoException
    {
        if (useOAEPEncodingg)
        {
            if (data == null) throw new MessageException(TripleFormatter.wrapTriple(393, 3, 13));

            if (!(modulus != null)) throw new CryptoException(TripleFormatter.wrapTriple(396, 23, 49));

            int seedMaskLen = 20;
            TransformBase cache = null;

            if (digest != null)
            {
                cache = toKeyParams(digest);
                seedMaskLen = CryptoUtils.getBlockSize(cache) / 8;
            }

            int keyBytes = (modulus.bitLength() + 7) / 8;

            // The modulus must hold the seed, the label hash, the leading zero byte and the 0x01
            // separator.
            if (keyBytes < 2 * seedMaskLen + 2)
                throw new CryptoException(TripleFormatter.wrapTriple(419, 18, 112));

            // modPowCrt drops leading zero bytes, so the copy below puts the result back at full
            // modulus length before fixed offsets are read.
            byte[] a = modPowCrt(data);

            if (a.length > keyBytes) throw new CryptoException(TripleFormatter.wrapTriple(437, 27, 19));

            byte[] b = new byte[keyBytes];
            System.arraycopy(a, 0, b, (b.length - a.length), a.length);

            KeyStreamGenerator mgf = new KeyStreamGenerator();

            if (!ByteUtil.isEmpty(generator))
            {
                try
                {
                    mgf.setAlgorithm(generator);
                }
                catch (Exception e)
                {
                    throw new CryptoException(e.getMessage());
                }
            }

            // buf takes maskedDB from after the zero byte and the seed; bytes 1..seedMaskLen of b
            // hold the masked seed.
            byte[] buf = new byte[keyBytes - seedMaskLen - 1];

            System.arraycopy(b, seedMaskLen + 1, buf, 0, buf.length);
            // Reverses encryptPadded: maskedDB unmasks the seed, and the seed then unmasks DB.
            byte[] seedMask = mgf.transform(buf, seedMaskLen);
            byte[] seed = new byte[seedMaskLen];

            for (int i = 0; i < seedMaskLen; i++)
            {
                seed[i] = (byte) (b[i + 1] ^ seedMask[i]);
            }

            byte[] dbMask = mgf.transform(seed, buf.length);

            for (int i = 0; i < buf.length; i++)
            {
                buf[i] ^= dbMask[i];
            }

            // z gathers every check through OR instead of returning early. It must end as zero:
            // byte 0 zero, the label hash matching and a 0x01 separator.
            int z = (int) b[0];
            byte[] ld = null;
            if (optionalLabel != null && optionalLabel.length > 0)
            {
                if (cache != null) ld = cache.transformAll(optionalLabel);
                else
                    ld = new Sha1Digest().transformAll(optionalLabel);
            }
            else
            {
                switch (seedMaskLen)
                {
                    case 20:
                        ld = sha1Digest;
                        break;
                    case 64:
                        ld = sha512Digest;
                        break;
                    case 32:
                        ld = sha256Digest;
                        break;
                    case 28:
                        ld = sha224Digest;
                        break;
                    case 48:
                        ld = sha384Digest;
                        break;
                    default:
                        ld = sha1Digest;
                }
            }
            // Compares the leading label-hash bytes of DB with the expected value.
            for (int i = 0; i < seedMaskLen; i++)
            {
                z |= buf[i] ^ ld[i];
            }

            //
            // find the data block
            //
            int x;
            // Skips the zero padding after the label hash. The bound stops at the last byte of
            // buf, so buf[x] below stays in range.
            for (x = seedMaskLen; x < keyBytes - seedMaskLen - 2 && buf[x] == 0; x++)
                ;
            z |= buf[x++] ^ 1;
            // Any failed check throws the same exception, after all of them have been evaluated.
            if (z != 0) throw new CryptoException(TripleFormatter.wrapTriple(464, 27, 122));

            // The message is everything after the 0x01. In the encryptPadded example, x becomes
            // 123 and 100 bytes are returned.
            byte[] result = new byte[buf.length - x];
            System.arraycopy(buf, x, result, 0, result.length);

            return result;
        }
        else
        {
            if (data == null) throw new MessageException(TripleFormatter.wrapTriple(491, 3, 105));
            if (!(modulus != null)) throw new CryptoException(TripleFormatter.wrapTriple(494, 23, 70));

            int keyBytes = (modulus.bitLength() + 7) / 8;

            // 11 bytes are the v1.5 minimum: 00 02, eight padding bytes and the separator.
            if (keyBytes < 11) throw new CryptoException(TripleFormatter.wrapTriple(517, 37, 90));

            // The leading 00 of the block is stripped by modPowCrt, so a[0] holds the block-type
            // byte.
            byte[] a = modPowCrt(data);

            if (a.length > keyBytes)
                throw new CryptoException(TripleFormatter.wrapTriple(554, 27, 88));

            // A first byte above 2 is rejected.
            int upper = (a[0] & 0xff);
            if (upper > 2) throw new CryptoException(decryptionError);

            int i = 1;

            // Looks for the first zero byte, which is the separator before the data.
            while (i < a.length && a[i] != 0)
            {
                i++;
            }
            // Index 9 or later means at least eight padding bytes (indices 1..8). Having no
            // separator at all is also an error.
            if (i < 9) throw new CryptoException(decryptionError);
            if (i == a.length) throw new CryptoException(decryptionError);

            int skip = i + 1;
            int y = a.length - skip;
            byte[] b = new byte[y];
            System.arraycopy(a, skip, b, 0, y);

            return b;
        }
    }

    /**
     * Shared message for the v1.5 decryption failures in decryptPadded.
     */
    public static final String decryptionError = TripleFormatter.wrapTriple(0, 126, 117);

}
