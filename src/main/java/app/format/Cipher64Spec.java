/*
 * Cipher description with 64-bit blocks and IV and a 128-bit default key, encrypting through
 * KeyedBlockCipher3 and decrypting through SymmetricCipher.
 */
package app.format;

public class Cipher64Spec extends AbstractBuffer
{
  public Cipher64Spec()
  {
    CipherParams[] paramsArray = new CipherParams[1];
    // The lower key bound is 40 when Environment2.featureX is set and 112 otherwise.
    paramsArray[0] = new CipherParams(Environment2.featureX ? 40 : 112, 128, 8);
    this.keyRanges = paramsArray;
    paramsArray = new CipherParams[1];
    paramsArray[0] = new CipherParams(64, 64, 0);
    this.blockRanges = paramsArray;
    this.ivBits = 64;
    this.blockSize = 64;
    this.keySize = 128;
    this.mode = 1;
    this.direction = 1;
  }

  public void generateIv()
  {
    // ivBits / 8 gives 8 random bytes.
    setIv(CryptoUtils.newRandomBytes(ivBits / 8));
  }

  public Transform newEncryptor(byte[] key, byte[] iv)
  {
    return new KeyedBlockCipher3(key, iv, this.mode, this.direction, this.blockSize);
  }

  public Transform newDecryptor(byte[] key, byte[] iv)
  {
    return new SymmetricCipher(key, iv, this.mode, this.direction, this.blockSize);
  }

  public void setKey(byte[] keyBytes)
  {
    super.setKey(keyBytes);
  }

  public void generateKey()
  {
    // keySize / 8 gives 16 random bytes by default; this class's setKey only forwards to super, so
    // the result is the same.
    super.setKey(CryptoUtils.newRandomBytes(this.keySize / 8));
  }
}
