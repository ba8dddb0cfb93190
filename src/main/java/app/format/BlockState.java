package app.format;

/**
 * A block mode whose per-block step is XXTEA encryption using a four-word key.
 */
public class BlockState extends BlockCipherMode {

  public int[] indexBuffer;

  public BlockState(byte[] key, byte[] block, int rounds, int flags, int blockIndex) {
    super(block, block.length, block.length, rounds, flags, blockIndex);
    this.indexBuffer = new int[4];
    // The key is unpacked into four ints before the object is marked initialized.
    TeaCipher.loadKey(key, this.indexBuffer);
    this.finished = true;
  }

  @Override
  public void processBlock() {
    TeaCipher.encrypt(this.inputBuffer, this.indexBuffer);
  }
}
