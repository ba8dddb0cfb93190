/*
 * Configures an AES suite with a 256-bit key, 128-bit blocks and a default size of 96, and builds
 * the authenticated cipher objects that do the actual work. buildCipher returns an AesEncryptor
 * and buildCipherWithIv returns an AesDecryptor. Each of these holds a StreamState whose table is
 * filled by AesEngine.expandKey, and each is then driven through GcmCipher2 calls. Every transform
 * call runs initGcm, absorbAad and updateMac while state.length is not 2, then processes the data.
 * The encryptor's finish leaves its tag where getIv can read it, and the decryptor's finish checks
 * a supplied tag before it returns any output.
 */
package app.format;

import java.security.MessageDigest;

public class AesCipherSuite extends AbstractCipherFactory {
	public AesCipherSuite() {
		this.blockRanges = new CipherParams[]{new CipherParams(128, 128, 0)};
		this.keyRanges = new CipherParams[]{new CipherParams(128, 256, 8)};
		this.validSizes = new CipherParams[]{new CipherParams(96, 128, 8)};
		this.keySize = 256;
		this.blockSize = 128;
		this.ivBits = 128;
		this.setSize(96);
	}

	@Override
	public void generateIv() {
		// Returns 12 random bytes, that is 96 bits.
		this.setIv(CryptoUtils.newRandomBytes(12));
	}

	@Override
	public void generateKey() {
		// keySize 256 / 8 gives a 32-byte random key.
		this.setKey(CryptoUtils.newRandomBytes(this.keySize / 8));
	}

	@Override
	public InitVectorCipher buildCipher(byte[] keyMaterial, byte[] keyBytes, byte[] iv) {
		// selectedSize goes in as the encryptor's tagBits, so with 96 the tag that finish produces
		// is 96 / 8 = 12 bytes.
		return new AesCipherSuite.AesEncryptor(keyMaterial, keyBytes, iv, this.selectedSize, this.ivBits);
	}

	@Override
	public InitVectorCipher buildCipherWithIv(byte[] keyMaterial, byte[] keyBytes, byte[] iv, byte[] tag) {
		// The expected tag is handed to the decryptor up front, and its finish throws unless the
		// computed tag matches it byte for byte.
		return new AesCipherSuite.AesDecryptor(keyMaterial, keyBytes, iv, tag, this.selectedSize, this.ivBits);
	}

	/**
	 * Decrypts through GcmCipher2 and verifies the tag in finish; its setIv and getIv write and
	 * read the expected tag, not the iv field.
	 */
	public class AesDecryptor extends BlockCipherMode4 implements InitVectorCipher {
		public StreamState state = new StreamState();
		public byte[] keyBytes = null;
		public byte[] iv = null;
		public byte[] tag = null;
		public int tagBits = 96;

		public AesDecryptor(byte[] keyMaterial, byte[] keyBytes, byte[] iv, byte[] tag, int tagBits, int ivBits) {
			super(keyBytes, 16, 16, 1, 1, ivBits);
			this.finished = true;
			this.bypass = true;
			this.state.table = new int[64];
			this.keyBytes = keyBytes;
			this.iv = iv;
			this.tag = tag;
			this.tagBits = tagBits;
			// expandKey fills the 64-int state.table from the whole of keyMaterial, and its return
			// value is kept in state.position; the second 64-int array is created here and not
			// kept by this class.
			this.state.position = AesEngine.expandKey(keyMaterial, 0, keyMaterial.length, this.state.table, new int[64]);
		}

		@Override
		public void setIv(byte[] tag) {
			this.tag = tag;
		}

		@Override
		public byte[] getIv() {
			return this.tag;
		}

		/**
		 * Checks the slice bounds and the tag length, decrypts a copy of input[offset, offset +
		 * length), then compares the computed tag with the expected one, so output is returned
		 * only after the tags match. Any exception, checked or not, is passed on unchanged through
		 * rethrow.
		 */
		@Override
		public byte[] finish(byte[] input, int offset, int length) {
			try {
				if(offset + length > input.length) {
					throw new Exception(IntFormatter.buildStringFromTriple(58, 58, 114));
				} else if(this.tag.length <= 0 && this.tagBits != 0) {
					throw new CryptoException(IntFormatter.buildStringFromTriple(116, 22, 60));
				} else {
					String message = IntFormatter.buildStringFromTriple(138, 38, 89);
					// A 96-bit setting needs exactly 12 tag bytes; a tagBits of 0 with an empty
					// tag passes this test and then compares two empty arrays below.
					if(this.tagBits / 8 != this.tag.length) {
						throw new CryptoException(2001, message);
					} else {
						byte[] data = new byte[length];
						System.arraycopy(input, offset, data, 0, length);
						byte[] output = this.transform(data);
						byte[] computedTag = new byte[this.tag.length];
						// finishTag writes the tag for everything processed so far into
						// computedTag, which is sized to match the expected tag.
						GcmCipher2.finishTag(this.state, computedTag);

						// Reject the data when the computed tag differs from the expected one (a constant-time comparison)
						if(!MessageDigest.isEqual(computedTag, this.tag)) {
							throw new CryptoException(2001, message);
						}

						return output;
					}
				}
			} catch(Throwable thrown) {
				throw this.rethrow(thrown);
			}
		}

		/**
		 * Replaces inputBuffer with its decrypted form, using the same transform that finish uses.
		 */
		@Override
		public void advanceBlock() throws LicenseException {
			this.inputBuffer = this.transform(this.inputBuffer);
		}

		/**
		 * Replaces the inputs but leaves state alone, so the next transform reruns the setup only
		 * if state.length is not 2.
		 */
		@Override
		public void init(byte[] keyBytes, byte[] iv, byte[] tag, int tagBits) {
			this.keyBytes = keyBytes;
			this.iv = iv;
			this.tag = tag;
			this.tagBits = tagBits;
		}

		/**
		 * This class never writes state.length, so whether the initGcm, absorbAad and updateMac
		 * setup runs again on a later call depends on what GcmCipher2 stores there. keyBytes is
		 * fed to absorbAad and iv is fed to updateMac.
		 */
		public byte[] transform(byte[] input) throws LicenseException {
			StreamState current = this.state;
			if(current.length != 2) {
				GcmCipher2.initGcm(current);
				GcmCipher2.absorbAad(this.state, this.keyBytes);
				GcmCipher2.updateMac(this.state, this.iv);
			}

			byte[] output = new byte[input.length];
			// The final flag is false here and true in AesEncryptor.transform.
			GcmCipher2.processData(this.state, output, input, false);
			return output;
		}

		/**
		 * The unchecked cast lets any Throwable, checked ones included, leave without being
		 * wrapped or declared; the RuntimeException return type only lets callers write throw
		 * rethrow(...).
		 */
		private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T)thrown;
		}
	}

	/**
	 * Encrypts through GcmCipher2. setIv ignores its argument, and getIv returns state.buffer,
	 * which finish sets to the computed tag.
	 */
	public class AesEncryptor extends BlockCipherMode implements InitVectorCipher {
		public StreamState state = new StreamState();
		public byte[] keyBytes = null;
		public byte[] iv = null;
		public int tagBits = 96;

		public AesEncryptor(byte[] keyMaterial, byte[] keyBytes, byte[] iv, int tagBits, int ivBits) {
			super(keyBytes, 16, 16, 1, 1, ivBits);
			this.finished = true;
			this.bypass = true;
			this.state.table = new int[64];
			this.keyBytes = keyBytes;
			this.iv = iv;
			this.tagBits = tagBits;
			this.state.position = AesEngine.expandKey(keyMaterial, 0, keyMaterial.length, this.state.table, new int[64]);
		}

		/**
		 * Does nothing, so transform uses the iv given to the constructor or to prepareKey.
		 */
		@Override
		public void setIv(byte[] iv) {
		}

		/**
		 * Before finish has run, this returns whatever state.buffer held; after finish, it returns
		 * the tag of tagBits / 8 bytes.
		 */
		@Override
		public byte[] getIv() {
			return this.state.buffer;
		}

		/**
		 * Encrypts a copy of input[offset, offset + length) and stores the tag in state.buffer;
		 * with tagBits 96 the tag is 12 bytes. Errors pass through rethrow unchanged.
		 */
		@Override
		public byte[] finish(byte[] input, int offset, int length) {
			try {
				if(offset + length > input.length) {
					throw new Exception(IntFormatter.buildStringFromTriple(0, 58, 109));
				} else {
					byte[] unused = new byte[length];
					byte[] data = new byte[length];
					System.arraycopy(input, offset, data, 0, length);
					byte[] output = this.transform(data);
					byte[] computedTag = new byte[this.tagBits / 8];
					GcmCipher2.finishTag(this.state, computedTag);
					this.state.buffer = computedTag;
					return output;
				}
			} catch(Throwable thrown) {
				throw this.rethrow(thrown);
			}
		}

		/**
		 * Replaces inputBuffer with its encrypted form.
		 */
		@Override
		public void processBlock() throws LicenseException {
			this.inputBuffer = this.transform(this.inputBuffer);
		}

		@Override
		public void prepareKey(byte[] keyBytes, byte[] iv, int tagBits) {
			this.keyBytes = keyBytes;
			this.iv = iv;
			this.tagBits = tagBits;
		}

		/**
		 * Runs the same conditional setup as AesDecryptor.transform; only the arguments to
		 * processData differ.
		 */
		public byte[] transform(byte[] input) throws LicenseException {
			StreamState current = this.state;
			if(current.length != 2) {
				GcmCipher2.initGcm(current);
				GcmCipher2.absorbAad(this.state, this.keyBytes);
				GcmCipher2.updateMac(this.state, this.iv);
			}

			byte[] output = new byte[input.length];
			GcmCipher2.processData(this.state, input, output, true);
			return output;
		}

		private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T)thrown;
		}
	}
}
