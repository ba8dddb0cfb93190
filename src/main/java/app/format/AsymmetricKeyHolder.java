/*
 * Abstract holder for a JCA private and public key plus an integer key type; subclasses report the
 * key length, and a shared helper looks up a KeyFactory.
 */
package app.format;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;

public abstract class AsymmetricKeyHolder
{
  public PrivateKey privateKey = null;
  public PublicKey publicKey = null;
  public int keyType = 0;

  public abstract int getKeyLength();

  public static KeyFactory getKeyFactory(String algorithm, String provider)
    throws NoSuchAlgorithmException, NoSuchProviderException
  {
    // When Environment2.japaneseLocale is set, the caller's provider is replaced by
    // ProviderFactory.PROVIDER_NAME.
    if (Environment2.japaneseLocale)
      provider = ProviderFactory.PROVIDER_NAME;
    // A null or empty provider falls back to the default provider search.
    if ((provider != null) && (provider.length() > 0))
      return KeyFactory.getInstance(algorithm, provider);
    return KeyFactory.getInstance(algorithm);
  }
}
