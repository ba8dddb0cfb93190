/*
 * Runs the cipher classes of this package against fixed vectors and against the JDK's and Bouncy
 * Castle's own ciphers. Every check encrypts, compares the result with the expected bytes, then
 * decrypts back. The data is fed in two steps, through process and then finish, so both paths of a
 * Transform are used. The numeric mode codes are tied to modes only by the tests that use them: 1
 * under cbc, 2 under ecb, 3 under ofb, 4 under cfb, 5 under the block-swapping test and 6 under
 * ctr.
 */
package app.format;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.RijndaelEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

/**
 * AES through Cipher128Spec in its modes (NIST SP 800-38A and RFC 3962 vectors),
 * Rijndael's wider blocks through AesCipherSpec, and AES-GCM through AesCipherSuite.
 */
public class AesModesTest {

    static final byte[] KEY = hex("2b7e151628aed2a6abf7158809cf4f3c");
    static final byte[] IV = hex("000102030405060708090a0b0c0d0e0f");
    static final byte[] PLAIN = hex("6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e51");

    /**
     * Parses two hex digits per byte. An odd-length string silently drops its last digit.
     */
    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    // Whole blocks of the first half through process, the rest through finish
    static byte[] run(Transform t, byte[] in) {
        // Rounds half the input down to whole 16-byte blocks: 32 bytes split at 16, 47 at 16 and
        // 64 at 32. Anything under 32 bytes splits at 0 and goes wholly to finish.
        int split = in.length / 2 / 16 * 16;
        byte[] out = new byte[in.length];
        // Only the n bytes that process reports are kept, followed by everything finish returns,
        // so the result length is n plus the finish output.
        int n = t.process(in, 0, split, out, 0);
        byte[] last = t.finish(in, split, in.length - split);
        byte[] all = Arrays.copyOf(out, n + last.length);
        System.arraycopy(last, 0, all, n, last.length);
        return all;
    }

    static Cipher128Spec aes(byte[] key, byte[] iv, int mode, int padding) {
        Cipher128Spec spec = new Cipher128Spec();
        spec.setKey(key);
        // A mode without IV ignores it; given, none is generated
        spec.setIv(iv != null ? iv : new byte[16]);
        spec.mode = mode;
        // The padding code is stored in the spec's direction field.
        spec.direction = padding;
        return spec;
    }

    // Encrypts (createDecryptor builds the encrypting transform), checks, and decrypts back
    static void check(Cipher128Spec spec, byte[] plain, byte[] expected) {
        byte[] cipherText = run(spec.createDecryptor(), plain);
        assertArrayEquals(expected, cipherText);
        assertArrayEquals(plain, run(spec.createEncryptor(), cipherText));
    }

    @Test
    public void cbc() {
        check(aes(KEY, IV, 1, 1), PLAIN, hex("7649abac8119b246cee98e9b12e9197d5086cb9b507219ee95db113a917678b2"));
    }

    @Test
    public void ecb() {
        // No IV is passed, so aes supplies a zero block.
        check(aes(KEY, null, 2, 1), PLAIN, hex("3ad77bb40d7a3660a89ecaf32466ef97f5d3d58503b9699de785895a96fdbaaf"));
    }

    @Test
    public void cfb() {
        check(aes(KEY, IV, 4, 1), PLAIN, hex("3b3fd92eb72dad20333449f8e83cfb4ac8a64537a0b3a93fcde3cdad9f1ce58b"));
    }

    @Test
    public void cfb8() throws Exception {
        Cipher128Spec spec = aes(KEY, IV, 4, 1);
        // As CryptoCipher.updateIvSize sets it for an 8-bit segment
        spec.setIvBits(8);
        Cipher jdk = Cipher.getInstance("AES/CFB8/NoPadding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        check(spec, PLAIN, jdk.doFinal(PLAIN));
    }

    @Test
    public void ofb() {
        check(aes(KEY, IV, 3, 1), PLAIN, hex("3b3fd92eb72dad20333449f8e83cfb4a7789508d16918f03f53c52dac54ed825"));
    }

    @Test
    public void ctr() {
        // This IV is the initial counter block.
        check(aes(KEY, hex("f0f1f2f3f4f5f6f7f8f9fafbfcfdfeff"), 6, 1), PLAIN,
                hex("874d6191b620e3261bef6864990db6ce9806f66b7970fdff8617187bb9fffdff"));
    }

    @Test
    public void ctsSwapsTheLastTwoBlocks() {
        byte[] key = hex("636869636b656e207465726979616b69");
        byte[] text = "I would like the General Gau's Chicken, please, and wonton soup.".getBytes();
        // At 17 bytes, one block plus one byte, run sends everything to finish, and the ciphertext
        // keeps all 17 bytes with no padding.
        check(aes(key, new byte[16], 5, 1), Arrays.copyOf(text, 17), hex("c6353568f2bf8cb4d8a580362da7ff7f97"));
        // At 47 bytes the first block goes through process and the remaining 31 bytes through
        // finish.
        check(aes(key, new byte[16], 5, 1), Arrays.copyOf(text, 47),
                hex("97687268d6ecccc0c07b25e25ecfe584b3fffd940c16a18c1b5549d2f838029e39312523a78662d5be7fcbcc98ebf5"));
        // At 64 bytes process takes two blocks and finish the last two, so the swap has to happen
        // inside finish.
        check(aes(key, new byte[16], 5, 1), Arrays.copyOf(text, 64),
                hex("97687268d6ecccc0c07b25e25ecfe58439312523a78662d5be7fcbcc98ebf5a84807efe836ee89a526730dbc2f7bc8409dad8bbb96c4cdc03bc103e1a194bbd8"));
    }

    @Test
    public void paddingSchemes() throws Exception {
        // Lengths 0 to 33 cover the empty input, partial blocks, and the exact 16- and 32-byte
        // lengths where PKCS#5 appends a whole extra block, all compared with the JDK.
        for (int length = 0; length <= 33; length++) {
            byte[] plain = Arrays.copyOf(PLAIN, length);
            Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
            jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            check(aes(KEY, IV, 1, 2), plain, jdk.doFinal(plain));
        }
        // ANSI X9.23 ends with the pad length; zero padding adds nothing to a whole block
        byte[] x923 = aes(KEY, null, 2, 4).createDecryptor().finish(PLAIN, 0, 5);
        // The expected X9.23 block is built by hand: the 5 data bytes, ten zeros, and 11 (16 minus
        // 5) in the last byte, then encrypted without padding.
        byte[] block = Arrays.copyOf(Arrays.copyOf(PLAIN, 5), 16);
        block[15] = 11;
        assertArrayEquals(aes(KEY, null, 2, 1).createDecryptor().finish(block, 0, 16), x923);
        // Decrypting with code 4 reads that last byte and strips 11 bytes, which leaves the
        // original 5.
        assertArrayEquals(Arrays.copyOf(PLAIN, 5), aes(KEY, null, 2, 4).createEncryptor().finish(x923, 0, 16));
        // Code 3 turns a whole 16-byte block into exactly one block.
        assertEquals(16, aes(KEY, null, 2, 3).createDecryptor().finish(PLAIN, 0, 16).length);
        // A last byte that is no PKCS#5 pad length is refused
        byte[] noPad = aes(KEY, null, 2, 1).createDecryptor().finish(new byte[16], 0, 16);
        try {
            // noPad decrypts to sixteen zero bytes, and a last byte of 0 cannot be a pad length.
            // Only CryptoException is caught; any other exception fails the test.
            aes(KEY, null, 2, 2).createEncryptor().finish(noPad, 0, 16);
            fail();
        } catch (CryptoException expected) {
        }
    }

    @Test
    public void rijndaelWideBlocks() {
        // The first check uses the default 128-bit block with a 16-byte key.
        AesCipherSpec aes = new AesCipherSpec();
        aes.setKey(hex("000102030405060708090a0b0c0d0e0f"));
        aes.setIv(new byte[16]);
        aes.mode = 2;
        assertArrayEquals(hex("69c4e0d86a7b0430d8cdb78070b4c55a"),
                aes.createDecryptor().finish(hex("00112233445566778899aabbccddeeff"), 0, 16));
        // For 192- and 256-bit blocks the key is all 32 bytes of PLAIN and the block is KEY
        // zero-extended to 24 or 32 bytes. The expected result comes from RijndaelEngine set to
        // the same block width.
        for (int blockBits : new int[] { 192, 256 }) {
            byte[] key = Arrays.copyOf(PLAIN, 32);
            byte[] plain = Arrays.copyOf(KEY, blockBits / 8);
            RijndaelEngine reference = new RijndaelEngine(blockBits);
            reference.init(true, new KeyParameter(key));
            byte[] expected = new byte[plain.length];
            reference.processBlock(plain, 0, expected, 0);
            AesCipherSpec spec = new AesCipherSpec();
            spec.setKey(key);
            // The IV is sized to the block, 24 or 32 bytes, while blockSize is given in bits.
            spec.setIv(new byte[blockBits / 8]);
            spec.blockSize = blockBits;
            spec.mode = 2;
            assertArrayEquals(expected, spec.createDecryptor().finish(plain, 0, plain.length));
            assertArrayEquals(plain, spec.createEncryptor().finish(expected, 0, plain.length));
        }
    }

    @Test
    public void gcmEncrypts() throws Exception {
        // McGrew and Viega's GCM test case 2: zero key, IV and block
        AesCipherSuite suite = new AesCipherSuite();
        // setKey takes the AES key, trySetKey the 12-byte nonce and setTweak the additional data,
        // which is empty here. After finish, getIv returns the tag.
        suite.setKey(new byte[16]);
        // With setSize(128) the tag checked below is 16 bytes. The second suite leaves the size
        // unset, and its tag matches the JDK's 96-bit one.
        suite.setSize(128);
        suite.setTweak(new byte[0]);
        suite.trySetKey(new byte[12]);
        Transform gcm = suite.createDecryptor();
        assertArrayEquals(hex("0388dace60b6a392f328c2b971b2fe78"), gcm.finish(new byte[16], 0, 16));
        assertArrayEquals(hex("ab6e47d42cec13bdf53a67b21257bddf"), ((InitVectorCipher) gcm).getIv());
        // With additional data, an 8-byte IV and data split over calls, as the JDK computes it
        byte[] aad = Arrays.copyOf(IV, 13);
        byte[] nonce = Arrays.copyOf(KEY, 8);
        Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new javax.crypto.spec.GCMParameterSpec(96, nonce));
        jdk.updateAAD(aad);
        // doFinal returns the ciphertext and the tag together, 27 bytes then 12, so they are split
        // at 27 and 39 below.
        byte[] expected = jdk.doFinal(PLAIN, 0, 27);
        suite = new AesCipherSuite();
        suite.setKey(KEY);
        suite.setTweak(aad);
        suite.trySetKey(nonce);
        gcm = suite.createDecryptor();
        byte[] cipherText = run(gcm, Arrays.copyOf(PLAIN, 27));
        // The tag is read only after run has called finish.
        byte[] tag = ((InitVectorCipher) gcm).getIv();
        assertArrayEquals(Arrays.copyOf(expected, 27), cipherText);
        assertArrayEquals(Arrays.copyOfRange(expected, 27, 39), tag);
    }
}
