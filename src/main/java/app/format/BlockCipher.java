/*
 * Wraps and unwraps key bytes with the 64-bit-block key-wrap scheme, keyed by a key-encryption
 * key, and checks the fixed defaultIv on unwrap. When Environment2.japaneseLocale is set, wrapKey
 * and unwrapKey hand the work to cipherKey, which uses a JCE Cipher cached in the cipher field.
 * Otherwise they run the six-round loop themselves over a Cipher128Spec transform, 16 bytes per
 * step. Failures from either path surface as LicenseException.
 */
package app.format;

import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BlockCipher {
	public Cipher cipher;
	public static final byte[] defaultIv = { (byte) 0xa6, (byte) 0xa6, (byte) 0xa6, (byte) 0xa6, (byte) 0xa6, (byte) 0xa6,
			(byte) 0xa6, (byte) 0xa6 };
	
	/**
	 * Writes val as 8 bytes into buffer[offset..offset+7], most significant byte first, so 5
	 * becomes seven zero bytes followed by 5; the key-wrap loops use it to lay out the step
	 * counter t.
	 */
	public static void writeLongBigEndian(long val, byte[] buffer, int offset) {
		for (int i = 7; i >= 0; --i) {
			buffer[offset + i] = (byte) (val & 0xff);
			val >>>= 8;
		}
	}
	public byte[] unwrapKey(byte[] cipherKey, byte[] data, int offset, int len) throws LicenseException {
		if (Environment2.japaneseLocale) {
			return cipherKey(cipherKey, null, data, offset, len, false);
		}
		else {
			byte[] iv = defaultIv;
			// The input is an 8-byte check block followed by n data blocks of 8 bytes, so it must
			// be at least 16 bytes and a multiple of 8; 24 bytes gives n = 2 and a 16-byte result.
			if (len < 16 || len % 8 != 0 || iv.length != 8)
				throw new LicenseException(IntFormatter.formatTriple2(15, 15, 39));
			BlockCipherEngine cipher = new Cipher128Spec();
			cipher.direction = 1;
			cipher.mode = 2;
			cipher.setKey(cipherKey);
			Transform aes = cipher.createEncryptor();
			byte[] result = new byte[len - 8];
			byte[] a = new byte[8];
			byte[] buffer = new byte[16];
			int n = len / 8 - 1;
			System.arraycopy(data, offset, a, 0, 8);
			System.arraycopy(data, offset + 8, result, 0, len - 8);
			// Rounds and blocks run in the reverse order of wrapKey, so for n = 2 the counter
			// j*n+i counts down 12, 11, ..., 1.
			for (int j = 5; j >= 0; j--) // i = 1..n, j = 5..0
			{
				for (int i = n; i > 0; i--) {
					writeLongBigEndian(j * n + i, buffer, 0);
					for (int k = 0; k < 8; ++k) {
						// The first half of the 16-byte input is the check block XOR t and the
						// second half is data block i; the output's halves become the new check
						// block and block i.
						buffer[k] = (byte) ((a[k] ^ buffer[k]));
					}
					System.arraycopy(result, (i - 1) * 8, buffer, 8, 8);
					aes.process(buffer, 0, 16, buffer, 0);
					System.arraycopy(buffer, 0, a, 0, 8);
					System.arraycopy(buffer, 8, result, (i - 1) * 8, 8);
				}
			}
			for (int i = 0; i < 8; ++i) {
				if (iv[i] != a[i]) {
					throw new LicenseException(IntFormatter.formatTriple2(30, 23, 24));
				}
			}
			return result;
		}
	}
	/**
	 * The iv must be null, empty or equal to defaultIv. That check sits outside the try, so its
	 * CryptoException is not converted, while every failure inside the try is rethrown as
	 * LicenseException carrying the original message.
	 */
	public final byte[] cipherKey(byte[] cipherKey, byte[] iv, byte[] data, int offset, int len, boolean wrapMode) throws LicenseException {
		byte[] result;
		if (iv != null && iv.length != 0 && !Arrays.equals(defaultIv, iv)) {
			throw new CryptoException(IntFormatter.formatTriple2(53, 35, 81));
		}
		try {
			// The Cipher is created on first use and kept; init runs on every call, so one call's
			// mode does not carry into the next.
			if (cipher == null) {
				cipher = Cipher.getInstance(IntFormatter.formatTriple2(88, 5, 26), IntFormatter.formatTriple2(93, 6, 76));
			}
			Key kek = new SecretKeySpec(cipherKey, IntFormatter.formatTriple2(99, 3, 112));

			if (wrapMode) {
				Key key2wrap = new SecretKeySpec(data, offset, len, IntFormatter.formatTriple2(102, 3, 80));
				cipher.init(Cipher.WRAP_MODE, kek);
				result = cipher.wrap(key2wrap);
			}

			else {
				// Cipher.unwrap takes a whole array, so a sub-range is first copied into an
				// exactly sized array.
				if (offset != 0 || data.length != len) {
					byte[] tmp = new byte[len];
					System.arraycopy(data, offset, tmp, 0, len);
					data = tmp;
				}
				cipher.init(Cipher.UNWRAP_MODE, kek);
				Key secretKey = cipher.unwrap(data, IntFormatter.formatTriple2(105, 3, 124),
						Cipher.SECRET_KEY);
				result = secretKey.getEncoded();
			}

		} catch (Exception ex) {
			throw new LicenseException(ex.getMessage());
		}
		return result;
	}
	public byte[] wrapKey(byte[] cipherKey, byte[] data, int offset, int len) throws LicenseException {
		if (Environment2.japaneseLocale) {
			return cipherKey(cipherKey, null, data, offset, len, true);
		}
		else {
			byte[] iv = defaultIv;
			if (len < 16 || len % 8 != 0 || iv.length != 8)
				throw new LicenseException(IntFormatter.formatTriple2(0, 15, 96));
			BlockCipherEngine enc = new Cipher128Spec();
			enc.direction = 1;
			enc.mode = 2;
			enc.setKey(cipherKey);
			Transform aes = enc.createDecryptor();
			byte[] result = new byte[len + 8];
			byte[] buffer = new byte[16];
			int n = len / 8;
			System.arraycopy(iv, 0, result, 0, 8);
			System.arraycopy(data, offset, result, 8, len);
			for (int j = 0; j <= 5; j++) // i = 1..n, j = 0..5
			{
				for (int i = 1; i <= n; i++) {
					System.arraycopy(result, 0, buffer, 0, 8);
					System.arraycopy(result, i * 8, buffer, 8, 8);
					aes.process(buffer, 0, 16, buffer, 0);
					// The counter overwrites the check block and is then XORed with the output's
					// first half, so check = first half XOR t, with t running 1..6n; a 16-byte key
					// gives n = 2, 12 steps and a 24-byte result.
					writeLongBigEndian(j * n + i, result, 0);
					for (int k = 0; k < 8; ++k) {
						result[k] = (byte) ((result[k] ^ buffer[k]));
					}
					System.arraycopy(buffer, 8, result, i * 8, 8);
				}
			}
			return result;
		}
	}
}
