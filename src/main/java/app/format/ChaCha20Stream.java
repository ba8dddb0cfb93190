/*
 * Stream cipher mode that builds a ChaCha20Core from key, nonce, counter, rounds and variant, then
 * XORs its keystream over inputBuffer for each block, so encrypting and decrypting are the same
 * operation.
 */
package app.format;

public class ChaCha20Stream extends BlockCipherMode
{
  public ChaCha20Core cipher;

  public ChaCha20Stream(byte[] key, byte[] nonce, int mode, int padding, long counter, int rounds, int variant)
  {
    super(nonce, 64, 64, mode, padding, 64);
    this.cipher = new ChaCha20Core();
    this.cipher.init(key, nonce, counter, rounds, variant);
    this.bypass = true;
    this.finished = true;
  }

  public void processBlock()
  {
    this.cipher.process(this.inputBuffer);
  }
}
