package app.format;

/**
 * Block cipher whose key schedule and block direction are chosen by mode; modes 3, 4 and 6 run the
 * inverse direction.
 */
public class KeyedBlockCipher extends BlockCipherMode4
{
  public int keySize = 16;
  public int rounds = 10;
  public int[] subkeys = new int[120];

  public KeyedBlockCipher(byte[] keyData, byte[] iv, int mode, int padding, int keySize, int segmentSize)
  {
    super(iv, keySize, keySize, mode, padding, segmentSize);
    this.keySize = keySize;
    int[] tempWork = new int[120];
    // Modes 3, 4 and 6 keep the schedule from the other slot of the key expansion
    if ((this.mode != 4) && (this.mode != 3) && (this.mode != 6))
    {
      // The call returns the round count, which processBlock reuses for every block.
      this.rounds = BlockCipherCore.expandKey(keyData, keySize, tempWork, subkeys);
    } else
    {
      this.rounds = BlockCipherCore.expandKey(keyData, keySize, subkeys, tempWork);
    }
    this.finished = true;
  }

  public void advanceBlock()
  {
    // Must pick the same branch as the constructor so the block runs with the schedule that was
    // kept.
    if ((this.mode != 4) && (this.mode != 3) && (this.mode != 6))
    {
      BlockCipherCore.inverseBlock(this.inputBuffer, this.subkeys, this.rounds, this.keySize);
    } else
    {
      BlockCipherCore.forwardBlock(this.inputBuffer, this.subkeys, this.rounds, this.keySize);
    }
  }
}
