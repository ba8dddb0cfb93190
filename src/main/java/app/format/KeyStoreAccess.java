/*
 * Contract for a key store keyed by alias strings. It covers private and public keys, certificates
 * and chains, credential entries, writing key entries, and loading from a TlsConnection, which may
 * fail with KeyStoreException.
 */
package app.format;

import java.security.PrivateKey;
import java.security.cert.Certificate;

public interface KeyStoreAccess {
    int getKeyCount();
    PrivateKey getPrivateKey(String s);
    Credential[] getEntries(String s);
    Certificate[] getCertificateChain(String s);
    java.security.cert.X509Certificate getCertificate();
    String getAlias(String s);
    boolean containsAlias(String s);
    BlockInfo wrapKey(String alias, byte[] data);
    void load(TlsConnection connection) throws java.security.KeyStoreException;
    void setCertificate(java.security.cert.X509Certificate certificate);
    java.security.PublicKey getPublicKey(String alias, byte[] data);
    void setKeyEntry(int index, byte[] data, String alias);

    String encryptString(String value, byte[] key);
}
