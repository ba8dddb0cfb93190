/*
 * Stream mode with 8-byte blocks that keys an RC4 engine once and applies it to inputBuffer
 * through CipherAlgorithm.xorKeyStream.
 */
package app.format;

public class MacStream extends BlockCipherMode
{
  public RC4 engine;

  public MacStream(byte[] keyData, byte[] iv, int mode, int padding)
  {
    super(iv, 8, 8, mode, padding, 8);
    this.engine = new RC4();
    this.engine.setKey(keyData);
    this.bypass = true;
    this.finished = true;
  }

  public void processBlock()
  {
    CipherAlgorithm.xorKeyStream(this.inputBuffer, this.engine);
  }
}
