/*
 * Routes key loading, signature verification, padded encryption and decryption, and key clearing
 * to one of two engine classes, chosen on each call by the global Environment2.japaneseLocale
 * flag. The stored engine must be of the type that matches the flag, because every method casts it
 * to either AsymmetricCrypto or RsaEngine.
 */
package app.format;

/**
 * Engine wrapper that delegates to AsymmetricCrypto or RsaEngine depending on Environment2.japaneseLocale.
 * 根据 Environment2.japaneseLocale 委托给 AsymmetricCrypto 或 RsaEngine 的引擎包装器。
 *
 */
public class CipherWrapper2 {
   public Descriptor engine = null;

   /**
    * The mode argument is not stored.
    */
   public CipherWrapper2(Descriptor engine, int mode) {
      this.engine = engine;
   }

   /**
    * Returns the engine's bit length from CryptoUtils.getBitLength and wraps any CryptoException
    * in a new one.
    */
   public int getState() {
      try {
         return CryptoUtils.getBitLength(this.engine);
      } catch (CryptoException e) {
         throw new CryptoException(e);
      }
   }

   public void configure(RsaKeyParams2 params) throws LicenseException {
      if (Environment2.japaneseLocale) {
         ((AsymmetricCrypto)this.engine).loadKey(params);
      } else {
         ((RsaEngine)this.engine).loadKeyParameters(params);
      }

   }

   public boolean verify(byte[] data, String algorithm, byte[] signature, boolean flag, int mode, boolean strict) throws LicenseException {
      if (Environment2.japaneseLocale) {
         return ((AsymmetricCrypto)this.engine).verifyMessage(data, algorithm, signature, flag);
      } else {
         // The RsaEngine path passes algorithm twice, plus mode and strict; the AsymmetricCrypto
         // path does not use mode or strict.
         return ((RsaEngine)this.engine).verifyPkcs1(data, algorithm, signature, flag, algorithm, mode, strict);
      }
   }

   /**
    * Forwards to the engine's unwrapSecret or decryptPadded.
    */
   public byte[] encrypt(byte[] data, boolean flag, byte[] extra, Object context, String name) throws LicenseException {
      return Environment2.japaneseLocale ? ((AsymmetricCrypto)this.engine).unwrapSecret(data, flag, extra, context, name) : ((RsaEngine)this.engine).decryptPadded(data, flag, extra, context, name);
   }

   /**
    * Drops the engine's key material by nulling its key fields: both keys for AsymmetricCrypto,
    * and the modulus, exponents, primes and CRT values for RsaEngine.
    */
   public void reset() {
      if (Environment2.japaneseLocale) {
         ((AsymmetricCrypto)this.engine).privateKey = null;
         ((AsymmetricCrypto)this.engine).publicKey = null;
      } else {
         ((RsaEngine)this.engine).modulus = null;
         ((RsaEngine)this.engine).privateExponent = null;
         ((RsaEngine)this.engine).publicExponent = null;
         ((RsaEngine)this.engine).prime1 = null;
         ((RsaEngine)this.engine).prime2 = null;
         ((RsaEngine)this.engine).crtCoefficient = null;
         ((RsaEngine)this.engine).exponent1 = null;
         ((RsaEngine)this.engine).exponent2 = null;
      }

   }

   /**
    * Forwards to the engine's wrapSecret or encryptPadded.
    */
   public byte[] decrypt(byte[] data, boolean flag, byte[] extra, Object context, String name) throws LicenseException {
      return Environment2.japaneseLocale ? ((AsymmetricCrypto)this.engine).wrapSecret(data, flag, extra, context, name) : ((RsaEngine)this.engine).encryptPadded(data, flag, extra, context, name);
   }
}
