/*
 * PublicKey holding key bytes and a KeyVariantSpec; getEncoded packs the variant's name and the
 * bytes into a NamedBlob.
 */
package app.format;

import java.security.PublicKey;
import java.util.Arrays;

public class EncodedPublicKey implements PublicKey
{
  public byte[] keyData;
  public KeyVariantSpec params;

  public EncodedPublicKey(byte[] keyData, KeyVariantSpec params)
  {
    this.params = params;
    this.keyData = keyData;
  }

  public boolean equals(Object other)
  {
    // Null or any other type is unequal; params are not compared, so keys with the same bytes but
    // different variants are equal.
    if (!(other instanceof EncodedPublicKey))
      return false;
    EncodedPublicKey other2 = (EncodedPublicKey) other;
    return ByteBuilder.equalBytes(keyData, other2.keyData);
  }

  public String getAlgorithm()
  {
    return Credential.TYPE_FOUR;
  }

  public byte[] getEncoded()
  {
    NamedBlob blob = new NamedBlob();
    blob.name = AsymmetricKeyHolder2.nameForCode(params.keyVariant);
    blob.data = keyData;
    return blob.toBytes();
  }

  public String getFormat()
  {
    return "";
  }

  public int hashCode()
  {
    // Hash of the key bytes, matching equals, which compares only the key bytes.
    return Arrays.hashCode(keyData);
  }
}
