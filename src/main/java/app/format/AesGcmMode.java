/*
 * Builds encrypting and decrypting wrappers around javax.crypto.Cipher. The factory fixes size
 * ranges and defaults, draws random keys and 12-byte nonces, and hands out an Encryptor or
 * Decryptor bound to a SecretKeySpec, nonce, aad array and provider. Both wrappers create their
 * Cipher on the first update, pass it the aad, and drop it in finish so the next use starts with a
 * new one. As inner classes they share the factory's iv2 and selected size: the Decryptor reads
 * its expected tag from iv2, and the Encryptor leaves the produced tag there.
 */
package app.format;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesGcmMode extends AbstractCipherFactory {
   public String algorithm;
   public String provider;

   /**
    * Sizes are in bits: keySize 256 makes generateKey draw 32 bytes, and setSize applies a
    * starting size of 96. The algorithm string later picks the key algorithm name and the
    * transformation, and a null provider means the default provider lookup.
    */
   public AesGcmMode(String algorithm, String provider) {
      this.blockRanges = new CipherParams[]{new CipherParams(128, 128, 0)};
      this.keyRanges = new CipherParams[]{new CipherParams(128, 256, 8)};
      this.validSizes = new CipherParams[]{new CipherParams(96, 128, 8)};
      this.keySize = 256;
      this.blockSize = 128;
      this.ivBits = 128;
      this.algorithm = algorithm;
      this.provider = provider;
      this.setSize(96);
   }

   /**
    * Reads a system property as a version string and drops a leading "1.", so old and new
    * numbering give the same major number. A major number of 6 or lower raises a LicenseException.
    * Every failure, including a missing property (null) or an unparsable number, is rethrown
    * unchecked.
    */
   public static void checkJavaVersion() {
      try {
         String version = System.getProperty(IntFormatter.renderIntTriple(262, 12, 98));
         if (version.startsWith("1.")) {
            version = ByteUtil.substringFrom(version, 2);
         }

         // The major number ends at the first '.' (46), else at the first '-' (45), else at the end
         // of the string.
         int dotIndex = version.indexOf(46);
         int dashIndex = version.indexOf(45);
         if (dotIndex <= -1) {
            if (dashIndex > -1) {
               dotIndex = dashIndex;
            } else {
               dotIndex = version.length();
            }
         }

         // Examples: "1.8.0_292" becomes "8.0_292" with the dot at 1, giving 8, which passes.
         // "17-ea" has no dot and its dash at 2, giving 17. "1.6.0" gives 6 and throws.
         int majorVersion = Integer.parseInt(version.substring(0, dotIndex));
         if (majorVersion <= 6) {
            throw new LicenseException(IntFormatter.renderIntTriple(274, 41, 89));
         }
      } catch (Throwable error) {
         throw sneakyThrow(error);
      }
   }

   @Override
   public void generateIv() {
      // The nonce is 12 bytes (96 bits), separate from the ivBits value of 128.
      byte[] iv = SecureRandomSource.randomBytes(12);
      this.setIv(iv);
   }

   @Override
   public void generateKey() {
      int length = this.keySize / 8;
      // The static generator is created on first use and then reused by every later call, from any
      // instance.
      if (SecureRandomSource.primaryRandom == null) {
         SecureRandomSource.primaryRandom = SecureRandomSource.newSecureRandom(TripleFormatter.combineTriple(61, 7, 127));
      }

      byte[] key = new byte[length];
      SecureRandomSource.primaryRandom.nextBytes(key);
      this.setKey(key);
   }

   @Override
   public InitVectorCipher buildCipher(byte[] keyBytes, byte[] nonce, byte[] aad) {
      checkJavaVersion();
      SecretKeySpec keySpec;
      // If algorithm matches any of the three listed names, the key spec gets the second algorithm
      // name; any other name gets the first.
      if (!this.algorithm.equals(IntFormatter.renderIntTriple(204, 6, 48)) && !this.algorithm.equals(IntFormatter.renderIntTriple(210, 7, 122)) && !this.algorithm.equals(IntFormatter.renderIntTriple(217, 7, 36))) {
         keySpec = new SecretKeySpec(keyBytes, IntFormatter.renderIntTriple(227, 6, 23));
      } else {
         keySpec = new SecretKeySpec(keyBytes, IntFormatter.renderIntTriple(224, 3, 84));
      }

      return new Encryptor(keySpec, nonce, aad, this.selectedSize, this.ivBits, this.provider);
   }

   @Override
   public InitVectorCipher buildCipherWithIv(byte[] keyBytes, byte[] nonce, byte[] aad, byte[] tag) {
      checkJavaVersion();
      SecretKeySpec keySpec;
      if (!this.algorithm.equals(IntFormatter.renderIntTriple(233, 6, 73)) && !this.algorithm.equals(IntFormatter.renderIntTriple(239, 7, 71)) && !this.algorithm.equals(IntFormatter.renderIntTriple(246, 7, 29))) {
         keySpec = new SecretKeySpec(keyBytes, IntFormatter.renderIntTriple(256, 6, 58));
      } else {
         keySpec = new SecretKeySpec(keyBytes, IntFormatter.renderIntTriple(253, 3, 97));
      }

      // The Decryptor stores this tag in the factory's iv2, which is where its finish reads it.
      return new Decryptor(keySpec, nonce, aad, tag, this.selectedSize, this.ivBits, this.provider);
   }

   // Rethrows any throwable without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Decrypts with a Cipher in mode 2 (DECRYPT_MODE). The expected tag held in the factory's iv2
    * goes to doFinal as the last input. At most one Cipher exists at a time, from the first update
    * until finish.
    */
   public class Decryptor extends BlockCipherMode4 implements InitVectorCipher {
      public byte[] nonce = null;
      public byte[] aad = null;
      public SecretKey key10 = null;
      public String providerName;
      public Cipher cipher;

      public Decryptor(SecretKey key, byte[] nonce, byte[] aad, byte[] tag, int size, int tagBits, String providerName) {
         super(nonce, 16, 16, 1, 1, tagBits);
         this.finished = true;
         this.bypass = true;
         this.key10 = key;
         this.nonce = nonce;
         this.aad = aad;
         // The tag lives in the outer instance, so another cipher from the same factory that
         // writes iv2 changes what this one checks.
         AesGcmMode.this.iv2 = tag;
         this.providerName = providerName;
         AesGcmMode.this.setSize(size);
         this.cipher = null;
      }

      /**
       * Replaces the expected tag through the factory's iv2.
       */
      @Override
      public void setIv(byte[] value) {
         AesGcmMode.this.iv2 = value;
      }

      @Override
      public byte[] getIv() {
         return AesGcmMode.this.iv2;
      }

      @Override
      public byte[] finish(byte[] input, int offset, int length) {
         try {
            if (offset + length > input.length) {
               throw new Exception(IntFormatter.renderIntTriple(684, 58, 20));
            }

            // An empty tag is refused unless the size is 0.
            if (AesGcmMode.this.iv2.length <= 0 && AesGcmMode.this.selectedSize != 0) {
               throw new CryptoException(IntFormatter.renderIntTriple(742, 22, 125));
            }

            String sizeMessage = IntFormatter.renderIntTriple(764, 38, 45);
            // The tag must hold exactly selectedSize/8 bytes. With size 128, a 16-byte tag passes
            // and a 12-byte tag fails with code 2001.
            if (AesGcmMode.this.selectedSize / 8 != AesGcmMode.this.iv2.length) {
               throw new CryptoException(2001, sizeMessage);
            }

            byte[] buffer = new byte[length];
            int written = this.updateInternal(input, offset, length, buffer, 0);
            // The stored tag is the final input after the body. The result holds any output that
            // update has not yet returned.
            byte[] tail = this.cipher.doFinal(AesGcmMode.this.iv2);
            // Clearing the cipher makes the next update build a new one with the current nonce,
            // aad and key.
            this.cipher = null;
            // update's bytes come first, then doFinal's. For example, 5 bytes plus 11 bytes give
            // one 16-byte array. If update wrote nothing, doFinal's array is returned as it is.
            if (written != 0) {
               byte[] combined = new byte[tail.length + written];
               System.arraycopy(buffer, 0, combined, 0, written);
               System.arraycopy(tail, 0, combined, written, tail.length);
               tail = combined;
            }

            return tail;
         } catch (Throwable error) {
            throw sneakyThrow(error);
         }
      }

      @Override
      public int process(byte[] input, int offset, int length, byte[] output, int outputOffset) {
         return this.updateInternal(input, offset, length, output, outputOffset);
      }

      /**
       * Every call throws a LicenseException.
       */
      @Override
      public void advanceBlock() throws LicenseException {
         throw new LicenseException(IntFormatter.renderIntTriple(537, 29, 5));
      }

      /**
       * The new nonce and aad reach a cipher only when one is next built, that is before the first
       * update or after finish.
       */
      @Override
      public void init(byte[] nonce, byte[] aad, byte[] tag, int size) {
         this.nonce = nonce;
         this.aad = aad;
         AesGcmMode.this.iv2 = tag;
         AesGcmMode.this.setSize(size);
      }

      /**
       * On first use, picks the transformation and the parameter-spec class by algorithm, then
       * takes the Cipher from providerName or, when it is null, from the default lookup. It builds
       * the spec reflectively from (selectedSize, nonce), initialises the Cipher in mode 2, and
       * passes aad to a Cipher method looked up by name. Every call then returns the number of
       * bytes update wrote to output.
       */
      public int updateInternal(byte[] input, int offset, int length, byte[] output, int outputOffset) {
         try {
            if (this.cipher == null) {
               String transformation;
               String specClassName;
               if (AesGcmMode.this.algorithm.equals(IntFormatter.renderIntTriple(566, 7, 99))) {
                  transformation = IntFormatter.renderIntTriple(573, 17, 14);
                  specClassName = IntFormatter.renderIntTriple(590, 34, 2);
               } else {
                  transformation = IntFormatter.renderIntTriple(624, 17, 19);
                  specClassName = IntFormatter.renderIntTriple(641, 34, 91);
               }

               if (this.providerName == null) {
                  this.cipher = Cipher.getInstance(transformation);
               } else {
                  this.cipher = Cipher.getInstance(transformation, this.providerName);
               }

               Object spec = Class.forName(specClassName).getConstructor(Integer.TYPE, byte[].class).newInstance(AesGcmMode.this.selectedSize, this.nonce);
               this.cipher.init(2, this.key10, (AlgorithmParameterSpec)spec);
               Cipher.class.getMethod(IntFormatter.renderIntTriple(675, 9, 44), byte[].class).invoke(this.cipher, this.aad);
            }

            return this.cipher.update(input, offset, length, output, outputOffset);
         } catch (Throwable error) {
            throw sneakyThrow(error);
         }
      }

      private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }

   /**
    * Encrypts with a Cipher in mode 1 (ENCRYPT_MODE), built lazily just as the Decryptor's is.
    * After finish, the factory's iv2 holds the tag, which getIv returns.
    */
   public class Encryptor extends BlockCipherMode implements InitVectorCipher {
      public byte[] nonce = null;
      public byte[] aad = null;
      public SecretKey key11 = null;
      public String providerName;
      public Cipher cipher;

      public Encryptor(SecretKey key, byte[] nonce, byte[] aad, int size, int tagBits, String providerName) {
         super(nonce, 16, 16, 1, 1, tagBits);
         this.finished = true;
         this.bypass = true;
         this.key11 = key;
         this.nonce = nonce;
         this.aad = aad;
         this.providerName = providerName;
         AesGcmMode.this.setSize(size);
         this.cipher = null;
      }

      @Override
      public void setIv(byte[] value) {
      }

      @Override
      public byte[] getIv() {
         return AesGcmMode.this.iv2;
      }

      @Override
      public byte[] finish(byte[] input, int offset, int length) {
         try {
            if (offset + length > input.length) {
               throw new Exception(IntFormatter.renderIntTriple(462, 58, 113));
            }

            // The result has exactly length bytes, the same as the input range.
            byte[] buffer = new byte[length];
            int written = this.updateInternal(input, offset, length, buffer, 0);
            // doFinal returns the output that update has not yet produced, followed by the tag.
            // The whole array is stored in iv2 first.
            AesGcmMode.this.iv2 = this.cipher.doFinal();
            this.cipher = null;
            // excess counts the non-tag bytes from doFinal and must fill the gap update left. With
            // size 128 and length 20: update writes 16, doFinal returns 20 bytes, and excess is 4
            // = 20 - 16. The 4 bytes go to buffer[16..19], and iv2 keeps the last 16.
            int excess = AesGcmMode.this.iv2.length - AesGcmMode.this.selectedSize / 8;
            if (excess != length - written) {
               throw new Exception(IntFormatter.renderIntTriple(520, 17, 32));
            } else {
               // Move the output that exceeds the tag length into the buffer and keep only the tag.
               if (written < length) {
                  System.arraycopy(AesGcmMode.this.iv2, 0, buffer, written, excess);
                  AesGcmMode.this.iv2 = ByteUtil.copyRange(AesGcmMode.this.iv2, excess, AesGcmMode.this.iv2.length - excess);
               }

               return buffer;
            }
         } catch (Throwable error) {
            throw sneakyThrow(error);
         }
      }

      @Override
      public int process(byte[] input, int offset, int length, byte[] output, int outputOffset) {
         return this.updateInternal(input, offset, length, output, outputOffset);
      }

      /**
       * Every call throws a LicenseException.
       */
      @Override
      public void processBlock() throws LicenseException {
         throw new LicenseException(IntFormatter.renderIntTriple(315, 29, 86));
      }

      /**
       * A cipher that is already built keeps the old nonce and aad until finish clears it.
       */
      @Override
      public void prepareKey(byte[] nonce, byte[] aad, int size) {
         this.nonce = nonce;
         this.aad = aad;
         AesGcmMode.this.setSize(size);
      }

      /**
       * Same lazy construction as the Decryptor's, in mode 1. Returns the number of bytes update
       * wrote to output.
       */
      public int updateInternal(byte[] input, int offset, int length, byte[] output, int outputOffset) {
         try {
            if (this.cipher == null) {
               String transformation;
               String specClassName;
               if (AesGcmMode.this.algorithm.equals(IntFormatter.renderIntTriple(344, 7, 100))) {
                  transformation = IntFormatter.renderIntTriple(351, 17, 113);
                  specClassName = IntFormatter.renderIntTriple(368, 34, 51);
               } else {
                  transformation = IntFormatter.renderIntTriple(402, 17, 87);
                  specClassName = IntFormatter.renderIntTriple(419, 34, 105);
               }

               if (this.providerName == null) {
                  this.cipher = Cipher.getInstance(transformation);
               } else {
                  this.cipher = Cipher.getInstance(transformation, this.providerName);
               }

               Object spec = Class.forName(specClassName).getConstructor(Integer.TYPE, byte[].class).newInstance(AesGcmMode.this.selectedSize, this.nonce);
               this.cipher.init(1, this.key11, (AlgorithmParameterSpec)spec);
               Cipher.class.getMethod(IntFormatter.renderIntTriple(453, 9, 25), byte[].class).invoke(this.cipher, this.aad);
            }

            return this.cipher.update(input, offset, length, output, outputOffset);
         } catch (Throwable error) {
            throw sneakyThrow(error);
         }
      }

      private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
