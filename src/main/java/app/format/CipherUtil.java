/*
 * Computes the TLS 1.0/1.1 PRF. xorSplitCipher runs expand twice, once with HMAC-MD5 and once with
 * HMAC-SHA1, and XORs the two outputs of equal length.
 */
package app.format;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The TLS 1.0/1.1 pseudo-random function (RFC 2246 section 5): the secret is split into two
 * halves, and P_MD5 over the first XOR P_SHA1 over the second gives the output.
 */
public class CipherUtil {
    public static byte[] xorSplitCipher(byte[] secret, byte[] seed, int length) {
        // Halves round up, so a 5-byte secret gives s1 as bytes 0 to 2 and s2 as bytes 2 to 4,
        // with the middle byte in both halves.
        int half = (secret.length + 1) / 2;
        byte[] s1 = new byte[half];
        byte[] s2 = new byte[half];
        System.arraycopy(secret, 0, s1, 0, half);
        System.arraycopy(secret, secret.length - half, s2, 0, half);
        byte[] md5 = expand("HmacMD5", s1, seed, length);
        byte[] sha1 = expand("HmacSHA1", s2, seed, length);
        for (int i = 0; i < length; i++)
            md5[i] ^= sha1[i];
        return md5;
    }

    /** P_hash(secret, seed) of RFC 2246 section 5, cut to length bytes. */
    static byte[] expand(String algorithm, byte[] secret, byte[] seed, int length) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            // SecretKeySpec rejects an empty key array, so an empty secret is passed as a one-byte
            // array.
            mac.init(new SecretKeySpec(secret.length == 0 ? new byte[1] : secret, algorithm));
            byte[] out = new byte[length];
            byte[] a = seed;
            int pos = 0;
            while (pos < length) {
                // a walks A(1), A(2) and so on, each the HMAC of the one before, and each output
                // block is HMAC(A(i) followed by seed). For 48 bytes, MD5 takes three 16-byte
                // blocks, while SHA-1 takes three 20-byte blocks with the last cut to 8 bytes.
                a = mac.doFinal(a);
                mac.update(a);
                byte[] block = mac.doFinal(seed);
                int n = Math.min(block.length, length - pos);
                System.arraycopy(block, 0, out, pos, n);
                pos += n;
            }
            return out;
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }
}
