/*
 * Maps algorithm names to new instances of the project's engine classes, with one factory method
 * per kind. Every lookup first runs the name through normalize, so "SHA-256", "sha_256" and
 * "Sha256" reach the same case. newHasher, newCodec and newVerifier choose by switch alone.
 * newCipher and newRandom accept a name only if it is in cipherNames or randomNames. An unknown
 * name throws CryptoException from newHasher, newCipher and newCodec, and LicenseException from
 * newVerifier and newRandom.
 */
package app.format;

import java.util.List;
import java.util.Vector;

/**
 * The built-in provider: hands out the project's own digests, HMACs, key engines, cipher specs
 * and random sources by algorithm name. Names are matched without case, '-' or '_'.
 */
public class ProviderRegistry extends CryptoProvider {
    /**
     * The provider name getName reports, which is this class's fully qualified name. Because the
     * field is public and static, changing it affects every instance.
     */
    public static String defaultName = ProviderRegistry.class.getName();
    /**
     * The constructor fills these lists with names already normalized. Only cipherNames and
     * randomNames are consulted by a lookup, so adding a name to the other lists does not make an
     * algorithm available.
     */
    public List<String> descriptorNames = new Vector<String>();
    public List<String> cipherNames = new Vector<String>();
    public List<String> verifierNames = new Vector<String>();
    public List<String> hasherNames = new Vector<String>();
    public List<String> randomNames = new Vector<String>();

    public ProviderRegistry() {
        // Each hash name adds one entry to hasherNames and one "hmac"-prefixed entry to
        // cipherNames, e.g. "sha256" also adds "hmacsha256". newCipher therefore accepts that HMAC
        // name even if newHasher has no case for the hash.
        String[] hashers = {"md4", "md5", "sha1", "sha224", "sha256", "sha384", "sha512", "sha512/224",
                "sha512/256", "sha3224", "sha3256", "sha3384", "shake128", "shake256", "ripemd160",
                "blake2b", "md5sha1"};
        for (String name : hashers) {
            this.hasherNames.add(name);
            this.cipherNames.add("hmac" + name);
        }
        String[] codecs = {"rsa", "dsa", "elgamal", "ec", "ecdsa", "ecdh", "eddsa", "ed25519", "ed448",
                "x25519", "x448"};
        for (String name : codecs) {
            this.descriptorNames.add(name);
        }
        String[] ciphers = {"aes", "rijndael", "twofish", "blowfish", "cast128", "cast5", "tea", "xtea",
                "xxtea", "rc4", "arcfour", "3des", "desede", "tripledes", "salsa20", "chacha20", "aesgcm", "aesccm",
                "chacha20poly1305"};
        for (String name : ciphers) {
            this.verifierNames.add(name);
        }
        this.randomNames.add("sha1prng");
        this.randomNames.add("default");
    }

    /**
     * Lower-cases the name and removes every '-' and '_', e.g. "SHA-512/256" becomes "sha512/256".
     * The '/' is kept, which is why the SHA-512/t cases carry it. A null name throws
     * NullPointerException.
     */
    public static String normalize(String name) {
        return name.toLowerCase().replace("-", "").replace("_", "");
    }

    @Override
    public String getName() {
        return defaultName;
    }

    /**
     * Goes through the same switch as newHasher, so both method names accept the same names.
     */
    @Override
    public TransformBase newDigest(String name) {
        return this.newHasher(name);
    }

    @Override
    public TransformBase newHasher(String name) {
        switch (normalize(name)) {
            case "md4": return new Md4Digest();
            case "md5": return new MD5Digest();
            // The bare "sha" alias is accepted here even though it is not listed in hasherNames.
            case "sha": case "sha1": return new Sha1Digest();
            case "sha224": return new Sha224Digest();
            case "sha256": return new Sha256Digest();
            case "sha384": return new HashBase();
            case "sha512": return new Sha512Digest();
            case "sha512/224": return new Sha224Digest2();
            case "sha512/256": return new HashState();
            case "sha3224": return new CloneableSpec();
            case "sha3256": return new Sha3Digest();
            case "sha3384": return new HashState384();
            case "shake128": return new TableConfig();
            case "shake256": return new KeccakDigest();
            case "ripemd160": return new RIPEMD160();
            case "blake2b": return new HashEngine();
            case "md5sha1": return new CascadeDigest();
            default: throw new CryptoException(name);
        }
    }

    /**
     * Checks the normalized name against cipherNames, e.g. "HMAC-SHA1" becomes "hmacsha1" and
     * passes. It then gives HmacDigest the caller's original name, not the normalized one.
     */
    @Override
    public BinaryValue newCipher(String name) {
        if (!this.cipherNames.contains(normalize(name))) {
            throw new CryptoException(name);
        }
        return new HmacDigest(name);
    }

    @Override
    public Descriptor newCodec(String name) {
        switch (normalize(name)) {
            case "rsa": return new RsaEngine();
            case "dsa": return new RsaSignatureVerifier();
            case "elgamal": return new RsaParams();
            // All eight curve-based names return the same engine class.
            case "ec": case "ecdsa": case "ecdh": case "eddsa": case "ed25519": case "ed448":
            case "x25519": case "x448":
                return new EdDsaSigner();
            default: throw new CryptoException(name);
        }
    }

    @Override
    public BlockCipherEngine newVerifier(String name) throws LicenseException {
        switch (normalize(name)) {
            case "aes": return new Cipher128Spec();
            case "rijndael": return new AesCipherSpec();
            case "twofish": return new Aes128Spec();
            case "blowfish": return new BlockCipherSpec64();
            case "cast128": case "cast5": return new Cipher64Spec();
            case "tea": return new Cbc64Spec();
            case "xtea": return new AeadSpec();
            case "xxtea": return new TeaCipher();
            case "rc4": case "arcfour": return new CipherAlgorithm();
            case "3des": case "desede": case "tripledes": return new BlockCipher64();
            case "salsa20": return new CipherConfig();
            case "chacha20": return new CipherSuite();
            case "aesgcm": return new AesCipherSuite();
            case "aesccm": return new AesGcmEngine();
            case "chacha20poly1305": return new GcmCipher();
            default: throw new LicenseException(name);
        }
    }

    /**
     * Accepts only "sha1prng" and "default" after normalizing. Each call returns a new
     * SecureRandomSource2 no matter which accepted name was given.
     */
    @Override
    public ByteSink newRandom(String name) throws LicenseException {
        if (!this.randomNames.contains(normalize(name))) {
            throw new LicenseException(name);
        }
        return new SecureRandomSource2();
    }
}
