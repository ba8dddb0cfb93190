package app.format;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A certificate credential: where it comes from (store type, store text or bytes, password and
 * subject selector) or its encoded certificate (DER or PEM), with the certificate's details in
 * data once it has been read.
 */
public class Credential {
    // Key algorithm names by AsymmetricKeyHolder.keyType 1..4.
    public static final String TYPE_ONE = "RSA";
    public static final String TYPE_TWO = "DSA";
    public static final String TYPE_THREE = "EC";
    public static final String TYPE_FOUR = "EdDSA";

    public int storeType;
    public String store;
    public byte[] storeBytes;
    public String password;
    public String subject;
    public byte[] encoded;
    public byte[] privateKeyData;
    public X509Certificate certificate;
    public BlockInfo data;
    public boolean initialized;
    public int keyUsage;
    public Hashtable providerTable = new Hashtable();

    public Credential(byte[] encoded) {
        this.encoded = encoded;
        readCertificate();
    }

    /** A certificate given as store text: PEM, or base64 of the DER encoding. */
    public Credential(int storeType, String store, String password, String subject) {
        this.storeType = storeType;
        this.store = store;
        this.password = password;
        this.subject = subject;
        if (store != null) {
            String text = store;
            int begin = text.indexOf("-----BEGIN");
            if (begin >= 0) {
                int start = text.indexOf('\n', begin);
                int end = text.indexOf("-----END", begin + 10);
                text = start >= 0 && end > start ? text.substring(start + 1, end) : "";
            }
            try {
                this.encoded = Base64.getMimeDecoder().decode(text.trim());
            } catch (IllegalArgumentException e) {
                this.encoded = null;
            }
        }
        readCertificate();
    }

    /**
     * The certificate with the given subject among a key store's entries and their chains (types
     * 2 and 4 name its file, 3 and 5 give its bytes), with the entry's private key (PKCS#8) when it
     * is the entry's own certificate and the entry holds one.
     */
    public Credential(int storeType, byte[] store, String password, String subject, byte[] privateKeyData) {
        this.storeType = storeType;
        this.storeBytes = store;
        this.password = password;
        this.subject = subject;
        this.privateKeyData = privateKeyData;
        char[] key = password != null && password.length() > 0 ? password.toCharArray() : null;
        try (InputStream in = storeType == 2 || storeType == 4 ? new FileInputStream(new String(store)) : new ByteArrayInputStream(store)) {
            KeyStore keyStore = CertUtil.getKeyStore(storeType, null);
            keyStore.load(in, key);
            for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements() && encoded == null; ) {
                String alias = aliases.nextElement();
                // an entry's chain holds its issuers too; the key goes with the first certificate
                Certificate[] chain = keyStore.getCertificateChain(alias);
                if (chain == null) chain = new Certificate[] {keyStore.getCertificate(alias)};
                for (int i = 0; i < chain.length && encoded == null; i++) {
                    if (chain[i] instanceof X509Certificate && ((X509Certificate) chain[i]).getSubjectDN().getName().equals(subject)) {
                        encoded = chain[i].getEncoded();
                        if (i == 0 && keyStore.isKeyEntry(alias)) {
                            this.privateKeyData = keyStore.getKey(alias, key).getEncoded();
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new CryptoException(e);
        }
        readCertificate();
    }

    // Parses encoded as an X.509 certificate and fills data; bytes that are no certificate leave
    // data null.
    void readCertificate() {
        if (encoded == null || encoded.length == 0) {
            return;
        }
        try {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));
        } catch (Exception e) {
            return;
        }
        data = new BlockInfo();
        data.setEncoded(encoded);
        data.subject = certificate.getSubjectX500Principal().getName();
        data.subjectX500 = data.subject;
        data.issuer = certificate.getIssuerX500Principal().getName();
        data.issuerX500 = data.issuer;
        data.serialHex = certificate.getSerialNumber().toString(16);
        data.algorithm = certificate.getPublicKey().getAlgorithm();
        data.sigAlgName = certificate.getSigAlgName();
        data.notBefore = certificate.getNotBefore().toString();
        data.notAfter = certificate.getNotAfter().toString();
        data.fingerprint = CertUtil.hashHex("SHA-1", encoded);
        data.secondFingerprint = CertUtil.hashHex("SHA-256", encoded);
        boolean[] usage = certificate.getKeyUsage();
        if (usage != null) {
            for (int i = 0; i < usage.length && i < 32; i++) {
                if (usage[i]) {
                    keyUsage |= 1 << i;
                }
            }
        }
    }

    public byte[] getBytes() {
        return encoded == null ? Environment2.EMPTY_BYTES : encoded;
    }

    /** The certificate bytes, else the store bytes. */
    public byte[] getDataOrBytes() {
        if (encoded != null) {
            return encoded;
        }
        return storeBytes == null ? Environment2.EMPTY_BYTES : storeBytes;
    }

    /** The subject's common name, else the whole subject. */
    public String getDisplayName() {
        String cn = getCommonName();
        if (cn.length() > 0) {
            return cn;
        }
        return data != null ? data.subject : (subject == null ? "" : subject);
    }

    /** The public key algorithm. */
    public String getLabel() {
        return data == null ? "" : data.algorithm;
    }

    public boolean hasPrivateKey() {
        return privateKeyData != null && privateKeyData.length > 0;
    }

    /** SHA-1 digest of the encoded certificate; empty when there is none. */
    public byte[] getThumbprint() {
        if (encoded == null || encoded.length == 0) {
            return Environment2.EMPTY_BYTES;
        }
        try {
            return MessageDigest.getInstance("SHA-1").digest(encoded);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    public Certificate[] getCertificates() {
        return certificate == null ? new Certificate[0] : new Certificate[] {certificate};
    }

    /** The CN of the subject, or an empty string. */
    public String getCommonName() {
        String name = data != null ? data.subject : subject;
        if (name == null) {
            return "";
        }
        for (String part : name.split(",")) {
            String p = part.trim();
            if (p.regionMatches(true, 0, "CN=", 0, 3)) {
                return p.substring(3);
            }
        }
        return "";
    }

    public String getEncodedString() {
        return Base64.getEncoder().encodeToString(getBytes());
    }

    public int getKeyUsage() {
        return keyUsage;
    }

    public void setKeyUsage(int keyUsage) {
        this.keyUsage = keyUsage;
    }

    public void setDescription(String description) {
        if (data == null) {
            data = new BlockInfo();
        }
        data.description = description;
    }

    public byte[] getSignature() {
        return certificate == null ? Environment2.EMPTY_BYTES : certificate.getSignature();
    }

    public Hashtable getProviderTable() {
        return providerTable;
    }
}
