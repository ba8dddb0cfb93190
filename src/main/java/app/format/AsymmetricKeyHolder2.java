/*
 * Holds an asymmetric key pair given as encoded public and private bytes, turning them into
 * PublicKey and PrivateKey objects either through a named provider's KeyFactory or through local
 * encoded-key classes. The constructor does all conversion up front. getKeyLength later reports a
 * byte length taken from the local key's data or from the stored encoding. nameForCode maps two
 * integer codes to OID constants.
 */
package app.format;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

public class AsymmetricKeyHolder2 extends AsymmetricKeyHolder {

    public byte[] privateEncoded;
    public byte[] publicEncoded;
    public int keyBits;
    public String algorithmName;

    public AsymmetricKeyHolder2() {
    }

    /**
     * At least one encoding must be non-null, and a null one is skipped when building keys. Any
     * failure while building keys becomes a CryptoException with code 0x118.
     */
    public AsymmetricKeyHolder2(int keyBits, byte[] publicEncoded, byte[] privateEncoded,
                                String algorithmName, String provider) {
        this.keyBits = keyBits;
        this.publicEncoded = publicEncoded;
        this.privateEncoded = privateEncoded;
        this.algorithmName = algorithmName;
        if (privateEncoded == null && publicEncoded == null)
            throw new CryptoException(IntFormatter.formatTriple(0x4d3f, 0x35, 0x69));

        keyType = 4;
        KeyVariantSpec spec = new KeyVariantSpec(keyBits);

        try {
            // A non-empty provider routes both encodings through that provider's KeyFactory.
            // Otherwise the local classes wrap the bytes directly, and the private key also
            // receives the public encoding and the algorithm name.
            if (!ByteUtil.isEmpty(provider)) {
                KeyFactory provFactory = AsymmetricKeyHolder.getKeyFactory(
                        IntFormatter.formatTriple(0x4d74, 0x5, 0x70), provider);
                if (this.publicEncoded != null)
                    publicKey = provFactory.generatePublic(new KeyMaterialSpec(this.publicEncoded, spec));
                if (this.privateEncoded != null)
                    privateKey = provFactory.generatePrivate(new KeyMaterial(this.privateEncoded, spec));
            } else {
                if (this.publicEncoded != null)
                    publicKey = new EncodedPublicKey(this.publicEncoded, spec);
                if (this.privateEncoded != null)
                    privateKey = new EncodedPrivateKey(this.privateEncoded, this.publicEncoded, this.algorithmName, spec);
            }
        } catch (Exception ex) {
            throw new CryptoException(0x118, IntFormatter.formatTriple(0x4d79, 0x22, 0x61));
        }
    }

    /**
     * Codes 3 and 4 give the two Edwards OID constants; any other code gives an empty string.
     */
    public static String nameForCode(int code) {
        if (code == 3) return KeyConstants.EDWARDS_KEY_OID;
        if (code == 4) return KeyConstants.EDWARDS_ALT_KEY_OID;
        return "";
    }

    @Override
    public int getKeyLength() {
        PublicKey pk = this.publicKey;
        if (pk instanceof EncodedPublicKey) {
            // Keys from the local encoded classes carry their data; provider keys use the stored
            // encodings below.
            EncodedPublicKey epk = (EncodedPublicKey) pk;
            return epk.keyData != null ? epk.keyData.length : 0;
        }
        // Without a public key the private key decides the length; when both exist, the public key
        // wins.
        PrivateKey privateKey = this.privateKey;
        if (pk == null && privateKey instanceof EncodedPrivateKey) {
            EncodedPrivateKey epk = (EncodedPrivateKey) privateKey;
            return epk.keyData != null ? epk.keyData.length : 0;
        }
        if (pk != null && this.publicEncoded != null) return this.publicEncoded.length;
        if (pk == null && privateKey != null && this.privateEncoded != null) return this.privateEncoded.length;
        return 0;
    }
}
