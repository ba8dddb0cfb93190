/*
 * Holds fixed settings for one cipher (128-bit key; 64-bit block, IV and tag), draws random keys
 * and IVs at those sizes, and builds encrypt and decrypt transforms from the current field values.
 */
package app.format;

public class AeadSpec extends AbstractBuffer {
	public int tagBits = 0;
	public int extraBits = 0;
	
	public AeadSpec() {
		this.keyRanges = new CipherParams[] { new CipherParams(
				128,
				128,
				0) };
		this.blockRanges = new CipherParams[] { new CipherParams(
				64,
				64,
				0) };
		tagBits = 64;
		ivBits = 64;
		blockSize = 64;
		keySize = 128;
		mode = 1;
		direction = 1;
	}
	
	@Override
	public void generateIv() {
		setIv(CryptoUtils.newRandomBytes(ivBits / 8));
	}
	
	@Override
	public Transform newEncryptor(byte key[], final byte iv[]) {
		return new XteaCipher(key, iv, mode, direction,
						tagBits, extraBits, blockSize);
	}
	
	@Override
	public Transform newDecryptor(byte[] key, final byte[] iv) {
		return new KeystreamMode(key, iv, mode, direction,
				tagBits, extraBits, blockSize);
	}
	
	@Override
	public void generateKey() {
		// keySize 128 gives 128 / 8 = 16 random bytes here, just as ivBits 64 gives 8 bytes in
		// generateIv.
		setKey(CryptoUtils.newRandomBytes(keySize / 8));
	}
}
