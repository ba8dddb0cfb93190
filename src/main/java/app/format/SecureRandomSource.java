/*
 * Fills byte arrays from one of two SecureRandom generators held in static fields and shared by
 * every instance. Each generator is created lazily, on first use, from a named algorithm and
 * provider. write picks a generator by comparing the instance's algorithm name, while randomBytes
 * always uses the secondary one.
 */
package app.format;

import java.security.SecureRandom;

public class SecureRandomSource extends ByteSink {
   public static SecureRandom primaryRandom;
   /**
    * randomBytes and write each pass their own algorithm name when creating secondaryRandom, so
    * whichever runs first fixes its algorithm.
    */
   public static SecureRandom secondaryRandom;
   public String algorithm;

   public SecureRandomSource(String algorithm) {
      // Upper-casing here means the comparison in write ignores the case of the argument.
      this.algorithm = algorithm.toUpperCase();
   }

   /**
    * Provider errors are rethrown as CryptoException.
    */
   public static SecureRandom newSecureRandom(String algName) {
      try {
         return SecureRandom.getInstance(algName, TripleFormatter.combineTriple(95, 6, 61));
      } catch (Exception e) {
         throw new CryptoException(e.getMessage());
      }
   }

   public static byte[] randomBytes(int count) {
      if(secondaryRandom == null) {
         secondaryRandom = newSecureRandom(TripleFormatter.combineTriple(51, 10, 84));
      }

      byte[] data = new byte[count];
      secondaryRandom.nextBytes(data);
      return data;
   }

   @Override
   public void write(byte[] data) {
      SecureRandom rng;
      if(this.algorithm.equals(TripleFormatter.combineTriple(68, 10, 37))) {
         if(secondaryRandom == null) {
            secondaryRandom = newSecureRandom(TripleFormatter.combineTriple(78, 10, 75));
         }

         rng = secondaryRandom;
      } else {
         if(primaryRandom == null) {
            primaryRandom = newSecureRandom(TripleFormatter.combineTriple(88, 7, 46));
         }

         rng = primaryRandom;
      }

      // Fills the caller's array in place; the array's length sets how many bytes are drawn.
      rng.nextBytes(data);
   }
}
