/*
 * Block mode with 8-byte blocks that fills a 32-int schedule through Block64Core.expandKey at
 * construction and transforms each inputBuffer in place with Block64Core.cryptBlock.
 */
package app.format;

public class Salsa20Engine extends BlockCipherMode
{
  public int[] state;

  public Salsa20Engine(byte[] keyData, byte[] iv, int mode, int padding, int segmentSize)
  {
    super(iv, 8, 8, mode, padding, segmentSize);
    this.state = new int[32];
    Block64Core.expandKey(keyData, 0, this.state);
    this.finished = true;
  }

  public void processBlock()
  {
    Block64Core.cryptBlock(this.inputBuffer, this.state);
  }
}
