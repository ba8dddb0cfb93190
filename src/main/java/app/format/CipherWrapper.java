/*
 * Forwards key setup, key derivation and signature checks to one target object, choosing its
 * concrete type on each call from Environment2.japaneseLocale: when the flag is false the target
 * is cast to EdDsaSigner, when true to AsymmetricCrypto. The object given to the constructor must
 * match the flag's value, or each call fails with a ClassCastException. Several setters and
 * getters act only on the EdDsaSigner side and do nothing or return a fixed value on the other.
 * transform and deriveKey follow the same order: check inputs and key state, compute a scalar
 * product from the stored key and the given key bundle, then post-process that product.
 */
package app.format;

public class CipherWrapper
{
	/**
	 * Every method casts this object; it is set by the constructor, and its runtime type must
	 * agree with Environment2.japaneseLocale.
	 */
	public Descriptor target = null;

    public CipherWrapper(Descriptor cipher)
    {
        this.target = cipher;
    }

    /**
     * Writes the signer's strict field, which isReady reads back; when Environment2.japaneseLocale
     * is true the value is dropped.
     */
    public void setFlag(boolean value)
    {
        if (!Environment2.japaneseLocale)
        {
            ((EdDsaSigner)this.target).strict = value;
            return;
        }

    }

    /**
     * Reports the signer's contextSet field, the same field setActive writes; on the
     * AsymmetricCrypto side the answer is always false.
     */
    public boolean isFlag()
    {
        if (Environment2.japaneseLocale)
            return false;
        else
        {
            return ((EdDsaSigner)this.target).contextSet;
        }
    }

    /**
     * Both branches hand key generation to the target; the AsymmetricCrypto result is cast, so it
     * must be a KeyBundle2 at runtime.
     */
    public KeyBundle2 getKey(boolean password)
    {
        if (!Environment2.japaneseLocale)
        {
            return ((EdDsaSigner)this.target).generateKey(password);
        }
        else
        {
            return (KeyBundle2) ((AsymmetricCrypto)this.target).generateKey(password);
        }

    }

    /**
     * Throws a CryptoException when Environment2.japaneseLocale is true and returns normally
     * otherwise.
     */
    public void checkAllowed()
    {
        if (Environment2.japaneseLocale)
            throw new CryptoException(IntFormatter.formatTripleD(1275, 37, 80));
    }

    /**
     * The same integer becomes either the signer key's keyType or the AsymmetricCrypto curveIndex;
     * getLevel reads back whichever one was written.
     */
    public void setLevel(int level)
    {
        if (!Environment2.japaneseLocale)
        {
            ((EdDsaSigner)this.target).key.keyType = level;
        }
        else
        {
            ((AsymmetricCrypto)this.target).curveIndex = level;
        }
    }

    /**
     * Installs the bundle through setPublicKey or loadKey, and either call may throw
     * LicenseException.
     */
    public void setKey(KeyBundle2 keyPair) throws LicenseException
    {
        if (!Environment2.japaneseLocale)
        {
            ((EdDsaSigner)this.target).setPublicKey(keyPair);
        }
        else
        {
            ((AsymmetricCrypto)this.target).loadKey(keyPair);
        }
    }

    /**
     * Returns bytes derived from the stored key and privateKey, shaped by operationType: 12 mixes
     * data and secretKey into the result with CipherUtil.xorSplitCipher, 99 returns the raw scalar
     * product, and any other value passes the product through EdDsaSigner.hashSegments. On the
     * AsymmetricCrypto side all arguments go unchanged to deriveKdfBytes.
     */
    public byte[] transform(KeyBundle2  privateKey, int operationType, byte[] data, byte[] secretKey, byte[] additionalData) throws LicenseException
    {

        if (!Environment2.japaneseLocale){
        EdDsaSigner cipher = (EdDsaSigner)this.target;
                // When disposed is set, every path in this branch ends in an exception; the checks
                // only decide which exception is thrown and with what message.
                if (cipher.disposed)
                {
                    // Key types five and six are refused before any argument is examined.
                    if (cipher.key.isTypeFive() || cipher.key.isTypeSix())
                    {
                        throw new LicenseException(TextFormatter.formatFirst(449, 36, 94));
                    }
                    else
                    {
                        // The label chosen here is compared only with signLabel below, where it
                        // decides whether the argument checks run; 7 to 11 pick keyLabel, 12 picks
                        // signLabel, 99 picks emptyLabel, and any other code picks ed448Label.
                        String secret = EdDsaSigner.ed448Label;
                        if (operationType >= 7 && operationType <= 11)
                            secret = EdDsaSigner.keyLabel;
                        else if (operationType == 12)
                            secret = EdDsaSigner.signLabel;
                        else if (operationType == 99)
                        {
                            secret = EdDsaSigner.emptyLabel;
                        }
                        cipher.checkKeyCompatible(privateKey);
                        if (secret == EdDsaSigner.signLabel)
                        {
                            // These are the same operation 12 rules as in the active branch:
                            // non-empty data and a secretKey of exactly 64 bytes.
                            if (data == null || secretKey == null || secretKey.length == 0 || data.length == 0)
                            {
                                throw new LicenseException(TextFormatter.formatFirst(683, 33, 76));
                            }

                            if (secretKey.length != 64)
                                throw new LicenseException(TextFormatter.formatFirst(716, 30, 92));

                            if (data == null || data.length <= 0)
                            {
                                throw new LicenseException(TextFormatter.formatFirst(746, 27, 110));
                            }
                        }

                        throw new CryptoException(702, TextFormatter.formatFirst(773, 16, 86));
                    }
                }
                else
                {
                    // Operation 12 needs non-empty data and a secretKey of exactly 64 bytes; a
                    // null or empty value, or any other key length, raises LicenseException before
                    // the stored key is touched.
                    if (operationType == 12)
                    {
                        if (data == null || secretKey == null || secretKey.length == 0 || data.length == 0)
                        {
                            throw new LicenseException(TextFormatter.formatFirst(1139, 33, 16));
                        }
                        if (secretKey.length != 64)
                            throw new LicenseException(TextFormatter.formatFirst(1172, 30, 17));

                        if (data == null || data.length <= 0)
                        {
                            throw new LicenseException(TextFormatter.formatFirst(1202, 27, 27));
                        }
                    }
                    cipher.validateKey();
                    cipher.checkKeyCompatible(privateKey);
                    byte[] sharedSecret;
                    // Known key types multiply with the key's sourceBytes and other types with its
                    // privateKey bytes; the final false argument is the same on both paths.
                    if (cipher.key.isKnownType())
                        sharedSecret = EdDsaSigner.scalarMultiply(cipher.key.sourceBytes, privateKey, false);
                    else
                    {
                        sharedSecret = EdDsaSigner.scalarMultiply(cipher.key.privateKey, privateKey, false);
                    }

                    if (operationType == 12)
                    {
                        if (data != null && data.length > 0)
                        {
                            // Builds data followed by secretKey. For example, 10 data bytes and
                            // the 64 key bytes give a 74-byte buffer with the key starting at
                            // offset 10. The data check always passes here, because operation 12
                            // already rejected empty data above.
                            byte[] tmp = new byte[secretKey.length + data.length];
                            System.arraycopy(data, 0, tmp, 0, data.length);
                            System.arraycopy(secretKey, 0, tmp, data.length, secretKey.length);
                            secretKey = tmp;
                        }
                        // The combined buffer and the scalar product go through xorSplitCipher
                        // with 48, and that result is returned directly without hashing.
                        secretKey = CipherUtil.xorSplitCipher(sharedSecret, secretKey, 48);
                        return secretKey;
                    }
                    else if (operationType != 99)
                        sharedSecret = EdDsaSigner.hashSegments(operationType, data, sharedSecret, secretKey, additionalData);

                    // Operation 99 arrives here with the raw scalar product. Every other code
                    // except 12 returns the hashSegments output, computed from operationType,
                    // data, secretKey and additionalData.
                    return sharedSecret;
                }
            }
            else
            {
                return ((AsymmetricCrypto)this.target).deriveKdfBytes(privateKey, operationType, data, secretKey, additionalData);
            }
        }



    /**
     * Derives a key of the engine's tag length from the scalar product of the stored key and
     * privateKey. The hashed input is secret, count, context, supp1 and supp2 concatenated;
     * secret, count and context must be non-empty, while supp1 and supp2 are passed as given. A
     * null or empty algorithm falls back to a default name. The AsymmetricCrypto side hands every
     * argument to deriveTruncatedKey.
     */
    public byte[] deriveKey(KeyBundle2 privateKey, String algorithm, byte[] secret, byte[] count, byte[] context, byte[] supp1, byte[] supp2) throws LicenseException
    {
        if (!Environment2.japaneseLocale){
            EdDsaSigner cipher = (EdDsaSigner)this.target;
            if (cipher.disposed)
            {
                // While disposed is set, only an empty algorithm or the one accepted name gets
                // past this test, and even then the method ends by throwing after its argument
                // checks.
                if (algorithm == null || algorithm.length() <= 0 || algorithm.toUpperCase().equals(TextFormatter.formatFirst(485, 6, 47)))
                {
                    cipher.checkKeyCompatible(privateKey);
                    if (secret == null || secret.length <= 0)
                    {
                        throw new LicenseException(TextFormatter.formatFirst(789, 30, 0));
                    }

                    if (count == null || count.length <= 0)
                    {
                        throw new LicenseException(TextFormatter.formatFirst(819, 29, 5));
                    }

                    if (context == null || context.length <= 0)
                    {
                        throw new LicenseException(TextFormatter.formatFirst(848, 30, 11));
                    }

                    throw new CryptoException(702, TextFormatter.formatFirst(878, 16, 80));
                }
                else
                {
                    throw new LicenseException(TextFormatter.formatFirst(491, 31, 11));
                }
            }
            else
            {
                if (algorithm == null || algorithm.length() == 0)
                    algorithm = TextFormatter.formatFirst(522, 6, 31);
                cipher.validateKey();
                cipher.checkKeyCompatible(privateKey);
                if (secret == null || secret.length <= 0)
                {
                    throw new LicenseException(TextFormatter.formatFirst(1229, 30, 41));
                }

                if (count == null || count.length <= 0)
                {
                    throw new LicenseException(TextFormatter.formatFirst(1259, 29, 121));
                }

                if (context == null || context.length <= 0)
                {
                    throw new LicenseException(TextFormatter.formatFirst(1288, 30, 13));
                }
                byte[] outputKey;
                if (cipher.key.isKnownType())
                    outputKey = EdDsaSigner.scalarMultiply(cipher.key.sourceBytes, privateKey, false);
                else
                {
                    outputKey = EdDsaSigner.scalarMultiply(cipher.key.privateKey, privateKey, false);
                }
                byte[] tmp1 = new byte[0];
                // tmp1 is hashed last in every round, after the counter and the scalar product.
                tmp1 = EdDsaSigner.concatBytes(secret, count, context, supp1, supp2);
                TransformBase engine = CryptoUtils.getEngine(algorithm);
                // target is the output length in bytes and hashLength is the number of bytes taken
                // from each round. For a tag of 512 and a block size of 256, 64 bytes come from 2
                // rounds, which fill offsets 0 to 31 and 32 to 63.
                int target = engine.tag / 8;
                int hashLength = CryptoUtils.getBlockSize(engine) / 8;
                int hashIterations = target / hashLength;
                // At least one round always runs, even when target is smaller than hashLength.
                if (hashIterations < 1)
                    hashIterations = 1;
                byte[] tmp3 = new byte[target];
                for (int i = 1; i <= hashIterations; ++i)
                {
                    // Each round starts from a reset engine and first feeds a 4-byte encoding of
                    // the round number i, which counts from 1.
                    byte[] buffer = ByteUtil.intToBytes(i, 4);
                    engine.reset();
                    int bufferLength = buffer.length;
                    engine.update(buffer, 0, bufferLength);
                    System.arraycopy(buffer, 0, buffer, 0, bufferLength);
                    int keyLength = outputKey.length;
                    engine.update(outputKey, 0, keyLength);
                    System.arraycopy(outputKey, 0, outputKey, 0, keyLength);
                    // finish absorbs the concatenated inputs and leaves the digest in
                    // engine.result; its first hashLength bytes fill this round's slice of tmp3.
                    engine.finish(tmp1, 0, tmp1.length);
                    System.arraycopy(engine.result, 0, tmp3, (i - 1) * hashLength, hashLength);
                }
                return tmp3;
            }
        }
        else
        {
            return ((AsymmetricCrypto)this.target).deriveTruncatedKey(privateKey, algorithm, secret, count, context, supp1, supp2);
        }
    }

	/**
	 * Drops key material: the signer key is cleared, or both AsymmetricCrypto keys are set to
	 * null.
	 */
	public void reset()
	{
        if (!Environment2.japaneseLocale){
        ((EdDsaSigner)this.target).key.clear();
        }
        else{
        ((AsymmetricCrypto)this.target).privateKey = null;
        ((AsymmetricCrypto)this.target).publicKey = null;
        }
	}

    public int getLevel()
    {
        if (!Environment2.japaneseLocale)
        {
            return ((EdDsaSigner)this.target).key.keyType;
        }
        else
        {
            return ((AsymmetricCrypto)this.target).curveIndex;
        }
    }

    /**
     * Writes contextSet, which isFlag reads; the call is ignored when Environment2.japaneseLocale
     * is true.
     */
    public void setActive(boolean frame)
    {
        if (!Environment2.japaneseLocale)
        {
            ((EdDsaSigner)this.target).contextSet = frame;
        }
    }

    /**
     * Sets disposed, which sends transform and deriveKey into their throwing branches; the call is
     * ignored on the AsymmetricCrypto side.
     */
    public void setMode(boolean isReference)
    {
        if (!Environment2.japaneseLocale)
        {
            ((EdDsaSigner)this.target).disposed = isReference;
        }
    }

    /**
     * Returns the strict field written by setFlag; the AsymmetricCrypto side always reports true.
     */
    public boolean isReady()
    {
        if (Environment2.japaneseLocale)
            return true;
        else
        {
            return ((EdDsaSigner)this.target).strict;
        }
    }

    /**
     * On the AsymmetricCrypto side the check goes through verifyMessage, with an empty string and
     * false as its extra arguments.
     */
    public boolean verify(byte[] d, byte[] hash) throws LicenseException
    {
        if (!Environment2.japaneseLocale){
            return ((EdDsaSigner)this.target).verifySignature(d, hash);
        }
        else{
            return ((AsymmetricCrypto)this.target).verifyMessage(d, "",hash,false);
        }
    }


}
