/*
 * Runs an 8-byte block mode over XteaKeySchedule; the key is expanded once, and each block is
 * processed in place with it.
 */
package app.format;

public class XteaShortBlockCipher extends BlockCipherMode {

   public XteaShortBlockCipher (byte[] key, byte[] iv, int mode, int padding, int modePadding) {
      super (iv, 8, 8, mode, padding, modePadding);
      key8 = XteaKeySchedule.expandKey (key);
      finished = true;
   }

   @Override
   public void processBlock () {
      XteaKeySchedule.processBlock (inputBuffer, key8);
   }

   public int[] key8;
}
