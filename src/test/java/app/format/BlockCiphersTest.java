/*
 * Feeds each block cipher class one known block and compares the result, then runs the ciphertext
 * through the paired class and expects the plaintext back. Two patterns appear. Some classes are
 * built directly from key, IV, mode and size arguments. Others are spec objects, whose
 * createDecryptor yields the encrypting transform and createEncryptor the decrypting one.
 */
package app.format;

import static org.junit.Assert.assertArrayEquals;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * The 64- and 128-bit block ciphers on their published vectors, each encrypted by its forward
 * mode class and decrypted by its inverse twin (ECB, mode 2).
 */
public class BlockCiphersTest {

    static byte[] hex(String s) {
        return AesModesTest.hex(s);
    }

    static void check(Transform encryptor, Transform decryptor, byte[] plain, byte[] expected) {
        // finish alone handles the whole input, with no process step, unlike AesModesTest.run.
        byte[] cipherText = encryptor.finish(plain, 0, plain.length);
        assertArrayEquals(expected, cipherText);
        assertArrayEquals(plain, decryptor.finish(cipherText, 0, cipherText.length));
    }

    @Test
    public void twofish() {
        Aes128Spec spec = new Aes128Spec();
        spec.setKey(new byte[16]);
        spec.setIv(new byte[16]);
        spec.mode = 2;
        // The arguments are in this order because createDecryptor encrypts and createEncryptor
        // decrypts.
        check(spec.createDecryptor(), spec.createEncryptor(), new byte[16], hex("9f589f5cf6122c32b6bfec2f2ae8c35a"));
    }

    @Test
    public void blowfish() {
        byte[] key = hex("f0e1d2c3b4a5968778695a4b3c2d1e0f");
        // The first class encrypts and the second decrypts, with no IV under mode 2.
        check(new BlowfishCipher(key, null, 2, 1, 64), new KeyedBlockCipher5(key, null, 2, 1, 64),
                hex("fedcba9876543210"), hex("93142887ee3be15c"));
        // CTR runs the forward cipher in both directions
        byte[] text = "counter mode, 27 bytes long".getBytes();
        // Mode 6 with an 8-byte zero IV. The 27-byte text is not a multiple of the 8-byte block
        // and still round-trips.
        byte[] cipherText = new BlowfishCipher(key, new byte[8], 6, 1, 64).finish(text, 0, text.length);
        assertArrayEquals(text, new KeyedBlockCipher5(key, new byte[8], 6, 1, 64).finish(cipherText, 0, cipherText.length));
    }

    @Test
    public void cast128() {
        byte[] key = hex("0123456712345678234567893456789a");
        check(new SymmetricCipher(key, null, 2, 1, 64), new KeyedBlockCipher3(key, null, 2, 1, 64),
                hex("0123456789abcdef"), hex("238b4fe5847e44b2"));
        // The second case uses a 10-byte key, so shorter keys are covered as well.
        key = hex("01234567123456782345");
        check(new SymmetricCipher(key, null, 2, 1, 64), new KeyedBlockCipher3(key, null, 2, 1, 64),
                hex("0123456789abcdef"), hex("eb6a711a2c02271b"));
    }

    @Test
    public void desAndTripleDes() throws Exception {
        // A single block under an 8-byte key, checked in the encrypting direction only.
        Salsa20Engine des = new Salsa20Engine(hex("133457799bbcdff1"), null, 2, 1, 64);
        assertArrayEquals(hex("85e813540f0ab405"), des.finish(hex("0123456789abcdef"), 0, 8));
        // Keys K1 K2 K3 and K1 K2 (K3 = K1), as the JDK's DESede computes them
        byte[] key = hex("0123456789abcdef23456789abcdef01456789abcdef0123");
        byte[] plain = hex("5468652071756663");
        for (int length : new int[] { 24, 16 }) {
            byte[] full = key.clone();
            // The JDK needs 24 bytes even for two keys, so K1 is copied into the last 8 bytes,
            // while the spec under test gets only the first 16.
            if (length == 16) {
                System.arraycopy(key, 0, full, 16, 8);
            }
            Cipher jdk = Cipher.getInstance("DESede/ECB/NoPadding");
            jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(full, "DESede"));
            BlockCipher64 spec = new BlockCipher64();
            spec.setKey(java.util.Arrays.copyOf(key, length));
            spec.setIv(new byte[8]);
            spec.mode = 2;
            spec.direction = 1;
            check(spec.createDecryptor(), spec.createEncryptor(), plain, jdk.doFinal(plain));
        }
    }

    @Test
    public void idea() {
        byte[] key = hex("00010002000300040005000600070008");
        // Only the encrypting direction is checked.
        assertArrayEquals(hex("11fbed2b01986de5"), new IdeaCipher3(key, null, 2, 1, 64).finish(hex("0000000100020003"), 0, 8));
    }

    @Test
    public void teaXteaXxtea() {
        // Both classes take the same six arguments. The first encrypts the zero block and the
        // second decrypts it.
        check(new KeyedBlockCipher4(new byte[16], null, 2, 1, 32, 64), new XteaCipher2(new byte[16], null, 2, 1, 32, 64),
                new byte[8], hex("41ea3a0a94baa940"));
        AeadSpec xtea = new AeadSpec();
        xtea.setKey(new byte[16]);
        xtea.setIv(new byte[8]);
        xtea.tagBits = 32;
        xtea.extraBits = 1;
        xtea.mode = 2;
        // AeadSpec and TeaCipher follow the spec pattern, each with a zero 16-byte key and a zero
        // 8-byte IV under mode 2.
        check(xtea.createDecryptor(), xtea.createEncryptor(), new byte[8], hex("dee9d4d8f7131ed9"));
        TeaCipher xxtea = new TeaCipher();
        xxtea.setKey(new byte[16]);
        xxtea.setIv(new byte[8]);
        xxtea.mode = 2;
        check(xxtea.createDecryptor(), xxtea.createEncryptor(), new byte[8], hex("053704ab575d8c80"));
    }

    @Test
    public void rc2Decrypts() {
        byte[] key = hex("ffffffffffffffff");
        // Only decryption is checked: the known block must yield eight 0xff bytes under an
        // all-0xff 8-byte key.
        assertArrayEquals(hex("ffffffffffffffff"), new StreamBlock(key, null, 2, 1, 64).finish(hex("278b27e42e2f0d49"), 0, 8));
    }
}
