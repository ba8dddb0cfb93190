/*
 * Cipher description with 128-bit blocks and IV and a 256-bit default key. Mode 7 builds a
 * CmacCipher in both directions, flagged true when decrypting, and every other mode builds
 * BlockCipherMode5 to encrypt or BlockCipherMode2 to decrypt.
 */
package app.format;

public class Cipher128Spec extends AbstractBuffer
{
  public Cipher128Spec()
  {
    CipherParams[] paramsArray = new CipherParams[1];
    paramsArray[0] = new CipherParams(128, 256, 64);
    keyRanges = paramsArray;
    paramsArray = new CipherParams[1];
    paramsArray[0] = new CipherParams(128, 128, 0);
    blockRanges = paramsArray;
    ivBits = 128;
    blockSize = 128;
    keySize = 256;
    mode = 1;
    direction = 1;
  }

  public void generateIv()
  {
    // ivBits / 8 gives 16 random bytes.
    setIv(CryptoUtils.newRandomBytes(ivBits / 8));
  }

  public Transform newEncryptor(byte[] key, byte[] iv)
  {
    if (mode == 7)
      return new CmacCipher(key, false);
    return new BlockCipherMode5(key, iv, mode, direction, ivBits);
  }

  public Transform newDecryptor(byte[] key, byte[] iv)
  {
    if (mode == 7)
      return new CmacCipher(key, true);
    return new BlockCipherMode2(key, iv, mode, direction, ivBits);
  }

  public void generateKey()
  {
    // keySize / 8 uses the current keySize, which gives 32 bytes by default.
    setKey(CryptoUtils.newRandomBytes(keySize / 8));
  }
}
