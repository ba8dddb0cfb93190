/*
 * Adapts a JCE cipher, looked up by algorithm name and optional provider, to the BlockCipherEngine
 * interface. The constructor upper-cases the name and sets key, block and IV sizes for two
 * recognised algorithm families. newEncryptor and newDecryptor build inner stream objects that
 * assemble an "algorithm/feedback/padding" transformation from feedbackName and paddingName. These
 * streams create their Cipher lazily on first process or finish. generateKey and generateIv fill
 * the engine's key and IV from a cached KeyGenerator and SecureRandomSource.
 */
package app.format;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;


public class RouteImpl extends BlockCipherEngine {
	public String algorithm;
	public KeyGenerator keyGenerator = null;
	public String provider;

	public RouteImpl(String name, String prov) {
		algorithm = name.toUpperCase();
		provider = prov;
		// First family: one key range entry of 128, 256, 64, a 128-bit block and IV, a 256-bit
		// default key, and mode and direction both 1.
		if (algorithm.equals(TripleFormatter.packTriple(188, 3, 10))) {
			keyRanges = new CipherParams[1];
			keyRanges[0] = new CipherParams(128, 256, 64);
            blockRanges = new CipherParams[1];
            blockRanges[0] = new CipherParams(128, 128, 0);
            blockSize = 128;
            ivBits = 128;
            keySize = 256;
			mode = 1;  
            direction = 1;  
        } else if (algorithm.equals(TripleFormatter.packTriple(191, 4, 75)) || algorithm.equals(TripleFormatter.packTriple(195, 9, 65))) {
            algorithm = TripleFormatter.packTriple(204, 6, 31);
            keyRanges = new CipherParams[1];
            keyRanges[0] = new CipherParams(128, 192, 64);
            keySize = 128;
            blockSize = 64;
            ivBits = 64;
        }
	}
	/**
	 * Maps a numeric value to a JCE padding name. Value 2 gives a different name when no provider
	 * is set, value 3 throws LicenseException unchecked, and any other unknown value gives an
	 * empty string, which leaves the transformation ending in "/".
	 */
	public static String paddingName(int paddingValue, String provider) {
        switch(paddingValue) {
            case 1: return TripleFormatter.packTriple(228, 9, 35);
            case 2: return provider == null ? TripleFormatter.packTriple(237, 12, 126) : TripleFormatter.packTriple(249, 12, 63);
            case 3: throw sneakyThrow(new LicenseException(TripleFormatter.packTriple(290, 21, 58)));
            case 4: return TripleFormatter.packTriple(278, 12, 32);
            case 5: return TripleFormatter.packTriple(261, 17, 95);
            default: return "";
        }
    }
	/**
	 * Maps values 1 to 6 to feedback names; anything else gives an empty string.
	 */
	public static String feedbackName(int modeValue) {
        switch(modeValue) {
            case 1: return TripleFormatter.packTriple(210, 3, 114);
            case 2: return TripleFormatter.packTriple(213, 3, 19);
            case 3: return TripleFormatter.packTriple(216, 3, 80);
            case 4: return TripleFormatter.packTriple(219, 3, 122);
            case 5: return TripleFormatter.packTriple(222, 3, 41);
            case 6: return TripleFormatter.packTriple(225, 3, 87);
            default: return "";
        }
    }
	@Override
	public void generateIv() {
        // The IV is one block long, so a 128-bit block gives 16 random bytes.
        setIv(SecureRandomSource.randomBytes(blockSize / 8));
    }
	@Override
	public Transform newEncryptor(byte[] key, byte[] iv) {
		// Passes this engine's mode, direction, ivBits, algorithm and provider to the new stream;
		// no Cipher is created until the stream is first used.
		return new DecryptStream(key, iv, mode, direction, ivBits, algorithm, provider);
	}
	@Override
	public Transform newDecryptor(byte[] key, byte[] iv) {
		return new EncryptStream(key, iv, mode, direction, ivBits, algorithm, provider);
	}
	@Override
	public void generateKey() {
		try {
            // The KeyGenerator is built and initialised with keySize only once, so a later change
            // to keySize does not affect keys generated afterwards.
            if (keyGenerator == null) {
                try {

                    if (provider != null) {
                        keyGenerator = KeyGenerator.getInstance(algorithm, provider);
                    } else {
                        keyGenerator = KeyGenerator.getInstance(algorithm);
                    }
                } catch(Exception ex) {
                    // A lookup failure becomes a LicenseException, which the outer catch then
                    // rethrows unchecked through sneakyThrow.
                    throw new LicenseException(ex.getMessage());
                }
                keyGenerator.init(keySize);
            }
            setKey(keyGenerator.generateKey().getEncoded());
        } catch(Throwable throwable) {
            throw sneakyThrow(throwable);
        }
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Streams data through one lazily created JCE Cipher. Inner (non-static) class, so instances
	 * carry a reference to their RouteImpl.
	 */
	public class DecryptStream extends BlockCipherMode4 {
		public String algorithm;
        public String transformation;
        public byte key[];
        public String provider;
        public Cipher cipher;
        /**
         * Returns at once once the Cipher exists, so it is created and initialised once per
         * stream. When mode is 2 no IvParameterSpec is passed and the provider chooses; otherwise
         * iv must suit the algorithm.
         */
        public final void initCipher() {
            try {
            	if (cipher != null)
            		return;
                if (provider != null) {
                    cipher = Cipher.getInstance(transformation, provider);
                } else {
                    cipher = Cipher.getInstance(transformation);
                }
				Key k = new SecretKeySpec(key, algorithm);
                cipher.init(Cipher.DECRYPT_MODE, k, mode == 2 ? null : new IvParameterSpec(iv));
            } catch(Throwable _ex) {
                throw sneakyThrow(_ex);
            }
        }
        @Override
        public byte[] finish(byte input[], int inOffset, int length) {
            try {
                initCipher();
                byte output[] = null;
                // doFinal returns the whole remaining output, including any bytes that update
                // buffered, and, as JCE specifies, resets the Cipher to its initialised state.
                output = cipher.doFinal(input, inOffset, length);
                return output;
            } catch(Throwable throwable) {
                throw sneakyThrow(throwable);
            }
        }
        
        @Override
        public int process(byte input[], int inOffset, int length, byte output[], int outOffset) {
            int result = 0;
            initCipher();
            byte out[] = null;
            // update may buffer input and return null, in which case 0 bytes are reported. The
            // output array must have room for every byte returned, which can exceed length when
            // earlier input was buffered.
            out = cipher.update(input, inOffset, length);
            if (out == null) return 0;
            System.arraycopy(out, 0, output, outOffset, out.length);
            result = out.length;
            return result;
        }
        @Override
        public void advanceBlock() {
            // Work goes through process and finish only; the block-level hook always throws.
            throw new CryptoException(TripleFormatter.packTriple(340, 29, 7));
        }
        public DecryptStream(byte key[], byte[] iv, int direction, int mode, int ivBits, String algorithm, String provider) {
            // Block sizes are fixed at 16 bytes here whatever the algorithm.
            super(iv, 16, 16, direction, mode, ivBits);
            this.cipher = null;
            this.algorithm = algorithm;
            transformation = ConfigLoader.concatBuilder(algorithm, "/").append(feedbackName(direction)).append("/").append(paddingName(mode, provider)).toString();
            this.key = key;
            this.provider = provider;
        }
	}
	public class EncryptStream extends BlockCipherMode {
		public String algorithm;
        public String transformation;
        public byte key[];
        public String provider;
        public Cipher cipher = null;
        /**
         * Same lazy pattern as DecryptStream.initCipher, but the Cipher is initialised in
         * ENCRYPT_MODE.
         */
        public final void initCipher() {
            try {
            	if (cipher != null)
            		return;
            	if (provider != null) {
                    cipher = Cipher.getInstance(transformation, provider);
                } else {
                    cipher = Cipher.getInstance(transformation);
                }
                Key k = new SecretKeySpec(key, algorithm);
                cipher.init(Cipher.ENCRYPT_MODE, k, mode == 2 ? null : new IvParameterSpec(iv));
            } catch(Throwable _ex) {
                throw sneakyThrow(_ex);
            }
        }
        @Override
        public byte[] finish(byte input[], int inOffset, int inLength) {
            try {
                initCipher();
                byte output[] = null;
                output = cipher.doFinal(input, inOffset, inLength);
                return output;
            } catch(Throwable throwable) {
                throw sneakyThrow(throwable);
            }
        }
        @Override
        public int process(byte input[], int inOffset, int length, byte output[], int outOffset) {
            int result = 0;
            initCipher();
            byte out[] = null;
            out = cipher.update(input, inOffset, length);
            if (out == null) return 0;
            System.arraycopy(out, 0, output, outOffset, out.length);
            result = out.length;
            return result;
        }
        @Override
        public void processBlock() {
            // As in DecryptStream, the block-level path is not supported and always throws.
            throw new CryptoException(TripleFormatter.packTriple(311, 29, 52));
        }
        public EncryptStream(byte key[], byte iv[], int direction, int mode, int ivBits, String algorithm, String provider) {
            super(iv, 16, 16, direction, mode, ivBits);
            this.algorithm = algorithm;
            transformation = ConfigLoader.concatBuilder(algorithm, "/").append(feedbackName(direction)).append("/").append(paddingName(mode, provider)).toString();
            this.key = key;
            this.provider = provider;
        }
	}
}
