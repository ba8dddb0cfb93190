/*
 * Collects static cryptographic helpers that send each request to one of two back ends. When
 * CryptoProvider.isLegacy() is true, work goes to AsymmetricCrypto objects and the JCA
 * (SecretKeyFactory, Signature); otherwise it goes to RsaEngine, RsaSignatureVerifier and
 * EdDsaSigner objects and a hand-written PBKDF2. Key objects are told apart by class
 * (RsaKeyParams2, DsaKeyParams, KeyBundle2). Each helper takes a descriptor from getKeyFactory,
 * loads the key into it and calls its sign, verify, wrap or unwrap step. Key generation, DER
 * signature encoding and parsing, key-array length normalising and prime searches complete the
 * set; most objects come from the shared CryptoProvider.current, and failures are mostly rethrown
 * unchecked through sneakyThrow.
 */
package app.format;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Random;
import java.util.regex.Matcher;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;


public class CryptoUtils {
    /**
     * Shared compiled pattern used by parseKey and parseSizedKey; only capture group 1 of a match
     * is passed on to the provider, so any edit to the pattern must keep the wanted text in the
     * first group.
     */
    public static PatternWrapper keyPattern = new PatternWrapper(StringDecoder2.decode(0, 239, 28), 4);

    /**
     * Chooses the PBKDF2 implementation by provider mode: the legacy path hands the password as
     * chars to the JCA, the other path encodes it as UTF-8 bytes for pbkdf2Manual; both return
     * keyLength bytes.
     */
    public static byte[] deriveKeyPbkdf2(int iterations, String algorithm, String password, byte[] salt, int keyLength) throws LicenseException {
        if (CryptoProvider.isLegacy()) return pbkdf2Jce(iterations, algorithm, password.toCharArray(), salt, keyLength);
        else return pbkdf2Manual(iterations, algorithm, ByteUtil.stringToBytesUtf8(password), salt, keyLength);
    }

    /**
     * PBKDF2 built by hand: each output block is the XOR of an iterated chain of keyed transforms
     * over the salt plus a block counter, and the blocks are concatenated and truncated to
     * keyLength bytes.
     */
    public static byte[] pbkdf2Manual(int iterations, String algorithm, byte[] password, byte[] salt, int keyLength) {
        // The BufferState fields are reused as plain holders: writePos carries the key length in
        // bits, readPos the iteration count and output the salt, and they are read straight back
        // below.
        BufferState state = new BufferState();
        state.label = algorithm;
        state.writePos = keyLength * 8;
        state.input = password;
        state.readPos = iterations;
        state.output = salt;

        // A fresh keyed transform per call; it is reset and re-keyed with the password before
        // every step, so no state leaks between blocks.
        BinaryValue prf = getBinaryValue(algorithm);

        byte[] P = state.input;
        byte[] S = state.output;
        int c = state.readPos;
        // Converts the bit length stored above back to bytes, so dkLen equals keyLength.
        int dkLen = state.writePos / 8;
        // getBlockSize reports bits, hence the division by 8 to get the per-step output length in
        // bytes.
        int hLen = getBlockSize(prf) / 8;
        state.data = new byte[dkLen];

        // Upper bound on the derived length, (2^32 - 1) blocks of hLen bytes, because the block
        // counter is written as a 4-byte value.
        if (dkLen > (Math.pow(2, 32) - 1) * hLen) {
            throw new CryptoException(200, IntTripleFormatter.formatTriple16(8, 20, 96));
        }

        // A null password or salt is treated as an empty array rather than failing.
        if (P == null) {
            P = BufferState.EMPTY_BYTES;
        }
        if (S == null) {
            S = BufferState.EMPTY_BYTES;
        }

        /*
         * Let l be the number of hLen-octet blocks in the derived key,
         * rounding up:
         *           l = CEIL (dkLen / hLen)
         */
        int l = dkLen / hLen + (dkLen % hLen > 0 ? 1 : 0);

        // Holds all l full blocks; the last block may overshoot dkLen and the surplus is cut off
        // at the final copy.
        byte T[] = new byte[l * hLen];
        int ti_offset = 0;
        // Block numbers start at 1, so the first block mixes in the counter bytes 00 00 00 01.
        for (int i = 0; i < l; i++) {
            int count = i + 1;
            // Builds the first chain input as salt followed by the 4-byte counter; later steps
            // replace u with the previous output.
            byte u[] = new byte[(S.length + 4)];
            System.arraycopy(S, 0, u, 0, S.length);
            // The counter is written big-endian; for count 258 the four bytes are 00 00 01 02.
            u[S.length + 0] = (byte)((count & 0xff000000) >> 24);
            u[S.length + 1] = (byte)((count & 0x00ff0000) >> 16);
            u[S.length + 2] = (byte)((count & 0x0000ff00) >> 8);
            u[S.length + 3] = (byte)(count & 0x000000ff);
            int len = getBlockSize(prf) / 8;
            byte t[] = new byte[len];
            // Runs the chain c times; with an iteration count of 0 or less the loop never runs and
            // the block stays all zeros.
            for (int j = 0; j < c; j++) {
                // Reset then set the password as the key before feeding the previous output, so
                // each step is a keyed transform of just the last result.
                prf.reset();
                prf.setValue(P);
                prf.finish(u, 0, u.length);
                u = prf.result;
                // Accumulates the running XOR of every chain output; t starts as zeros, so after
                // one step it equals the first output.
                for (int k = 0; k < len; k++) {
                    t[k] ^= u[k];
                }
            }
            // Blocks are laid out back to back at multiples of hLen.
            System.arraycopy(t, 0, T, ti_offset, len);
            ti_offset += hLen;
        }
        // Truncates to the requested size: for dkLen 40 and hLen 32, l is 2, T holds 64 bytes and
        // only the first 40 are returned.
        System.arraycopy(T, 0, state.data, 0, dkLen);
        return state.data;
    }

    /**
     * JCA-based PBKDF2 used in legacy mode; the factory name is a decoded prefix joined with the
     * algorithm, looked up from a named provider.
     */
    public static byte[] pbkdf2Jce(int iterations, String algorithm, char[] password, byte[] salt, int keyLength) throws LicenseException {
        // Passwords shorter than 14 characters are refused before the JCA is reached; the message
        // carries the actual length.
        if (password.length < 14) throw new LicenseException(
                ConfigLoader.completeMessage(886, 7, 65, new StringBuilder().append(StringDecoder2.decode(769, 117, 85)).append(password.length)));
        try {
            // PBEKeySpec takes the key length in bits, so keyLength bytes becomes keyLength * 8.
            return SecretKeyFactory.getInstance(StringDecoder2.decode(893, 10, 93) + algorithm, StringDecoder2.decode(903, 6, 1))
                    .generateSecret(new PBEKeySpec(password, salt, iterations, keyLength * 8)).getEncoded();
        } catch (Exception e) {
            // Any JCA failure, such as an unknown algorithm or provider, surfaces as a
            // LicenseException carrying only the original message.
            throw new LicenseException(e.getMessage());
        }
    }

    /**
     * Left-pads with zeros or trims leading bytes so a big-endian value fits targetLen bytes; null
     * passes through unchanged.
     */
    public static byte[] resizeArray(int targetLen, byte[] in) {
        if (in == null) {
            return null;
        }
        // Example: targetLen 4 with {01,02} gives deltaLen 2 and {00,00,01,02}; targetLen 2 with
        // {00,00,01,02} gives deltaLen -2 and keeps the last two bytes {01,02}.
        int deltaLen = targetLen - in.length;
        if (deltaLen != 0) {
            int newLength = in.length + deltaLen;
            byte[] out = new byte[newLength];
            if (deltaLen > 0) {
                // Pad
                System.arraycopy(in, 0, out, deltaLen, in.length);
            } else {
                // Trim
                System.arraycopy(in, -deltaLen, out, 0, newLength);
            }
            return out;
        }
        // When the length already matches, the same array instance is returned, not a copy.
        return in;
    }

    /**
     * Produces a signature over data with the given key and hash algorithm name, whatever the
     * method name suggests.
     */
    public static byte[] encrypt(Object keyObj, byte[] data, String algorithm) {
        try {
            // Legacy path: the descriptor type is picked from the key class, with one default used
            // when the key is neither DsaKeyParams nor KeyBundle2.
            if (CryptoProvider.isLegacy()) {
                String type = StringDecoder2.decode(458, 3, 83);
                if (keyObj instanceof DsaKeyParams) type = StringDecoder2.decode(461, 3, 100);
                else if (keyObj instanceof KeyBundle2) type = StringDecoder2.decode(464, 5, 84);
                AsymmetricCrypto ck = (AsymmetricCrypto) getKeyFactory(type);
                ck.loadKey(keyObj);
                try {
                    ck.initSignature(algorithm, true, false, -1);
                    ck.updateSignature(data, 0, data.length);
                    return ck.sign();
                } catch (CryptoException e) {
                    throw new LicenseException(e.getMessage());
                }
            } else {
                // A KeyBundle2 that holds a secret and comes with no algorithm name is signed
                // through EdDsaSigner directly instead of the hash-then-sign route below.
                if (keyObj instanceof KeyBundle2) {
                    KeyBundle2 ko = (KeyBundle2) keyObj;
                    if (ko.hasSecret() && ByteUtil.isEmpty(algorithm)) {
                        EdDsaSigner it = (EdDsaSigner) getKeyFactory(StringDecoder2.decode(469, 5, 15));
                        it.disposed = false;
                        it.setPublicKey(ko);
                        // If the loaded key keeps its secret the message is signed as is;
                        // otherwise a SHA-1 hash of the data is signed.
                        return it.key.hasSecret() ? it.signInternal(data) : it.sign(new Sha1Digest().transformAll(data));
                    }
                }
                // Hashes data with the named engine first, then signs the hash with PKCS#1-style
                // settings: no PSS, the same name for the mask function, default salt length and
                // the trailer field on.
                return encryptRaw(keyObj, getEngine(algorithm).transformAll(data), algorithm, false);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Thin wrapper over sign that reuses algo as the mask function name, keeps the default salt
     * length (-1), asks for raw rather than DER output and keeps the trailer field.
     */
    public static byte[] encryptRaw(Object key, byte[] hashBytes, String algo, boolean isPss) {
        return sign(key, hashBytes, algo, isPss, algo, -1, false, true);
    }

    /**
     * Signs an already computed digest; the key class selects RSA (PKCS#1 v1.5 or PSS), the
     * DsaKeyParams prime-field scheme, or EdDsaSigner, and the flags control padding, DER output
     * and the hash prefix.
     */
    public static byte[] sign(Object keyObj, byte[] digest, String hashName, boolean isPss, String mgfName, int saltLen, boolean derEncoded, boolean trailerField) {
        try {
            if (CryptoProvider.isLegacy()) {
                String type = StringDecoder2.decode(474, 3, 86);
                if (keyObj instanceof DsaKeyParams) type = StringDecoder2.decode(477, 3, 67);
                else if (keyObj instanceof KeyBundle2) type = StringDecoder2.decode(480, 5, 122);
                AsymmetricCrypto ck = (AsymmetricCrypto) getKeyFactory(type);
                ck.loadKey(keyObj);
                try {
                    // The JCA Signature object is created once and cached on the descriptor; it is
                    // re-initialised with the private key on every call.
                    if (ck.signer == null) {
                        ck.signer = Signature.getInstance(StringDecoder.decode(500, 8, 18) + ck.algorithm, StringDecoder.decode(508, 6, 55));
                    }
                    ck.signer.initSign(ck.privateKey);
                    // For one particular algorithm the digest tag for hashName is fed before the
                    // digest, so a pre-computed hash is signed as if it were a full encoded block;
                    // PSS is refused on this path.
                    if (ck.algorithm.equals(StringDecoder.decode(514, 3, 42))) {
                        if (isPss) throw new LicenseException(StringDecoder.decode(517, 41, 62));
                        ck.signer.update(ck.selectDigestTag(hashName));
                    }
                    ck.signer.update(digest);
                    byte[] sigBytes = ck.signer.sign();
                    // For one algorithm with keyFormat 0 the JCA output is passed through
                    // EdDsaSigner.reduceBytes with the curve index instead of being returned as
                    // is.
                    if (ck.algorithm.equals(StringDecoder.decode(558, 5, 69)) && ck.keyFormat == 0) {
                        return EdDsaSigner.reduceBytes(sigBytes, ck.curveIndex);
                    } else {
                        return sigBytes;
                    }
                } catch (Exception e) {
                    throw new LicenseException(e.getMessage());
                }
            } else {
                byte[] modExpResult;
                // RSA in the non-legacy path: the padding block is built here, the trailerField
                // flag deciding whether the hash-specific prefix or an empty prefix goes in front
                // of the digest.
                if (keyObj instanceof RsaKeyParams2) {

                    RsaEngine rsa = (RsaEngine) getKeyFactory(StringDecoder2.decode(485, 3, 69));
                    rsa.loadKeyParameters((RsaKeyParams2) keyObj);
                    if (trailerField) {
                        // PSS draws its salt from a new SecureRandomSource2; the non-PSS branch
                        // pads with block type 1 around the DigestInfo prefix for hashName.
                        modExpResult = isPss ? rsa.encodePss(digest, hashName, mgfName, saltLen, new SecureRandomSource2())
                                : rsa.pkcs1Type1Pad(digest, RsaEngine.digestInfoPrefix(hashName));
                    } else {
                        modExpResult = isPss ? rsa.encodePss(digest, RsaEngine.emptyBytes, mgfName, saltLen, new SecureRandomSource2())
                                : rsa.pkcs1Type1Pad(digest, RsaEngine.emptyBytes);
                    }

                } else if (keyObj instanceof DsaKeyParams) {

                    RsaSignatureVerifier eg = (RsaSignatureVerifier) getKeyFactory(StringDecoder2.decode(488, 3, 0));
                    eg.loadKey((DsaKeyParams) keyObj);
                    // keyBits is used here only as an output-format switch: 1 selects DER encoding
                    // of the two signature halves, 0 keeps the raw concatenation.
                    if (derEncoded) {
                        eg.keyBits = 1;
                    }
                    // A null digest is refused before any arithmetic, since it would otherwise
                    // fail inside the BigInteger constructor.
                    if (digest == null) {
                        throw new MessageException(StringDecoder2.decodeMessage(125, 7, 32));
                    }
                    // Only hash names from the fixed list are accepted; any other name, including
                    // null, aborts signing.
                    boolean knownHash = hashName != null && (hashName.equals(StringDecoder2.decodeMessage(132, 4, 84))
                            || hashName.equals(StringDecoder2.decodeMessage(136, 13, 57))
                            || hashName.equals(StringDecoder2.decodeMessage(149, 6, 69)) || hashName.equals(StringDecoder2.decodeMessage(155, 22, 127))
                            || hashName.equals(StringDecoder2.decodeMessage(177, 6, 51)) || hashName.equals(StringDecoder2.decodeMessage(183, 22, 0))
                            || hashName.equals(StringDecoder2.decodeMessage(205, 6, 100)) || hashName.equals(StringDecoder2.decodeMessage(211, 22, 98))
                            || hashName.equals(StringDecoder2.decodeMessage(233, 6, 93)) || hashName.equals(StringDecoder2.decodeMessage(239, 22, 17))
                            || hashName.equals(StringDecoder2.decodeMessage(261, 9, 82)));
                    if (!knownHash) {
                        throw new LicenseException(StringDecoder2.decodeMessage(270, 74, 9));
                    }
                    // baseA and baseC must both be set: the first is the base raised to the nonce,
                    // the second the private value mixed into the second half.
                    if (eg.baseA == null) {
                        throw new LicenseException(StringDecoder2.decodeMessage(7, 23, 53));
                    }
                    if (eg.baseC == null) {
                        throw new LicenseException(StringDecoder2.decodeMessage(30, 34, 15));
                    }

                    // Both halves must have this byte length; it is the byte size of primeP, so a
                    // 160-bit primeP gives 20 bytes.
                    int pLen = eg.primeP.bitLength() / 8;
                    while (true) {
                        // Draws a fresh random nonce k each pass and rejects 0 and values not
                        // below primeP, so k always has an inverse mod primeP.
                        BigInteger p = new BigInteger(1, newRandomBytes(pLen));
                        if (p.equals(BigInteger.ZERO) || p.compareTo(eg.primeP) >= 0) {
                            continue;
                        }
                        // The whole digest is read as an unsigned big-endian number and is not
                        // shortened to the size of primeP.
                        BigInteger hash = new BigInteger(1, digest);
                        // First half: a = (baseA^k mod modulus) mod primeP.
                        BigInteger a = eg.baseA.modPow(p, eg.modulus).mod(eg.primeP);
                        // Second half: b = k^-1 * (hash + baseC * a) mod primeP.
                        BigInteger b = p.modInverse(eg.primeP).multiply(hash.add(eg.baseC.multiply(a))).mod(eg.primeP);
                        // bigIntegerToBytes drops the sign byte, so a value whose top byte is zero
                        // comes out one byte short of pLen and triggers a retry.
                        byte[] r = bigIntegerToBytes(a);
                        byte[] s = bigIntegerToBytes(b);
                        // Retry with a new nonce until both halves have the full length
                        if (r.length != pLen || s.length != pLen) {
                            continue;
                        }
                        // Raw format is r followed by s, each exactly pLen bytes; with pLen 20 the
                        // result is 40 bytes.
                        if (eg.keyBits == 0) {
                            modExpResult = new byte[r.length + s.length];
                            System.arraycopy(r, 0, modExpResult, 0, r.length);
                            System.arraycopy(s, 0, modExpResult, r.length, s.length);
                        } else if (eg.keyBits == 1) {
                            // DER form is a SEQUENCE of two INTEGERs built by encodeDerSignature.
                            modExpResult = encodeDerSignature(r, s);
                        } else {
                            throw new LicenseException(StringDecoder2.decodeMessage(64, 24, 47));
                        }
                        break;
                    }
                } else if (keyObj instanceof KeyBundle2) {
                    // EdDsaSigner keys pick one of two factory names depending on whether the
                    // bundle holds a secret.
                    KeyBundle2 ko = (KeyBundle2) keyObj;
                    boolean secret = ko.hasSecret();
                    int factoryCode = secret ? 85 : 87;
                    int start = secret ? 491 : 496;
                    EdDsaSigner it = (EdDsaSigner) getKeyFactory(StringDecoder2.decode(start, 5, factoryCode));
                    it.setPublicKey(ko);
                    // encoding 1 asks the signer for DER-encoded output, mirroring the keyBits
                    // switch above.
                    if (derEncoded) {
                        it.encoding = 1;
                    }
                    modExpResult = it.sign(digest);
                } else {
                    // Any other key class is rejected, with the key's toString in the message.
                    throw new LicenseException(ConfigLoader.completeMessage(513, 29, 102,
                            new StringBuilder().append(StringDecoder2.decode(501, 12, 80)).append(keyObj.toString())));
                }

                return modExpResult;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Runs the RSA private-key operation on in through unwrapSecret or decryptPadded; isPss
     * selects the padding variant and the three trailing nulls leave the other padding options
     * unset.
     */
    public static byte[] decryptWithPrivate(Object keyObj, byte[] in, boolean isPss) {
        try {
            // Label used in the error message when the key is not RSA; it is replaced with another
            // label for DsaKeyParams.
            String type = StringDecoder2.decode(655, 7, 111);
            if (keyObj instanceof RsaKeyParams2) {
                Descriptor blockDT = getKeyFactory(StringDecoder2.decode(662, 3, 80));
                byte[] result;
                // The branch follows the actual class of the returned descriptor rather than
                // isLegacy(), so either engine type is handled.
                if (blockDT instanceof AsymmetricCrypto) {
                    AsymmetricCrypto ck = (AsymmetricCrypto) blockDT;
                    ck.loadKey(keyObj);
                    result = ck.unwrapSecret(in, isPss, null, null, null);
                } else {
                    RsaEngine rsa = (RsaEngine) blockDT;
                    rsa.loadKeyParameters((RsaKeyParams2) keyObj);
                    result = rsa.decryptPadded(in, isPss, null, null, null);
                }
                return result;
            } else if (keyObj instanceof DsaKeyParams) {
                type = StringDecoder2.decode(665, 3, 73);
            }
            StringBuilder builder = new StringBuilder();
            ConfigLoader.appendPart(668, 11, 16, builder, type);
            // Every non-RSA key reaches this throw; the message is built from the label chosen
            // above.
            throw new LicenseException(ConfigLoader.completeMessage(679, 51, 54, builder));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Runs the named hash engine over the whole array in one call.
     */
    public static byte[] applyTransform(String algorithm, byte[] data) {
        return getEngine(algorithm).transformRange(data, 0, data.length);
    }

    /**
     * Converts to unsigned big-endian bytes: 255 gives toByteArray {00,FF} and the sign byte is
     * dropped to {FF}; zero gives {00} and ends as an empty array.
     */
    public static byte[] bigIntegerToBytes(BigInteger value) {
        return stripLeadingZero(value.toByteArray());
    }

    /**
     * Reads the stored output of a finished transform; it holds data only after the transform has
     * run.
     */
    public static byte[] getOutputBytes(TransformBase result) {
        return result.result;
    }

    /**
     * Allocates length bytes and fills them from the given source via fillFromRandom.
     */
    public static byte[] nextBytes(ByteSink source, int length) {
        byte[] data = new byte[length];
        fillFromRandom(source, data, 0, length);
        return data;
    }

    /**
     * Computes a shared secret from a private and a public key bundle; both must carry the same
     * keyType, and a null private key is refused with its own message.
     */
    public static byte[] agree(KeyBundle2 privKey, KeyBundle2 pubKey) {
        try {
            if (privKey == null) {
                throw new LicenseException(StringDecoder2.decode(909, 42, 80));
            }

            // Mixing key types is refused before any arithmetic is attempted.
            if (privKey.keyType != pubKey.keyType) {
                throw new LicenseException(StringDecoder2.decode(951, 41, 100));
            }

            byte[] out;
            if (CryptoProvider.isLegacy()) {
                out = AsymmetricCrypto.deriveSharedSecret(privKey, pubKey, null, false, false, null);
            } else {
                // In the non-legacy path the scalar comes from sourceBytes when the bundle reports
                // a known type, otherwise from privateKey, and is multiplied with the public key.
                out = EdDsaSigner.scalarMultiply(privKey.isKnownType() ? privKey.sourceBytes : privKey.privateKey, pubKey, false);
            }
            return out;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Adjusts a big-endian magnitude to minimal DER INTEGER content by adding or removing one
     * leading zero byte.
     */
    public static byte[] normalizeInteger(byte[] coordBytes) {
        byte[] result = coordBytes;
        int length = result.length;
        // A multi-byte value whose top bit is set would read as negative in DER, so a 00 byte is
        // prepended: {80,01} becomes {00,80,01}.
        boolean needsLeadingZero = length > 1 && (result[0] & 0xff) >= 0x80;
        if (needsLeadingZero) {
            byte[] normalized = new byte[length + 1];
            System.arraycopy(result, 0, normalized, 1, length);
            result = normalized;
        } else {
            // A leading 00 that is not needed for the sign is removed once: {00,12,34} becomes
            // {12,34}, while {00,80,01} is kept.
            boolean needsStripping = length > 2 && result[0] == 0 && (result[1] & 0xff) < 0x80;
            if (needsStripping) {
                byte[] stripped = new byte[length - 1];
                System.arraycopy(result, 1, stripped, 0, length - 1);
                result = stripped;
            }
        }
        return result;
    }

    /**
     * Builds the DER SEQUENCE of two INTEGERs from raw r and s, normalising each first; the
     * integer length bytes assume each value is under 128 bytes.
     */
    public static byte[] encodeDerSignature(byte[] r, byte[] s) {
        byte[] argR = normalizeInteger(r);
        byte[] argS = normalizeInteger(s);
        // Signature ::= SEQUENCE {
        // SEQUENCE (2 elem)
        // 30 <len> (128 max)
        // INTEGER {
        // 02 <len> key-value (128 max)
        // }
        // INTEGER {
        // 02 <len> key-value (128 max)
        // }
        int length = argR.length + argS.length + 4;
        byte[] der;
        // The content length is each value plus 4 bytes for the two tags and two length bytes;
        // when bit 7 of it is set the long form 81 <len> is used, so two 64-byte halves give 132
        // content bytes and a 135-byte result.
        if ((length & 0x80) > 0) {
            der = new byte[length + 3];
            der[0] = 0x30;
            der[1] = (byte) 0x81;
            der[2] = (byte) (length & 0xff);
            der[3] = 0x02;
            der[4] = (byte) (argR.length & 0xff);
            System.arraycopy(argR, 0, der, 5, argR.length);
            der[5 + argR.length] = 0x02;
            der[6 + argR.length] = (byte) (argS.length & 0xff);
            System.arraycopy(argS, 0, der, argR.length + 7, argS.length);
        } else {
            // Short form: two 32-byte halves with clear top bits give 68 content bytes, encoded as
            // 30 44 02 20 <r> 02 20 <s> in 70 bytes.
            der = new byte[length + 2];
            der[0] = 0x30;
            der[1] = (byte) (length & 0xff);
            der[2] = 0x02;
            der[3] = (byte) (argR.length & 0xff);
            System.arraycopy(argR, 0, der, 4, argR.length);
            der[4 + argR.length] = 0x02;
            der[5 + argR.length] = (byte) (argS.length & 0xff);
            System.arraycopy(argS, 0, der, argR.length + 6, argS.length);
        }
        return der;
    }

    /**
     * Matches key against keyPattern and builds a verifier from capture group 1 with the current
     * provider; no match throws with the key text in the message.
     */
    public static BlockCipherEngine parseKey(String key) throws LicenseException {
        Matcher matcher = keyPattern.pattern.matcher(key);
        RegexCursor result = new RegexCursor(key, matcher);
        if (!result.found) {
            StringBuilder builder = new StringBuilder();
            ConfigLoader.appendPart(354, 21, 36, builder, key);
            throw new LicenseException(ConfigLoader.completeMessage(375, 19, 114, builder));
        } else {
            return CryptoProvider.current.newVerifier(result.group(1));
        }
    }

    /**
     * Drops exactly one leading zero byte if present; the array must hold at least one byte, since
     * the first element is read unconditionally.
     */
    public static byte[] stripLeadingZero(byte[] value) {
        byte[] result = value;
        if (result[0] == 0) {
            byte[] target = new byte[result.length - 1];
            System.arraycopy(result, 1, target, 0, result.length - 1);
            result = target;
        }
        return result;
    }

    /**
     * The tag value is a size in bits; pbkdf2Manual divides it by 8 to get bytes.
     */
    public static int getBlockSize(TransformBase buffer) {
        return buffer.tag;
    }

    public static BinaryValue getBinaryValue(String algorithm) {
        return CryptoProvider.current.newCipher(algorithm);
    }

    /**
     * Same as parseKey, but the verifier comes from the provider for the given version instead of
     * the current one.
     */
    public static BlockCipherEngine parseSizedKey(String key, int version) throws LicenseException {
        Matcher matcher = keyPattern.pattern.matcher(key);
        RegexCursor result = new RegexCursor(key, matcher);
        if (!result.found) {
            StringBuilder builder = new StringBuilder();
            ConfigLoader.appendPart(394, 21, 14, builder, key);
            throw new LicenseException(ConfigLoader.completeMessage(415, 19, 22, builder));
        } else {
            return CryptoProvider.forVersion(version).newVerifier(result.group(1));
        }
    }

    public static void setMode(BlockCipherEngine engine, int direction) {
        engine.direction = direction;
    }

    public static void setKeyBytes(BlockCipherEngine engine, byte[] key) {
        if (engine instanceof AbstractBuffer) {
            ((AbstractBuffer) engine).setKey(key);
        } else {
            engine.setKey(key);
        }
    }

    /**
     * Fills the whole array through fillSecureRandom.
     */
    public static void fillRandom(byte[] dest) {
        fillSecureRandom(dest, 0, dest.length);
    }

    /**
     * Returns a new array of length bytes filled through fillSecureRandom; the signing loop uses
     * it for nonces.
     */
    public static byte[] newRandomBytes(int length) {
        byte[] data = new byte[length];
        fillSecureRandom(data, 0, length);
        return data;
    }

    /**
     * Byte-password variant of deriveKeyPbkdf2: the legacy JCA path needs characters, so the bytes
     * must pass the text check before conversion, while the manual path uses them directly.
     */
    public static byte[] deriveKeyPbkdf2Bytes(int iterations, String algorithm, byte[] password, byte[] salt, int keyLength) throws LicenseException {
        if (CryptoProvider.isLegacy()) {
            if (!ByteUtil.isValidText(password)) throw new LicenseException(StringDecoder2.decode(730, 39, 67));
            return pbkdf2Jce(iterations, algorithm, ByteUtil.bytesToStringNoNull(password).toCharArray(), salt, keyLength);
        } else return pbkdf2Manual(iterations, algorithm, password, salt, keyLength);
    }

    /**
     * Runs the RSA public-key side (wrapSecret or encryptPadded) over in, with isPss choosing the
     * padding variant; non-RSA keys end in a LicenseException naming the key kind.
     */
    public static byte[] decryptData(Object keyObj, byte[] in, boolean isPss) {
        try {
            String type = StringDecoder2.decode(580, 7, 75);
            if (keyObj instanceof RsaKeyParams2) {
                Descriptor blockDT = getKeyFactory(StringDecoder2.decode(587, 3, 106));
                byte[] result;
                // Unlike decryptWithPrivate, the engine cast here follows isLegacy(), so the
                // provider mode and the descriptor class must agree.
                if (CryptoProvider.isLegacy()) {
                    AsymmetricCrypto ck = (AsymmetricCrypto) blockDT;
                    ck.loadKey(keyObj);
                    result = ck.wrapSecret(in, isPss, null, null, null);
                } else {
                    RsaEngine rsa = (RsaEngine) blockDT;
                    rsa.loadKeyParameters((RsaKeyParams2) keyObj);
                    result = rsa.encryptPadded(in, isPss, null, null, null);
                }

                return result;
            } else if (keyObj instanceof DsaKeyParams) {
                type = StringDecoder2.decode(590, 3, 72);
            }
            StringBuilder builder = new StringBuilder();
            ConfigLoader.appendPart(593, 11, 34, builder, type);
            throw new LicenseException(ConfigLoader.completeMessage(604, 51, 56, builder));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static byte[] getPayload(BlockCipherEngine buffer) {
        return buffer.key;
    }

    /**
     * Maps a hash name, compared without case, to its output size in bits; several names share a
     * size, e.g. two spellings both return 256.
     */
    public static int getDigestLength(String hashName) {
        if (ByteUtil.equalsIgnoreCaseText(hashName, StringDecoder2.decode(295, 4, 38))) return 160;
        if (hashName.equalsIgnoreCase(StringDecoder2.decode(299, 6, 124)) || hashName.equalsIgnoreCase(StringDecoder2.decode(305, 7, 29)))
            return 256;
        if (hashName.equalsIgnoreCase(StringDecoder2.decode(312, 6, 14)) || hashName.equalsIgnoreCase(StringDecoder2.decode(318, 7, 21)))
            return 224;
        if (hashName.equalsIgnoreCase(StringDecoder2.decode(325, 6, 82)) || hashName.equalsIgnoreCase(StringDecoder2.decode(331, 7, 75)))
            return 384;
        if (hashName.equalsIgnoreCase(StringDecoder2.decode(338, 6, 99)) || hashName.equalsIgnoreCase(StringDecoder2.decode(344, 7, 107)))
            return 512;
        if (hashName.equalsIgnoreCase(StringDecoder2.decode(351, 3, 106))) return 128;
        // Unknown names give -1, so callers must check for a negative result before using it as a
        // size.
        return -1;
    }

    public static ByteSink getRandomGenerator(String algorithm) throws LicenseException {
        return CryptoProvider.current.newRandom(algorithm);
    }

    public static TransformBase getAlgorithm(String name) {
        return CryptoProvider.current.newDigest(name);
    }

    /**
     * Returns a SecureRandom for algo, or for a default name when algo is null; under the
     * environment flag a named provider is also requested, and lookup failures become a
     * CryptoException.
     */
    public static SecureRandom getSecureRandom(String algo) {
        try {
            return Environment2.japaneseLocale
                    ? SecureRandom.getInstance(algo == null ? StringDecoder2.decode(434, 7, 102) : algo, StringDecoder2.decode(441, 6, 107))
                    : SecureRandom.getInstance(algo == null ? StringDecoder2.decode(447, 8, 104) : algo);
        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }
    }

    public static int getKeyType(BlockCipherEngine buffer) {
        return buffer.keySize;
    }

    public static TransformBase getEngine(String hashName) {
        return CryptoProvider.current.newHasher(hashName);
    }

    public static int getKeyBits(BlockCipherEngine buffer) {
        return buffer.blockSize;
    }

    public static int getBitLength(Descriptor descriptor) {
        return descriptor.length;
    }

    /**
     * Creates a new key through the factory, setting the curve or key type first;
     * generateKey(true) asks for the private part as well.
     */
    public static Object generateKeyPair(int keyType) {
        Descriptor it = getKeyFactory(StringDecoder2.decode(992, 4, 2));
        Object res;
        if (CryptoProvider.isLegacy()) {
            AsymmetricCrypto ck = (AsymmetricCrypto) it;
            // The legacy descriptor takes the key type as its curve index; the other path clears
            // disposed and sets the type on its key.
            ck.curveIndex = keyType;
            res = ck.generateKey(true);
        } else {
            EdDsaSigner ed = (EdDsaSigner) it;
            ed.disposed = false;
            ed.key.keyType = keyType;
            res = ed.generateKey(true);
        }
        return res;
    }

    /**
     * Returns key parameters from a descriptor, generating fresh ones when none are loaded;
     * generate decides whether the private values go into the result.
     */
    public static Object exportKey(Descriptor keyDT, boolean generate) {
        try {
            if (keyDT instanceof AsymmetricCrypto) {
                AsymmetricCrypto ck = (AsymmetricCrypto) keyDT;
                return ck.generateKey(generate);
            } else if (keyDT instanceof RsaEngine) {
                RsaEngine rsa = (RsaEngine) keyDT;
                // Generation only runs when no modulus is loaded; otherwise the loaded values are
                // exported as they stand.
                if (rsa.modulus == null) {
                    rsa.publicExponent = new BigInteger(TripleFormatter.wrapTriple(1257, 5, 123));
                    SecureRandom random = new SecureRandom();
                    while (true) {
                        // Both primes have half the target bit length and certainty 100, so each
                        // is composite with probability at most 2^-100.
                        rsa.prime1 = new BigInteger(rsa.length / 2, 100, random);
                        rsa.prime2 = new BigInteger(rsa.length / 2, 100, random);
                        // Keeps prime1 as the larger prime, which the CRT coefficient below
                        // (prime2^-1 mod prime1) relies on.
                        if (rsa.prime1.compareTo(rsa.prime2) < 0) {
                            BigInteger temp = rsa.prime1;
                            rsa.prime1 = rsa.prime2;
                            rsa.prime2 = temp;
                        }
                        // Two half-size primes can yield a modulus one bit short; then the empty
                        // branch below leaves the loop to draw new primes.
                        rsa.modulus = rsa.prime1.multiply(rsa.prime2);
                        // Check for special case:
                        // modulus may be less than (KeySize bits) in rare cases
                        if (rsa.modulus.bitLength() != rsa.length) { // bits!
                            // Generate new primes
                        } else {
                            // New primes are probably ok!
                            // Now check that PrivateExponent has inverse for modulo
                            // phi = (p-1)*(q-1)
                            BigInteger s1 = rsa.prime1.subtract(BigInteger.ONE);
                            BigInteger s2 = rsa.prime2.subtract(BigInteger.ONE);
                            // phi is (prime1 - 1)(prime2 - 1); the public exponent needs an
                            // inverse modulo phi to give a private exponent.
                            BigInteger phi = s1.multiply(s2);
                            // The exponent must be coprime to phi to have an inverse; if not, new
                            // primes are drawn.
                            if (rsa.publicExponent.gcd(phi).equals(BigInteger.ONE)) { // Primes
                                // are
                                // valid
                                rsa.privateExponent = rsa.publicExponent.modInverse(phi);
                                // CRT exponents are the inverses of the public exponent modulo
                                // prime1 - 1 and prime2 - 1, which equal the private exponent
                                // reduced by those moduli.
                                rsa.exponent1 = rsa.publicExponent.modInverse(s1);
                                rsa.exponent2 = rsa.publicExponent.modInverse(s2);
                                rsa.crtCoefficient = rsa.prime2.modInverse(rsa.prime1);
                            } else {
                                continue;
                            }

                            // Check for special case:
                            // PrivateExponent may be short in rare cases
                            int req = (rsa.privateExponent.bitLength() + 7) / 8; // bytes!
                            // Accepts the key only when the private exponent fills length/8 bytes;
                            // a 2048-bit key needs a 256-byte private exponent, otherwise new
                            // primes are drawn.
                            if (req == rsa.length / 8) { // bits!
                                break;
                            }
                        }
                    }
                }
                RsaKeyParams2 keyParams = new RsaKeyParams2();
                // The modulus keeps toByteArray's sign byte, so a 2048-bit modulus is exported as
                // 257 bytes while the other fields are stripped to unsigned form.
                keyParams.modulus = rsa.modulus.toByteArray();
                keyParams.publicExponent = bigIntegerToBytes(rsa.publicExponent);
                keyParams.prime1 = bigIntegerToBytes(rsa.prime1);
                keyParams.prime2 = bigIntegerToBytes(rsa.prime2);
                keyParams.exponent1 = bigIntegerToBytes(rsa.exponent1);
                keyParams.exponent2 = bigIntegerToBytes(rsa.exponent2);
                keyParams.crtCoefficient = bigIntegerToBytes(rsa.crtCoefficient);
                // The private exponent is exported only when generate is set.
                if (generate) {
                    keyParams.privateExponent = bigIntegerToBytes(rsa.privateExponent);
                }
                return keyParams;
            } else if (keyDT instanceof RsaSignatureVerifier) {
                RsaSignatureVerifier eg = (RsaSignatureVerifier) keyDT;
                // Generates domain parameters when none are loaded: a small prime primeP, a large
                // prime modulus with primeP dividing modulus - 1, a base of order primeP, and a
                // random private value.
                if (eg.baseA == null) {
                    int mpLen;
                    Random random = new SecureRandom();
                    int bitLen = eg.length;
                    final int itSq160 = 160;
                    // The subgroup size depends on the requested bit length: 512 to 4095 bits in
                    // steps of 64 use 160, up to 4096 use 256, anything else gives 0.
                    if (bitLen < 512 || bitLen > 4096 || bitLen % 64 != 0) {
                        mpLen = 0;
                    } else if (bitLen < 2048) {
                        mpLen = itSq160;
                    } else {
                        mpLen = 256;
                    }
                    BigInteger minP = RsaSignatureVerifier.twoPow160.pow(mpLen - 1);
                    BigInteger maxP = RsaSignatureVerifier.twoPow160.pow(mpLen).subtract(BigInteger.ONE);
                    BigInteger minM = RsaSignatureVerifier.twoPow160.pow(eg.length - 1);
                    BigInteger maxM = RsaSignatureVerifier.twoPow160.pow(eg.length).subtract(BigInteger.ONE);
                    BigInteger modulus;
                    do {
                        // primeP is searched in [minP, maxP] with offset 0 and step 1, so any
                        // prime in the range qualifies.
                        eg.primeP = findPrimeCandidate(minP, maxP, BigInteger.ZERO, BigInteger.ONE, random);
                        // The modulus is searched among values congruent to 1 mod primeP; a null
                        // result restarts the loop with a new primeP.
                        modulus = findPrimeCandidate(minM, maxM, BigInteger.ONE, eg.primeP, random);
                        eg.modulus = modulus;
                    } while (modulus == null);
                    BigInteger h = RsaSignatureVerifier.twoPow160;
                    BigInteger p1 = eg.modulus.subtract(BigInteger.ONE);
                    BigInteger q = p1.divide(eg.primeP);
                    // Tries h upward from the starting value until h^((modulus - 1) / primeP) mod
                    // modulus exceeds 1; that result becomes baseA.
                    while (h.compareTo(eg.modulus.subtract(BigInteger.ONE)) < 0) {
                        eg.baseA = h.modPow(q, eg.modulus);
                        if (eg.baseA.compareTo(BigInteger.ONE) > 0)
                            break;
                        h = h.add(BigInteger.ONE);
                    }
                    // The private value is drawn with mpLen random bits and redrawn until it lies
                    // strictly between 0 and primeP.
                    eg.baseC = new BigInteger(mpLen, random);
                    while (eg.baseC.compareTo(BigInteger.ZERO) <= 0 || eg.baseC.compareTo(eg.primeP) >= 0) {
                        eg.baseC = new BigInteger(mpLen, random);
                    }
                    // baseB is the public value baseA^baseC mod modulus.
                    eg.baseB = eg.baseA.modPow(eg.baseC, eg.modulus);
                }
                DsaKeyParams keyParams = new DsaKeyParams();
                keyParams.modulus = bigIntegerToBytes(eg.modulus);
                keyParams.primeP = bigIntegerToBytes(eg.primeP);
                keyParams.baseA = bigIntegerToBytes(eg.baseA);
                // baseB is exported only when present, and the private baseC only when generate is
                // set.
                if (eg.baseB != null) {
                    keyParams.baseB = bigIntegerToBytes(eg.baseB);
                }
                if (generate) {
                    keyParams.baseC = bigIntegerToBytes(eg.baseC);
                }
                return keyParams;
            } else if (keyDT instanceof RsaParams) {
                RsaParams params = (RsaParams) keyDT;
                // Generates its values only when publicExponent is unset; the modulus here is a
                // probable prime of params.length bits.
                if (params.publicExponent == null) {
                    Random random = new SecureRandom();
                    BigInteger p = new BigInteger(params.length - 1, 100, random);
                    params.modulus = new BigInteger(params.length, 100, random);
                    // Repeat until neither power reduces to 1
                    while (true) {
                        params.publicExponent = new BigInteger(params.length / 2, random);
                        BigInteger firstPower = params.publicExponent.modPow(new BigInteger(2, random), params.modulus);
                        BigInteger secondPower = params.publicExponent.modPow(p, params.modulus);
                        if (firstPower.intValue() != 1 && secondPower.intValue() != 1)
                            break;
                    }
                    // Take a random number below modulus - 1
                    do {
                        params.primeQ = new BigInteger(params.length, random);
                    } while (params.primeQ.compareTo(params.modulus.subtract(BigInteger.ONE)) >= 0);
                    params.privateExponent = params.publicExponent.modPow(params.primeQ, params.modulus);
                }
                Placeholder keyParams = new Placeholder();
                // The encoded values are computed but not stored
                bigIntegerToBytes(params.modulus);
                bigIntegerToBytes(params.publicExponent);
                bigIntegerToBytes(params.privateExponent);
                if (generate) {
                    bigIntegerToBytes(params.primeQ);
                }
                return keyParams;
            } else if (keyDT instanceof EdDsaSigner) {
                // EdDsaSigner descriptors generate or export on their own; generate is passed
                // through unchanged.
                EdDsaSigner ed = (EdDsaSigner) keyDT;
                return ed.generateKey(generate);
            } else {
                // Any other descriptor type is rejected.
                throw new LicenseException(StringDecoder2.decode(267, 28, 70));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns the first probable prime in [minRange, maxRange] congruent to startValue modulo
     * step, or null if there is none; odd steps are first turned into an even step so only odd
     * candidates are tried.
     */
    public static BigInteger findRangePrime(BigInteger minRange, BigInteger maxRange, BigInteger startValue, BigInteger step)
            throws LicenseException {
        // If startValue and step share a factor, every term of the progression is divisible by it,
        // so the gcd itself is the only value returned, and only when it lies in range.
        BigInteger gcd = startValue.gcd(step);
        BigInteger two = BigInteger.valueOf(2);

        if (!gcd.equals(BigInteger.ONE)) {
            if (minRange.compareTo(gcd) <= 0 && gcd.compareTo(maxRange) <= 0) {
                return gcd;
            }
            return null;
        }
        // Odd step: the start is moved to an odd term and the step doubled; start 0, step 1
        // becomes start 1, step 2 (odd numbers only), and start 1, step q becomes start 1, step
        // 2q.
        if (step.testBit(0)) {
            BigInteger A = BigInteger.ONE.subtract(startValue).multiply(step).mod(two);
            BigInteger C = startValue.add(A);
            BigInteger nm = step.multiply(two);
            return findRangePrime(minRange, maxRange, C, nm);
        } else {
            // Even step: p is the smallest value not below minRange congruent to startValue; for
            // min 10, start 1, step 4 it is 13.
            BigInteger A = startValue.subtract(minRange).mod(step);
            BigInteger p = A.add(minRange);
            if (p.compareTo(maxRange) == 1) {
                return null;
            }
            // SieveSequence walks the candidates from p to maxRange in steps of step, and each is
            // tested in turn.
            SieveSequence si = new SieveSequence(p, maxRange, step);
            for (BigInteger q = si.next(); q != null; q = si.next()) {
                // isProbablePrime(20) lets a composite pass with probability at most 2^-20.
                if (q.isProbablePrime(20)) {
                    return q;
                }
            }
            return null;
        }
    }

    /**
     * Looks for a prime in [minimum, maximum] congruent to offset modulo modulus by searching a
     * random window each attempt, so repeated calls tend to return different primes.
     */
    public static BigInteger findPrimeCandidate(
            BigInteger minimum,
            BigInteger maximum,
            BigInteger offset,
            BigInteger modulus,
            Random random) throws LicenseException {
        int attempts = 0;
        BigInteger candidate = null;
        do {
            attempts++;
            // On the sixteenth attempt a search of the whole range runs first; if it finds
            // nothing, null is returned and callers must handle that.
            if (attempts == 16) {
                BigInteger temp = findRangePrime(minimum, maximum, offset, modulus);
                if (temp == null) {
                    candidate = null;
                    break;
                }
                candidate = findRangePrime(temp, maximum, offset, modulus);
                if (candidate == null)
                    return temp;
            }

            // Picks a random start at most distance above minimum by drawing distance.bitLength()
            // bits and redrawing any value above distance.
            BigInteger distance = maximum.subtract(minimum);
            BigInteger randomLimit;
            do {
                randomLimit = new BigInteger(distance.bitLength(), random);
            } while (randomLimit.compareTo(distance) > 0);

            BigInteger rangeMin = randomLimit.add(minimum);
            // The window spans modulus times the bit length of maximum, clipped to maximum; for
            // modulus 2 and a 512-bit maximum it is 1024 wide.
            BigInteger rangeMax = rangeMin.add(modulus.multiply(BigInteger.valueOf(maximum.bitLength())));
            if (rangeMax.compareTo(maximum) > 0) {
                rangeMax = maximum;
            }
            candidate = findRangePrime(rangeMin, rangeMax, offset, modulus);
        } while (candidate == null);

        return candidate;
    }

    public static TransformBase getSizedAlgorithm(String algo, int version) {
        return CryptoProvider.forVersion(version).newHasher(algo);
    }

    public static Descriptor getKeyFactory(String type) {
        return CryptoProvider.current.newCodec(type);
    }

    public static void initWithKey(BinaryValue buffer, byte[] data) {
        buffer.setValue(data);
    }

    /**
     * Copies at most len bytes, clamped to the space left after ofs, from a temporary buffer
     * handed to the source's write call.
     */
    public static void fillFromRandom(ByteSink XorRandom, byte[] out, int ofs, int len) {
        // For a 10-byte array with ofs 8 and len 5 only 2 bytes are copied.
        int length = Math.min(len, out.length - ofs);
        byte[] temp = new byte[length];
        XorRandom.write(temp);
        System.arraycopy(temp, 0, out, ofs, length);
    }

    /**
     * Pads or trims DSA-style key arrays to standard sizes: the modulus-related values to a
     * multiple of 64 bits, primeP and baseC to the subgroup size.
     */
    public static void normalizeKeyLengths(DsaKeyParams key) {
        // Rounds the modulus bit length, allowing one extra sign byte, down to a multiple of 64:
        // 129 bytes gives (1032 + 8) / 64 = 16, so 1024 bits, and 127 bytes also gives 1024 bits.
        int blen = ((((key.modulus.length * 8) + 8) / 64) * 64);
        int reqLen = blen / 8;

        key.baseB = resizeArray(reqLen, key.baseB);
        key.baseA = resizeArray(reqLen, key.baseA);
        key.modulus = resizeArray(reqLen, key.modulus);

        // Subgroup size: under 2048 bits uses 160; under 3072 uses 256 when primeP is 31 to 33
        // bytes, else 224; larger moduli use 256.
        int pLen = 224;
        if (blen < 2048) {
            pLen = 160;
        } else if (blen < 3072) {
            pLen = key.primeP.length > 33 || key.primeP.length < 31 ? 224 : 256;
        } else {
            pLen = 256;
        }
        reqLen = pLen / 8;
        key.primeP = resizeArray(reqLen, key.primeP);
        key.baseC = resizeArray(reqLen, key.baseC);
    }

    public static void setRounds(BlockCipherEngine buffer, int rounds) {
        buffer.mode = rounds;
    }

    public static void setSalt(BlockCipherEngine buffer, byte[] iv) {
        if (buffer instanceof AbstractBuffer) {
            ((AbstractBuffer) buffer).setIv(iv);
        } else {
            buffer.setIv(iv);
        }
    }

    /**
     * Snaps an RSA key's arrays to a byte length that is a multiple of 8, then sizes the CRT
     * values to half of it; a key without a modulus is left untouched.
     */
    public static void normalizeRsaKey(RsaKeyParams2 key) {
        if (key.modulus == null) {
            return;
        }
        // Rounds the modulus byte length to the nearest multiple of 8: 257 bytes (mod 1) goes down
        // to 256, 255 bytes (mod 7) goes up to 256, giving blen 2048.
        int mod = key.modulus.length % 8;
        int bwr = mod < 4 ? 0 : 8;
        int blen = ((key.modulus.length - mod) + bwr) * 8;
        int reqLen = blen / 8;

        key.modulus = resizeArray(reqLen, key.modulus);
        // The public exponent is left-padded to the full modulus length, not kept minimal.
        key.publicExponent = resizeArray(reqLen, key.publicExponent);

        // The primes and CRT values get blen/16 bytes, half the modulus, e.g. 128 bytes for a
        // 2048-bit key.
        key.prime1 = resizeArray(blen / 16, key.prime1);
        key.prime2 = resizeArray(blen / 16, key.prime2);
        key.exponent2 = resizeArray(blen / 16, key.exponent2);
        key.crtCoefficient = resizeArray(blen / 16, key.crtCoefficient);
        key.exponent1 = resizeArray(blen / 16, key.exponent1);
    }

    /**
     * Fills the given range using the provider's random source named by the decoded string.
     */
    public static void fillSecureRandom(byte[] dest, int offset, int length) {
        ByteSink gen = null;
        try {
            gen = CryptoProvider.current.newRandom(StringDecoder2.decode(455, 3, 0));
        } catch (LicenseException e) {
        }
        fillFromRandom(gen, dest, offset, length);
    }

    /**
     * Always throws: it builds a message from the smallest start, largest end and first non-zero
     * step over all specs, e.g. {128..256 step 64} and {192..512 step 64} report step 64, range
     * 128 to 512.
     */
    public static void throwKeySizeError(CipherParams[] XorSpecs) {
        try {
            int keyMin = 0;
            int keyMax = 0;
            int keyStep = 0;
            for (int i = 0; i < XorSpecs.length; i++) {
                CipherParams eg = XorSpecs[i];
                if (keyMin == 0 || eg.start < keyMin) {
                    keyMin = eg.start;
                }
                if (keyMax == 0 || eg.end > keyMax) {
                    keyMax = eg.end;
                }
                if (keyStep == 0) {
                    keyStep = eg.step;
                }
            }
            throw new LicenseException(
                    StringDecoder2.decode(996, 40, 118) + keyStep + StringDecoder2.decode(1036, 14, 45) + keyMin + StringDecoder2.decode(1050, 5, 29)
                            + keyMax + ".");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Verifies with the PKCS#1 v1.5 style setting, i.e. verifyWithMode with isPss false.
     */
    public static boolean verify(Object keyObj, byte[] signature, byte[] data, String algorithm) {
        return verifyWithMode(keyObj, signature, data, algorithm, false);
    }

    /**
     * Checks signature over data; a LicenseException while setting up, or any exception while
     * checking on the legacy path, gives false instead of propagating.
     */
    public static boolean verifyWithMode(Object keyObj, byte[] signature, byte[] data, String algorithm, boolean isPss) {
        AsymmetricCrypto ck;
        try {
            if (!CryptoProvider.isLegacy()) {
                if (keyObj instanceof KeyBundle2) {
                    KeyBundle2 ko = (KeyBundle2) keyObj;
                    // Mirrors encrypt: a secret-holding KeyBundle2 with no algorithm name is
                    // checked by EdDsaSigner, against the raw data or its SHA-1 hash.
                    if (ko.hasSecret() && ByteUtil.isEmpty(algorithm)) {
                        EdDsaSigner it = (EdDsaSigner) getKeyFactory(StringDecoder2.decode(553, 5, 16));
                        it.disposed = false;
                        it.setPublicKey(ko);
                        return it.key.hasSecret() ? it.verifyRaw(data, signature) : it.verifySignature(new Sha1Digest().transformAll(data), signature);
                    }
                }

                // Otherwise the data is hashed with the named engine and checked by verifyRaw with
                // the same defaults encrypt uses when signing.
                return verifyRaw(keyObj, signature, getEngine(algorithm).transformAll(data), algorithm, isPss, algorithm, -1, true);
            }

            // Legacy path: the descriptor type follows the key class, as in encrypt.
            String type = StringDecoder2.decode(542, 3, 106);
            if (keyObj instanceof DsaKeyParams) {
                type = StringDecoder2.decode(545, 3, 55);
            } else if (keyObj instanceof KeyBundle2) {
                type = StringDecoder2.decode(548, 5, 35);
            }
            ck = (AsymmetricCrypto) getKeyFactory(type);
            ck.loadKey(keyObj);
        } catch (LicenseException e) {
            return false;
        }
        try {
            ck.initSignature(algorithm, false, isPss, -1);
            ck.updateSignature(data, 0, data.length);
            // For one algorithm the signature is checked as given; for the others one leading zero
            // byte is stripped first, and an empty signature ends in the catch below and returns
            // false.
            if (ck.algorithm.equals(StringDecoder.decode(495, 5, 93))) {
                return ck.verifySignature(signature);
            } else {
                return ck.verifySignature(stripLeadingZero(signature));
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks a signature over an already computed hash; the key class picks RSA, EdDsaSigner or
     * the DsaKeyParams verifier, and a LicenseException yields false.
     */
    public static boolean verifyRaw(Object keyObj, byte[] sigBytes, byte[] hashBytes, String hashName, boolean isPss, String mgfName, int saltLen, boolean trailerField) {
        try {
            // Legacy path hands the hash, hash name and signature to
            // AsymmetricCrypto.verifyMessage.
            if (CryptoProvider.isLegacy()) {
                String type = StringDecoder2.decode(558, 3, 45);
                if (keyObj instanceof RsaKeyParams2) {
                    type = StringDecoder2.decode(561, 3, 113);
                } else if (keyObj instanceof KeyBundle2) {
                    type = StringDecoder2.decode(564, 5, 92);
                }
                AsymmetricCrypto ck = (AsymmetricCrypto) getKeyFactory(type);
                ck.loadKey(keyObj);
                return ck.verifyMessage(hashBytes, hashName, sigBytes, false);
            }
            // RSA uses the PSS flag, mask function name, salt length and trailer flag exactly as
            // given.
            if (keyObj instanceof RsaKeyParams2) {
                RsaEngine rsa = (RsaEngine) getKeyFactory(StringDecoder2.decode(569, 3, 12));
                rsa.loadKeyParameters((RsaKeyParams2) keyObj);
                return rsa.verifyPkcs1(hashBytes, hashName, sigBytes, isPss, mgfName, saltLen, trailerField);
            }

            if (keyObj instanceof KeyBundle2) {
                KeyBundle2 ko = (KeyBundle2) keyObj;
                EdDsaSigner it = (EdDsaSigner) getKeyFactory(StringDecoder2.decode(572, 5, 74));
                it.setPublicKey(ko);
                return it.verifySignature(hashBytes, sigBytes);
            }

            // Any key that is neither RSA nor KeyBundle2 is cast to DsaKeyParams.
            RsaSignatureVerifier eg = (RsaSignatureVerifier) getKeyFactory(StringDecoder2.decode(577, 3, 71));
            eg.loadKey((DsaKeyParams) keyObj);
            return eg.verifySignature(hashBytes, hashName, sigBytes);

        } catch (LicenseException e) {
        }

        return false;
    }

    /**
     * Parses a DER SEQUENCE of two INTEGERs into pair.input and pair.output, copying the content
     * bytes as they are; pair.input may already be set when a later check fails.
     */
    public static boolean parseDerSignature(byte[] signature, KeyIvPair pair) {
        int length = signature == null ? 0 : signature.length;
        // Signature ::= SEQUENCE {
        // SEQUENCE (2 elem)
        // 30 <len> (128 max)
        // INTEGER {
        // 02 <len> key-value (128 max)
        // }
        // INTEGER {
        // 02 <len> key-value (128 max)
        // }
        if (length < 6) {
            // Six bytes is the smallest possible form: 30 L 02 L1 02 L2 with two empty integers.
            return false;
        }

        int offset = 0;
        if (signature[offset] != 0x30) {
            return false;
        } else {
            offset++;

            // A short-form length is a single byte under 128.
            int seqLen = signature[offset] & 0xff;
            offset++;
            // Long form: the low 7 bits count the length bytes that follow, at most 4, read
            // big-endian.
            if ((seqLen & 0x80) > 0) {
                seqLen = seqLen & ~0x80;
                if (seqLen > 4) {
                    return false;
                }

                int temp = 0;
                for (int i = 0; i < seqLen; i++) {
                    if (offset >= length) {
                        return false;
                    }
                    temp = (temp << 8) | (signature[offset] & 0xff);
                    offset++;
                }
                seqLen = temp;
            }

            // The declared sequence length must fit within the remaining bytes.
            if (seqLen + offset > length) {
                return false;
            }

            if (signature[offset] != 0x02) {
                return false;
            }

            offset++;
            // The integer length is read as a single short-form byte.
            int argLen = signature[offset] & 0xff;
            offset++;
            if (argLen + offset > length) {
                return false;
            }
            pair.input = new byte[argLen];
            System.arraycopy(signature, offset, pair.input, 0, argLen);
            offset = offset + argLen;

            // After the first integer at least one byte must remain for the second tag.
            if (offset >= length) {
                return false;
            }

            if (signature[offset] != 0x02) {
                return false;
            }

            offset++;
            argLen = signature[offset] & 0xff;
            offset++;
            if (argLen + offset > length) {
                return false;
            }

            pair.output = new byte[argLen];
            System.arraycopy(signature, offset, pair.output, 0, argLen);
        }
        // Example: 30 06 02 01 05 02 01 07 sets input to {05} and output to {07} and returns true.
        return true;
    }

    /**
     * Accepts keySize if any spec's range contains it on that spec's step grid: with start 128,
     * end 256 and step 64, 192 passes and 200 does not.
     */
    public static boolean isValidKeySize(CipherParams[] XorSpecs, int keySize) {
        for (int i = 0; i < XorSpecs.length; i++) {
            CipherParams eg = XorSpecs[i];
            if (keySize >= eg.start && keySize <= eg.end) {
                // Accepts sizes on the step grid starting from start; a step of 0 throws
                // ArithmeticException.
                if ((keySize - eg.start) % eg.step == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unchanged;
        // the method never returns, which lets callers write throw sneakyThrow(...) to satisfy the
        // compiler.
        throw (T) thrown;
    }
}
