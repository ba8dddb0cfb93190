/*
 * Builds GCM-style authenticated cipher objects: the constructor fixes 128-bit blocks and a
 * 256-bit key, generateKey and generateIv fill in random key and nonce bytes, and the two build
 * methods wrap a fresh AuthenticatedCipher in one of two inner classes. The counter and flagValue
 * fields are copied into each engine when it is built, so changing them later only affects ciphers
 * built afterwards. Both inner classes push their buffer through the engine's processData and
 * finish through its decrypt.
 */
package app.format;

import app.format2.AddressUtils;

/**
 * <h2>GCM Authenticated Cipher.</h2>
 */
public class GcmCipher extends AbstractCipherFactory
{
    /**
     * Passed to the engine's initialize as its counter-size argument; it is read only when a
     * cipher is built.
     */
    public long counter = 0;
    /**
     * Copied into engine.noPadding of each built cipher; as a boxed Boolean it must not be null at
     * build time, since it is unboxed into a boolean parameter.
     */
    public Boolean flagValue = false;

    /**
     * Instantiate this class.
     */
    public GcmCipher()
    {
        super();

        blockRanges = new CipherParams[] { new CipherParams(128, 128, 0) };
        keyRanges = new CipherParams[] { new CipherParams(256, 256, 0) };
        validSizes = new CipherParams[] { new CipherParams(128, 128, 64) };

        // With keySize 256, generateKey draws 256 / 8 = 32 random bytes.
        keySize = 256;
        blockSize = 128;
        ivBits = 128;
        setSize(128);
    }

    @Override
    public void generateIv()
    {
        // The nonce is 12 random bytes (96 bits), independent of the 128 stored in ivBits.
        setIv(CryptoUtils.newRandomBytes(12));
    }

    @Override
    public void generateKey()
    {
        setKey(CryptoUtils.newRandomBytes(keySize / 8));
    }

    @Override
    public InitVectorCipher buildCipher(byte[] Key, byte[] Iv, byte[] AssociatedData)
    {
        // Arguments follow GcmDecryptor's parameter order, so AssociatedData fills its Nonce slot
        // and selectedSize its TagSize.
        return new GcmDecryptor(Key, Iv, AssociatedData, selectedSize, counter, flagValue);
    }

    @Override
    public InitVectorCipher buildCipherWithIv(byte[] Key, byte[] Iv, byte[] Nonce, byte[] AssociatedData)
    {
        return new GcmEncryptor(Key, Iv, Nonce, AssociatedData, counter, flagValue);
    }

    /**
     * Validate an authentication tag size
     *
     * @param Size The authentication tag size
     *
     * @return true if the size is valid
     */
    @Override
    public boolean isValidLength(int Size)
    {
        // Only 64- and 96-bit tag sizes pass; any other value returns false.
        return Size == 64 || Size == 96;
    }

    // internal generator class
    public class GcmEncryptor extends BlockCipherMode4 implements InitVectorCipher
    {
        public AuthenticatedCipher engine;

        public GcmEncryptor(byte[] Key, byte[] Iv, byte[] Nonce, byte[] AssociatedData,
            long CounterSize, boolean Flag)
        {
            super(Iv, 16, 16, 1, 1, 16);
            engine = new AuthenticatedCipher();
            finished = true;
            bypass = true;
            // Uses a fixed tag size of 16 and a final flag of false, whereas GcmDecryptor passes
            // its TagSize and true.
            engine.initialize(Key, Iv, Nonce, AssociatedData, 16, CounterSize, false);
            engine.noPadding = Flag;
        }

        @Override
        public void setIv(byte[] Value)
        {
            // The IV accessors read and write the engine's tag, not the IV given to initialize.
            engine.tag = Value;
        }

        @Override
        public byte[] getIv()
        {
            return engine.tag;
        }

        @Override
        public byte[] finish(byte[] Input, int Offset, int Length)
        {
            // Finishing runs engine.decrypt over Length bytes of Input starting at Offset, in both
            // inner classes.
            return engine.decrypt(Input, Offset, Length);
        }

        @Override
        public void advanceBlock() throws LicenseException
        {
            // Processes the buffered block with false, then sets encrypting to false and puts the
            // output in place of inputBuffer.
            byte[] bte = engine.processData(inputBuffer, false);
            engine.encrypting = false;
            inputBuffer = bte;
        }

        @Override
        public void init(byte[] Key, byte[] Iv, byte[] AssociatedData, int TagSize)
        {
            engine.resetStream(Key, Iv, AssociatedData, TagSize);
        }
    }

    // internal verifier class
    public class GcmDecryptor extends BlockCipherMode implements InitVectorCipher
    {
        public AuthenticatedCipher engine;

        public GcmDecryptor(byte[] Key, byte[] Iv, byte[] Nonce, int TagSize,
            long CounterSize, boolean Flag)
        {
            super(Iv, 16, 16, 1, 1, 16);
            engine = new AuthenticatedCipher();
            finished = true;
            bypass = true;
            // Associated data is always null here, and prepareKey also resets the stream with
            // null.
            engine.initialize(Key, Iv, Nonce, null, TagSize, CounterSize, true);
            engine.noPadding = Flag;
        }

        @Override
        public void setIv(byte[] Value)
        {
            // Setting the IV is refused here; the tag can only be read through getIv.
            throw new CryptoException(AddressUtils.decodeString("", 0, 23, 83));
        }

        @Override
        public byte[] getIv()
        {
            return engine.tag;
        }

        @Override
        public byte[] finish(byte[] Input, int Offset, int Length)
        {
            return engine.decrypt(Input, Offset, Length);
        }

        @Override
        public void processBlock() throws LicenseException
        {
            // Mirrors advanceBlock with the flag true, leaving encrypting set to true.
            byte[] bte = engine.processData(inputBuffer, true);
            engine.encrypting = true;
            inputBuffer = bte;
        }

        @Override
        public void prepareKey(byte[] Key, byte[] Iv, int TagSize)
        {
            engine.resetStream(Key, Iv, null, TagSize);
        }
    }
}
