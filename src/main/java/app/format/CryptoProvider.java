/*
 * Abstract factory for digests, hashers, codecs, verifiers, ciphers and random sources, with a
 * process-wide current instance that starts as a ProviderRegistry. forVersion and setCurrent
 * choose the implementation, and isLegacy reports whether current is a ProviderFactory.
 */
package app.format;

public abstract class CryptoProvider {
   public static CryptoProvider current = new ProviderRegistry();

   public static CryptoProvider forVersion(int version) {
      // Version 2 gives a ProviderFactory, 3 gives an AlgorithmFactory, and any other value gives
      // a ProviderRegistry.
      if (2 == version) {
         return new ProviderFactory();
      } else {
         return 3 == version ? new AlgorithmFactory() : new ProviderRegistry();
      }
   }

   public static void setCurrent(Object value) {
      if (value instanceof CryptoProvider) {
         current = (CryptoProvider)value;
      } else {
         if (!(value instanceof String)) {
            return;
         }

         String name = (String)value;
         // A null, empty or default-named string resets current to a new ProviderRegistry. Any
         // other name is loaded through ReflectiveWrapper, and a failure becomes CryptoException
         // 202 carrying the cause's description. Values of any other type leave current unchanged.
         if (name != null && name.length() != 0 && !ByteUtil.equalsIgnoreCaseText(name, ProviderRegistry.defaultName)) {
            try {
               current = new ReflectiveWrapper(name);
            } catch (Exception e) {
               throw new CryptoException(e, 202, ProviderText.init(1055, 39, 45) + CryptoException.describeCause(e));
            }
         } else {
            current = new ProviderRegistry();
         }
      }

   }

   public static boolean isLegacy() {
      return current instanceof ProviderFactory;
   }

   public abstract TransformBase newDigest(String name);

   public abstract String getName();

   public abstract TransformBase newHasher(String name);

   public abstract Descriptor newCodec(String name);

   public abstract BlockCipherEngine newVerifier(String name) throws LicenseException;

   public abstract BinaryValue newCipher(String name);

   public abstract ByteSink newRandom(String name) throws LicenseException;
}
