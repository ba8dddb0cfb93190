/*
 * HmacBase subclass, named by a table-formatted string and keyed by the caller; createDigest looks
 * each digest up by name through CryptoUtils.getAlgorithm.
 */
package app.format;

public class AsciiCodec extends HmacBase {
   public AsciiCodec(byte[] key) {
      super(TripleFormatter.renderTriple(467, 3, 127), key);
   }

   @Override
   public TransformBase createDigest(String name) {
      return CryptoUtils.getAlgorithm(name);
   }
}
