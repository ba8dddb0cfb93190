/*
 * PrivateKey holding key bytes, secret bytes and a KeyVariantSpec. getEncoded packs the variant's
 * name, keyData and secretData into a HandshakeMessage and returns its bytes.
 */
package app.format;

import java.security.PrivateKey;

public class EncodedPrivateKey implements PrivateKey
{
  public byte[] keyData;
  public byte[] secretData;
  public KeyVariantSpec params;

  /**
   * The arrays are stored as given, so later changes by the caller show through.
   */
  public EncodedPrivateKey(byte[] keyData, byte[] secretData, String label, KeyVariantSpec params)
  {
    this.params = params;
    this.keyData = keyData;
    this.secretData = secretData;
  }

  public String getAlgorithm()
  {
    return Credential.TYPE_FOUR;
  }

  public byte[] getEncoded()
  {
    HandshakeMessage message = new HandshakeMessage();
    message.account = AsymmetricKeyHolder2.nameForCode(this.params.keyVariant);
    message.sessionKey = this.keyData;
    message.signature = this.secretData;
    return message.toBytes();
  }

  public String getFormat()
  {
    return "";
  }
}
