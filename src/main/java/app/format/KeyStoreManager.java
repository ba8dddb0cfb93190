/*
 * Gives access to certificates and private keys kept either in a java.security.KeyStore or in a
 * single held X509Certificate, and delegates to PemKeyStore whenever the store type is 6 or
 * higher. For types 2 to 5, setKeyEntry must run first: it loads the store from a named file or
 * from bytes and records the type and passwords that later lookups use. Most lookups catch their
 * own exceptions and answer null, false or an empty array. findCertificate, and so also wrapKey
 * and encryptString, throws CryptoException when a loaded store holds no matching certificate.
 * wrapKey also records the alias and raw data and caches the matched certificate, which
 * getCertificate, getPublicKey and load then reuse.
 */
package app.format;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class KeyStoreManager extends PemKeyStore implements KeyStoreAccess {

    /**
     * Loaded by setKeyEntry for types 2 to 5. It is null before that and after onClosed(true);
     * lookups then fall back to certificate or fail quietly.
     */
    public KeyStore keyStore = null;
    /**
     * Cached certificate: set by wrapKey, setCertificate or getCertificate, and cleared by
     * setKeyEntry and onClosed(true).
     */
    public X509Certificate certificate = null;
    /**
     * Password that getPrivateKey uses to unlock keys; when it is empty, an empty char array is
     * used instead.
     */
    public String passwordString = "";
    /**
     * After a successful setKeyEntry this holds the input data, and it is passed to each
     * Credential built here.
     */
    public byte[] passwordBytes = Environment2.EMPTY_BYTES;

	public KeyStoreManager() {
		new Vector();
	}

    @Override
    public void onClosed(boolean release) {
        // Only a releasing close drops the store and the certificate; a non-releasing close keeps
        // them for reuse.
        if (release) {
            keyStore = null;
            certificate = null;
        }
    }

    @Override
    public int getKeyCount() {
        if (storeType >= 6) {
            return super.getKeyCount();
        }
        // As in PemKeyStore, -1 means a certificate is held without a key.
        return (certificate != null ? -1 : 0);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        if (storeType >= 6) {
            return super.getPrivateKey(alias);
        }
        // Returns null for an empty alias, an alias that is not a key entry, or any error,
        // including a missing store. A wrong password is reported as CryptoException 289 only for
        // store types 4 and 5; for types 2 and 3 it also yields null.
        try {
            if (alias == null || alias.length() <= 0 || !keyStore.isKeyEntry(alias)) {
                return null;
            }
            char[] key = null;
            String password = passwordString;
            if (password != null && password.length() > 0) {
                key = password.toCharArray();
            } else {
                key = Environment2.EMPTY_CHARS;
            }
            PrivateKey privKey = (PrivateKey) keyStore.getKey(alias, key);
            return privKey;
        }
        catch (UnrecoverableKeyException ex) {
            switch (storeType) {
                case 4:
                case 5:
                    throw new CryptoException(289, CertUtil.messagePrefix + IntFormatter2.formatIntsC(380, 25, 121) + ex.getMessage());
            }
        }
        catch (Exception ex) {        }
        return null;
	}

    /**
     * With a loaded store, returns the first X509 entry that matches issuer and serial when both
     * are given, or the subject otherwise, or whose encoding equals data. Finding nothing is an
     * error, CryptoException 272, not null; only the early checks return null.
     */
    public X509Certificate findCertificate(String issuerDN, String serialNumberHex, String subject, byte[] data) {
        if (keyStore == null) {
            // Without a store, only the held certificate can match, and only by exact subject name
            // with issuerDN, serialNumberHex and data all empty.
            if (certificate != null && certificate.getSubjectDN().getName().equals(subject) && issuerDN.length() == 0 && serialNumberHex.length() == 0 && data.length == 0) {
                return certificate;
            }
            return null;
        }

        // A search needs issuer and serial together, a subject, or data; with none of them there
        // is nothing to match.
        if (((issuerDN == null || issuerDN.length() == 0) || (serialNumberHex == null || serialNumberHex.length() == 0))
                && (subject == null || subject.length() == 0) && (data == null || data.length == 0)) {
            return null;
        }
        if (subject != null) {
            // Subject matching is by substring on normalized, lower-cased DNs, so a partial name
            // finds the first certificate whose subject contains it.
            subject = CertUtil.normalizeDn(subject).toLowerCase();
        }
        X509Certificate cert = null;
        try {
            Enumeration aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = (String) aliases.nextElement();
                if (keyStore.isKeyEntry(alias) || keyStore.isCertificateEntry(alias)) {
                    Certificate cert0 = keyStore.getCertificate(alias);
                    if (cert0 != null && cert0 instanceof X509Certificate) {
                        cert = (X509Certificate) cert0;
                        if (issuerDN != null && issuerDN.length() > 0 && serialNumberHex != null && serialNumberHex.length() > 0) {
                            // The serial is compared as lower-case hex without leading zeros, as
                            // BigInteger.toString(16) produces it, so serial 255 must be passed as
                            // ff.
                            if (issuerDN.equals(cert.getIssuerDN().toString()) && serialNumberHex.equals(cert.getSerialNumber().toString(16))) {
                                return cert;
                            }
                        }
                        else if (subject != null && subject.length() > 0) {
                            // A subject of * accepts the first X509 certificate found.
                            if (subject.equals("*")) {
                                return cert;
                            }
                            if (CertUtil.normalizeDn(cert.getSubjectDN().toString()).toLowerCase().indexOf(subject) >= 0) {
                                return cert;
                            }
                        }
                        // Encoded bytes are compared with data whichever selector was used, so
                        // data can match an entry even when the issuer-and-serial or subject test
                        // failed.
                        if (ByteUtil.normalizedEquals(cert.getEncoded(), data)) {
                            return cert;
                        }
                        if (ByteBuilder.equalBytes(cert.getEncoded(), data)) {
                            return cert;
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            // Store errors during the search become CryptoException 272 with the cause described.
            String msg = IntFormatter2.formatIntsC(274, 35, 63) + CryptoException.describeCause(ex);
            throw new CryptoException(272, msg);
        }
        throw new CryptoException(272, IntFormatter2.formatIntsC(309, 34, 36));
    }

    /**
     * Builds one credential per X509 entry in the chain, each named by its own certificate's
     * subject. A missing chain yields an empty array.
     */
    @Override
    public Credential[] getEntries(String id) {
        if (storeType >= 6) {
            return super.getEntries(id);
        }
        Vector creds = new Vector();
        Certificate[] certs = getCertificateChain(id);
        if (certs == null) {
            return new Credential[0];
        }
        for (int i = 0; i < certs.length; i++) {
            if (certs[i] instanceof X509Certificate) {
                // Each credential carries this store's type, passwordBytes and password, so
                // setKeyEntry must already have set them.
                Credential credential = new Credential(storeType, passwordBytes, password, ((X509Certificate) certs[i]).getSubjectDN().getName(), Environment2.EMPTY_BYTES);
                creds.add(credential);
            }
        }
        return (Credential[]) creds.toArray(new Credential[0]);
	}

    @Override
    public Certificate[] getCertificateChain(String alias) {
        if (storeType >= 6) {
            return super.getCertificateChain(alias);
        }
        // A missing store or an unknown alias gives null, which getEntries turns into an empty
        // array.
        Certificate[] chan = null;
        try {
            chan = keyStore.getCertificateChain(alias);
        }
        catch (Exception ex) {            
        }
        return chan;
	}

    @Override
    public X509Certificate getCertificate() {
        // The certificate is parsed lazily from selectedCertificate and cached on first use.
        if (certificate == null && selectedCertificate != null && selectedCertificate.length > 0) {
            certificate = CertUtil.parseCertificate(selectedCertificate);
        }
        return certificate;
    }

    @Override
    public String getAlias(String alias) {
        // For types 6 and above the parent's answer is discarded and an empty string is returned.
        if (storeType >= 6) {
            super.getAlias(alias);
            return "";
        }
        try {
            if (keyStore != null) {
                // Returns the alias the store reports for the certificate found under the given
                // alias, which can differ when the same certificate sits under several aliases;
                // without a store, or on error, the result is null.
                Certificate cert = keyStore.getCertificate(alias);
                String alias2 = keyStore.getCertificateAlias(cert);
                return alias2;
            }
        }
        catch (Exception ex) {          }
        return null;
    }

    @Override
    public boolean containsAlias(String alias) {
        if (storeType >= 6) {
            return super.containsAlias(alias);
        }
        try {
            // Only key entries count; an alias that holds just a certificate answers false.
            boolean rc = keyStore.isKeyEntry(alias);
            return rc;
        }
        catch (Exception ex) {}
        return false;
    }

    /**
     * Looks up the certificate for the given alias and data and collects its details.
     */
    @Override
    public BlockInfo wrapKey(String alias, byte[] data) {
        // The alias and a copy of data are recorded before any branch, so getCertificate can later
        // parse selectedCertificate even if the search below throws.
        currentAlias = alias;
        selectedCertificate = ByteUtil.copyBytes(data);

        if (storeType >= 6) {
            return findEntry("","",alias,data,null);
        }

        String strBeg = "";
        X509Certificate cert = null;
        // With a loaded store, a failed search throws CryptoException 272 out of this method;
        // without a store it yields null and the returned BlockInfo stays empty.
        cert = findCertificate("", "", alias, data);
        certificate = cert;
        BlockInfo blockInfo = new BlockInfo();
        byte[] encoded =Environment2.EMPTY_BYTES;
        if (cert != null) {
            try {
                encoded = cert.getEncoded();
            } catch (Exception ex) {            }

            blockInfo.setEncoded(encoded);
            CertUtil.hashHex(IntFormatter2.formatIntsC(343, 3, 125), encoded);
            // Both fingerprints are hex digests of the full encoded certificate, each computed
            // with its own named hash algorithm.
            blockInfo.fingerprint = CertUtil.hashHex(IntFormatter2.formatIntsC(346, 4, 41), encoded);
            blockInfo.secondFingerprint = CertUtil.hashHex(IntFormatter2.formatIntsC(350, 6, 13), encoded);
            Date date = cert.getNotBefore();
            String pattern = DateUtil.CERTIFICATE_DATE_PATTERN;
            blockInfo.notBefore = DateUtil.format2(date, pattern);
            date = cert.getNotAfter();
            blockInfo.notAfter = DateUtil.format2(date, pattern);
            // Critical extensions are listed before non-critical ones; each value is the raw
            // getExtensionValue bytes, flagged true or false for criticality.
            Vector<NamedValue> extensions = new Vector<NamedValue>();
            Set<String> critical = cert.getCriticalExtensionOIDs();
            if (critical != null) {
                Iterator<String> j = critical.iterator();
                while (j.hasNext()) {
                    String oidStr = j.next();
                    byte[] b = cert.getExtensionValue(oidStr);
                    extensions.add(new NamedValue(oidStr, b, true));
                }
            }
            Set<String> nonCritical = cert.getNonCriticalExtensionOIDs();
            if (nonCritical != null) {
                Iterator<String> j = nonCritical.iterator();
                while (j.hasNext()) {
                    String oidStr = j.next();
                    byte[] b = cert.getExtensionValue(oidStr);
                    extensions.add(new NamedValue(oidStr, b, false));
                }
            }
            blockInfo.extensions = extensions;
            blockInfo.issuer = cert.getIssuerDN().toString();
            blockInfo.issuerX500 = cert.getIssuerX500Principal().getName(IntFormatter2.formatIntsC(356, 7, 45));
            try {
                if (keyStore != null) {
                    // When the store's provider is named BC, the alias becomes the first alias the
                    // store lists instead of the one found for this certificate; errors here leave
                    // the alias unset.
                    blockInfo.alias = keyStore.getCertificateAlias(cert);
                    if (keyStore.getProvider() != null) {
                        if ("BC".equals(keyStore.getProvider().getName())) {
                            Enumeration enumeration = keyStore.aliases();
                            if (enumeration.hasMoreElements()) {
                                String alias2 = (String) enumeration.nextElement();
                                blockInfo.alias = alias2;
                            }
                        }                    }
                }
            }
            catch (Exception ex) {
            };
            PublicKey publicKey = cert.getPublicKey();
            if (publicKey != null) {
                byte[] bytes = publicKey.getEncoded();
            }
            // Without a public key, the algorithm name stays empty.
            blockInfo.algorithm = (publicKey != null ? publicKey.getAlgorithm() : strBeg);
            BigInteger modulus = null;
            publicKey = cert.getPublicKey();
            if (publicKey instanceof RSAPublicKey) {
                RSAPublicKey pk = (RSAPublicKey) publicKey;
                modulus = pk.getModulus();
                int keySize = modulus.bitLength();
            }
            else if (publicKey instanceof DSAPublicKey) {
                DSAPublicKey pk = (DSAPublicKey) publicKey;
                modulus = pk.getY();
                int keySize = modulus.bitLength();
            }
            BigInteger serial = cert.getSerialNumber();
            // A negative serial is reread as unsigned from its two's-complement bytes; for
            // example, the single byte 0x80 reads as -128, becomes 128 and is printed as 80.
            if (serial.signum() < 0) {
                serial = new BigInteger(1, cert.getSerialNumber().toByteArray());
            }
            blockInfo.serialHex = serial.toString(16);
            blockInfo.sigAlgName = cert.getSigAlgName();
            blockInfo.subject = cert.getSubjectDN().toString();
            blockInfo.subjectX500 = cert.getSubjectX500Principal().getName(IntFormatter2.formatIntsC(363, 7, 95));
            int certVersion = cert.getVersion();
            Integer.toString(certVersion);
        }
        return blockInfo;
    }

    @Override
    public void load(TlsConnection form) throws KeyStoreException {
		if (storeType >= 6) {
                super.load(form);
                return;
		}
        // Without a key store, this enumeration yields the certificate object itself, which is
        // then used directly.
        Enumeration enumeration = null;
        if (keyStore != null) {
            enumeration = keyStore.aliases();
        }
        else {
            Vector list = new Vector();
            if (certificate != null) {
                list.addElement(certificate);
            }
            enumeration = list.elements();
        }
        String entryId = "";
        while (enumeration.hasMoreElements()) {
            Object element = enumeration.nextElement();
            Certificate cert = null;
            if (keyStore != null) {
                entryId = (String) element;
                cert = (Certificate) keyStore.getCertificate(entryId);
            }
            else if (element instanceof Certificate) {
                cert = (Certificate) element;
            }
            // Only X509 certificates are registered. Each is handed to form with its encoded
            // bytes, display name, label, its serial hex when the credential has data, and whether
            // it has a private key.
            if (cert instanceof X509Certificate) {
                Credential credential = new Credential(
                        storeType, passwordBytes,
                        password,
                        ((X509Certificate) cert).getSubjectDN().getName(), Environment2.EMPTY_BYTES);
                byte[] p12_cert = credential.getDataOrBytes();
                String name = credential.getDisplayName();
                String keytype = credential.getLabel();
                String serial_number = "";
                BlockInfo info = credential.data;
                if (info != null) {
                    serial_number = info.serialHex;
                }
                boolean isKey = credential.hasPrivateKey();
                form.registerIssuer(p12_cert, name, keytype, serial_number, isKey);
            }
        }
    }

    /**
     * Serves the path without a store: findCertificate, load and getPublicKey then work from this
     * certificate.
     */
    @Override
    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }
    
    @Override
    public PublicKey getPublicKey(String alias, byte[] reserved) {
        if (storeType >= 6) {
            return super.getPublicKey(alias, reserved);
        }
        // Below type 6 the alias is ignored and the key comes from the cached certificate.
        if (certificate != null) {
            return certificate.getPublicKey();
        }
        return null;
    }

    @Override
    public void setKeyEntry(int inType, byte[] inData, String inPassword) {

        if (inType >= 6) {
            super.setKeyEntry(inType, inData, inPassword);
            return;
        }
        char[] password = null;
        InputStream is = null;
        // The store and the certificate are cleared first, so a failed load leaves neither set.
        keyStore = null;
        certificate = null;
        // Types below 2 are refused with CryptoException 702. Types 2 and 4 read inData as a file
        // name, and types 3 and 5 read it as store contents.
        if (inType < 2) {
            String msg = IntFormatter2.formatIntsC(24, 65, 6) +
                    inType + IntFormatter2.formatIntsC(89, 10, 122);
            throw new CryptoException(702, msg);
        }
        switch (inType) {
            case 2: // from file
            case 4:
                try {
                    String fileName = ByteUtil.bytesToStringNoNull(inData);
                    is = new FileInputStream(fileName);
                }
                catch (Exception ex) {
                    String msg = IntFormatter2.formatIntsC(99, 31, 82) + CryptoException.describeCause(ex);
                    throw new CryptoException(271, msg);
                }
                break;
            case 3: // from bytes
            case 5:
				// Bytes that look like text are converted with ByteUtil.transform before loading.
				if (ByteUtil.isTextBytes(inData)) {
                    inData=ByteUtil.transform(1, inData, 0, inData.length);
                }
				
                is = new ByteArrayInputStream(inData);
                break;
            default:
                break;
        }
        try {
            keyStore = CertUtil.getKeyStore(inType, providerName);
            // Types 2 and 3 need a non-empty password, while 4 and 5 load with a null password
            // when none is given. The refusal thrown here is caught below and rethrown as another
            // CryptoException 271 that describes it as the cause.
            if (inPassword != null && inPassword.length() > 0) {
                password = inPassword.toCharArray();
            }
            else if (inType == 2 || inType == 3) {
                throw new CryptoException(271, IntFormatter2.formatIntsC(130, 113, 26));
            }
            keyStore.load(is, password);
        }
        catch (Exception ex) {
            String msg = IntFormatter2.formatIntsC(243, 31, 101) + CryptoException.describeCause(ex);
            throw new CryptoException(271, msg);
        }
        finally {
            // The input stream is closed whether or not loading succeeded; close errors are
            // ignored.
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException ex) {
                }
            }
		}
		// The type and passwords are recorded only after a successful load, so a failure keeps the
		// previous storeType.
		storeType = inType;
		passwordBytes = inData;
		this.password = inPassword;
		providerName=providerName;
    }

    @Override
    public String encryptString(String alias, byte[] certData) {
        if (storeType >= 6) {
            return super.encryptString(alias, certData);
        }
        // Wraps the encoded public key of the matched certificate in a key block with a fixed
        // label; with no certificate, the block is built around empty key data.
        X509Certificate cert = null;
        cert = findCertificate("", "", alias, certData);
        byte[] publicKeyData = Environment2.EMPTY_BYTES;
        if (cert != null) {
            PublicKey publicKey = cert.getPublicKey();
            publicKeyData = (publicKey != null ? publicKey.getEncoded() : Environment2.EMPTY_BYTES);
        }
        byte[] newCertData = ByteUtil.buildKeyBlock(publicKeyData, IntFormatter2.formatIntsC(370, 10, 23));
        String str = ByteUtil.bytesToRawString(newCertData);
        return str;
    }
}
