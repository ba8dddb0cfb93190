/*
 * A key holder of type 1 that carries a set of large-integer parameters alongside the inherited
 * keys. Its key length is taken from the modulus.
 */
package app.format;

import java.math.BigInteger;

public class KeyParams extends AsymmetricKeyHolder
{
	public BigInteger modulus = null;
  public BigInteger order = null;
  public BigInteger generator = null;
  public BigInteger publicKey2 = null;
  public BigInteger privateKey2 = null;
  public BigInteger seedValue = null; public BigInteger cofactor = null;
  public BigInteger checksum = null;

  public KeyParams() { this.keyType = 1; }

  @Override
  public int getKeyLength() {
    // Returns the bit length of the modulus, so a 2048-bit modulus reports 2048. Returns 0 before
    // the modulus is set.
    return (this.modulus != null ? this.modulus.bitLength() : 0);
  }

  /** Drops the keys and their numbers. */
  public void reset() {
    privateKey = null;
    publicKey = null;
    modulus = order = generator = publicKey2 = privateKey2 = seedValue = cofactor = checksum = null;
  }
}
