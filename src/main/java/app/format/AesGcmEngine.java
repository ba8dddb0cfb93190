/*
 * Sets up a cipher factory with fixed key, block and size ranges, and builds two InitVectorCipher
 * variants that keep all input in a ByteBuilder until finish. buildCipher returns GcmDecryptor and
 * buildCipherWithIv returns GcmEncryptor. Each copies the key, IV, associated data and tag length
 * into its own GcmState. process and processUnbuffered only append bytes. finish appends the last
 * chunk, passes the state and the buffered bytes to CcmCipher.ccmProcess with a false flag for
 * GcmEncryptor and a true flag for GcmDecryptor, then returns the buffer's contents.
 */
package app.format;

public class AesGcmEngine extends AbstractCipherFactory {

    public AesGcmEngine() {
        blockRanges = new CipherParams[]{new CipherParams(128, 128, 0)};
        keyRanges = new CipherParams[]{new CipherParams(128, 256, 64)};
        validSizes = new CipherParams[]{new CipherParams(8, 128, 8)};
        keySize = 256;
        blockSize = 128;
        ivBits = 128;
        setSize(128);
    }

    @Override
    public void generateIv() {
        setIv(CryptoUtils.newRandomBytes(11));
    }

    @Override
    public void generateKey() {
        // keySize is in bits, so 256 gives 32 random bytes.
        setKey(CryptoUtils.newRandomBytes(keySize / 8));
    }

    @Override
    public InitVectorCipher buildCipher(byte[] key, byte[] iv, byte[] param) {
        // selectedSize is passed through, and each cipher divides it by 8 to get its tag length:
        // 128 gives a 16-byte tag.
        return new GcmDecryptor(key, iv, param, selectedSize, ivBits);
    }

    @Override
    public InitVectorCipher buildCipherWithIv(byte[] key, byte[] iv, byte[] aad, byte[] tag) {
        // The tag array passed here becomes state.tag, the same field that setIv replaces and
        // getIv returns.
        return new GcmEncryptor(key, iv, aad, tag, selectedSize, ivBits);
    }

    /**
     * This per-cipher bundle is passed whole to CcmCipher.ccmProcess. tagLength starts at 12, but
     * both cipher constructors overwrite it with selectedSize / 8.
     */
    public class GcmState {
        public byte[] key;
        public byte[] iv;
        public byte[] aad;
        public byte[] tag;
        public int tagLength;

        public GcmState() {
            key = null;
            iv = null;
            aad = null;
            tag = null;
            tagLength = 12;
        }

    }

    /**
     * Input is buffered in macBuffer until finish, and process writes nothing to out.
     * The tag is exposed through getIv and setIv.
     */
    public class GcmEncryptor extends BlockCipherMode4 implements InitVectorCipher {
        public GcmState state;
        public ByteBuilder macBuffer;

        public GcmEncryptor(byte[] key, byte[] iv, byte[] param, byte[] out, int selectedSize, int ivBits) {
            super(iv, 16, 16, 1, 1, ivBits);
            macBuffer = new ByteBuilder();
            state = new GcmState();
            finished = true;
            bypass = true;
            state.iv = iv;
            state.key = key;
            state.aad = param;
            state.tagLength = selectedSize / 8;
            state.tag = out;
        }

        @Override
        public void advanceBlock() {
        }

        @Override
        public void setIv(byte[] iv) {
            // The tag shares the IV accessor, so setting an IV replaces the tag, while state.iv
            // keeps the value from the constructor.
            state.tag = iv;
        }

        @Override
        public byte[] getIv() {
            return state.tag;
        }

        @Override
        public void processUnbuffered(byte[] in, int inOff, int len, byte[] out, int outOff) {
            macBuffer.appendRange(in, inOff, inOff + len);
        }

        // Nothing is written before finish, which returns the whole output
        @Override
        public int process(byte[] in, int inOff, int len, byte[] out, int outOff) {
            processUnbuffered(in, inOff, len, out, outOff);
            return 0;
        }
        
        @Override
        public byte[] finish(byte[] in, int inOff, int len) {
            macBuffer.appendRange(in, inOff, inOff + len);
            // With the flag false, ccmProcess works with whatever tag the constructor or setIv
            // supplied, and only the first position bytes of the backing array are passed.
            CcmCipher.ccmProcess(state, macBuffer.buffer, 0, macBuffer.position, false);
            return macBuffer.toByteArray();
        }
    }

    public class GcmDecryptor extends BlockCipherMode implements InitVectorCipher {
        public GcmState state;
        public ByteBuilder macBuffer;

        public GcmDecryptor(byte[] key, byte[] iv, byte[] aad, int selectedSize, int ivBits) {
            super(iv, 16, 16, 1, 1, ivBits);
            macBuffer = new ByteBuilder();
            state = new GcmState();
            finished = true;
            bypass = true;
            state.iv = iv;
            state.key = key;
            state.aad = aad;
            // Unlike GcmEncryptor, no tag is stored here, so state.tag stays null until setIv or
            // finish assigns one.
            state.tagLength = selectedSize / 8;
        }

        @Override
        public void processBlock() {
        }

        @Override
        public void setIv(byte[] iv) {
            state.tag = iv;
        }

        @Override
        public byte[] getIv() {
            return state.tag;
        }

        @Override
        public void processUnbuffered(byte[] in, int inOff, int len, byte[] out, int outOff) {
            macBuffer.appendRange(in, inOff, inOff + len);
        }

        // Nothing is written before finish, which returns the whole output
        @Override
        public int process(byte[] in, int inOff, int len, byte[] out, int outOff) {
            processUnbuffered(in, inOff, len, out, outOff);
            return 0;
        }
        
        @Override
        public byte[] finish(byte[] in, int inOff, int len) {
            macBuffer.appendRange(in, inOff, inOff + len);
            // A new zero-filled array of tagLength bytes replaces any tag given through setIv
            // before ccmProcess runs with the true flag.
            state.tag = new byte[state.tagLength];
            CcmCipher.ccmProcess(state, macBuffer.buffer, 0, macBuffer.position, true);
            return macBuffer.toByteArray();
        }
    }

}
