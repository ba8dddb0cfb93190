/*
 * Checks the app's stream ciphers against fixed keystream vectors and the Bouncy Castle reference
 * engines. Most checks encrypt zeros or a known text, then run the opposite direction to confirm
 * the input comes back. Keys and IVs are set on config objects that then create the transforms.
 * Some tests reuse one object, so later checks inherit earlier settings.
 */
package app.format;

import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.engines.ChaChaEngine;
import org.bouncycastle.crypto.engines.XSalsa20Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.Test;

/**
 * RC4, Salsa20 / XSalsa20, ChaCha20 and ChaCha20-Poly1305 on published vectors.
 */
public class StreamCiphersTest {

    static final byte[] SUNSCREEN = ("Ladies and Gentlemen of the class of '99: If I could offer you only one tip for "
            + "the future, sunscreen would be it.").getBytes(StandardCharsets.US_ASCII);

    /**
     * Delegates to the hex parser of AesModesTest, so both test classes decode vectors the same
     * way.
     */
    static byte[] hex(String s) {
        return AesModesTest.hex(s);
    }

    static byte[] key32() {
        // Each call returns a fresh array holding 0x80 through 0x9f.
        byte[] key = new byte[32];
        for (int i = 0; i < 32; i++) {
            key[i] = (byte) (0x80 + i);
        }
        return key;
    }

    @Test
    public void rc4() {
        // RFC 6229, 40-bit key, keystream bytes 0-15
        byte[] key = hex("0102030405");
        // Processing 16 zero bytes returns the keystream itself, since x XOR 0 is x.
        byte[] stream = new MacStream(key, new byte[8], 1, 1).finish(new byte[16], 0, 16);
        assertArrayEquals(hex("b2396305f03dc027ccc3524a0a1118a8"), stream);
        // CtrEncryptor, built from the same arguments, turns that keystream back into zeros, so
        // both produce the same keystream.
        assertArrayEquals(new byte[16], new CtrEncryptor(key, new byte[8], 1, 1).finish(stream, 0, 16));
    }

    @Test
    public void salsa20AndXSalsa20() {
        // eSTREAM Salsa20/20, 256-bit key set 1 vector 0, keystream bytes 0-63, taken in two calls
        byte[] key = new byte[32];
        key[0] = (byte) 0x80;
        CipherConfig spec = new CipherConfig();
        spec.setKey(key);
        spec.setIv(new byte[8]);
        Transform salsa = spec.createDecryptor();
        byte[] stream = new byte[64];
        // Taking 24 bytes and then 40 splits the first 64-byte block, so the second call must
        // continue from the middle of the block.
        salsa.process(new byte[64], 0, 24, stream, 0);
        System.arraycopy(salsa.finish(new byte[40], 0, 40), 0, stream, 24, 40);
        assertArrayEquals(hex("e3be8fdd8beca2e3ea8ef9475b29a6e7003951e1097a5c38d23b7a5fad9f6844"
                + "b22c97559e2723c7cbbd3fe4fc8d9a0744652a83e72a9c461876af4d7ef1a117"), stream);
        // XSalsa20 (24-byte nonce, variant 1) against the reference engine
        byte[] nonce = hex("404142434445464748494a4b4c4d4e4f5051525354555657");
        XSalsa20Engine reference = new XSalsa20Engine();
        // The reference engine's output serves as the expected value here, in place of a published
        // vector.
        reference.init(true, new ParametersWithIV(new KeyParameter(key32()), nonce));
        byte[] expected = new byte[SUNSCREEN.length];
        reference.processBytes(SUNSCREEN, 0, SUNSCREEN.length, expected, 0);
        spec = new CipherConfig();
        spec.parallelism = 1;
        spec.setKey(key32());
        spec.setIv(nonce);
        // The decryptor and the encryptor apply the same keystream, so each one reverses the
        // other.
        assertArrayEquals(expected, spec.createDecryptor().finish(SUNSCREEN, 0, SUNSCREEN.length));
        assertArrayEquals(SUNSCREEN, spec.createEncryptor().finish(expected, 0, expected.length));
    }

    @Test
    public void chacha20() {
        // RFC 8439 2.4.2
        byte[] key = new byte[32];
        for (int i = 0; i < 32; i++) {
            key[i] = (byte) i;
        }
        CipherSuite suite = new CipherSuite();
        suite.setKey(key);
        suite.setIv(hex("000000000000004a00000000"));
        // Counter 1 makes the keystream start at the second 64-byte block.
        suite.counter = 1;
        byte[] expected = hex("6e2e359a2568f98041ba0728dd0d6981e97e7aec1d4360c20a27afccfd9fae0b"
                + "f91b65c5524733ab8f593dabcd62b3571639d624e65152ab8f530c359f0861d8"
                + "07ca0dbf500d6a6156a38e088a22b65e52bc514d16ccf806818ce91ab77937365af90bbf74a35be6b40b8eedf2785e42874d");
        assertArrayEquals(expected, suite.createDecryptor().finish(SUNSCREEN, 0, SUNSCREEN.length));
        assertArrayEquals(SUNSCREEN, suite.createEncryptor().finish(expected, 0, expected.length));
        // The original 8-byte nonce: the counter's low word comes first, as the reference engine has it
        byte[] nonce = hex("0001020304050607");
        ChaChaEngine reference = new ChaChaEngine();
        reference.init(true, new ParametersWithIV(new KeyParameter(key), nonce));
        // skip(64) moves the reference one block ahead to match counter 1, which the suite still
        // holds after its IV changes below.
        reference.skip(64);
        expected = new byte[SUNSCREEN.length];
        reference.processBytes(SUNSCREEN, 0, SUNSCREEN.length, expected, 0);
        // Only the IV changes here; the key and the counter set above carry over.
        suite.setIv(nonce);
        assertArrayEquals(expected, suite.createDecryptor().finish(SUNSCREEN, 0, SUNSCREEN.length));
    }

    @Test
    public void chacha20Poly1305Encrypts() {
        // RFC 8439 2.8.2 (decryption's tag check stops at ByteUtil's class init, a hidden string)
        GcmCipher aead = new GcmCipher();
        aead.setKey(key32());
        aead.setTweak(hex("50515253c0c1c2c3c4c5c6c7"));
        // These two 12-byte values reappear in the initialize call below, with the trySetKey value
        // second and the setTweak value third.
        aead.trySetKey(hex("070000004041424344454647"));
        Transform encryptor = aead.createDecryptor();
        // Here the transform returned by createDecryptor is the one that produces the ciphertext.
        byte[] cipherText = AesModesTest.run(encryptor, SUNSCREEN);
        assertArrayEquals(hex("d31a8d34648e60db7b86afbc53ef7ec2a4aded51296e08fea9e2b5a736ee62d6"
                + "3dbea45e8ca9671282fafb69da92728b1a71de0a9e060b2905d6a5b67ecd3b36"
                + "92ddbd7f2d778b8c9803aee328091b58fab324e4fad675945585808b4831d7bc"
                + "3ff4def08e4b7a9de576d26586cec64b6116"), cipherText);
        // getIv on the transform returns the same 16 bytes that engine.tag holds after the second
        // run.
        assertArrayEquals(hex("1ae10b594f09e26a7e902ecbd0600691"), ((InitVectorCipher) encryptor).getIv());
        // The same engine initialized again for a second message starts its keystream and data count afresh
        AuthenticatedCipher engine = ((GcmCipher.GcmDecryptor) encryptor).engine;
        engine.initialize(key32(), hex("070000004041424344454647"), hex("50515253c0c1c2c3c4c5c6c7"), null, 128, 0, true);
        // After initialize, processing the plaintext again must reproduce the first ciphertext
        // exactly. This would fail if any keystream position or data count carried over.
        assertArrayEquals(cipherText, engine.decrypt(SUNSCREEN, 0, SUNSCREEN.length));
        assertArrayEquals(hex("1ae10b594f09e26a7e902ecbd0600691"), engine.tag);
    }
}
