/*
 * Maps a requested algorithm name to an implementation for each kind of primitive the
 * ProviderRegistry base exposes: digests, ciphers, verifiers, hashers, key codecs and random
 * sources. Each factory method checks the name against a name set held by the base class, such as
 * hasherNames or cipherNames, and then either builds the matching object or throws
 * LicenseException with a message built around the rejected name. Every method except newCodec
 * lower-cases the name before the check. newDigest delegates to newHasher, so both accept the same
 * names.
 */
package app.format;

import lombok.SneakyThrows;

public class AlgorithmFactory extends ProviderRegistry {
	/**
	 * Built once at class load and returned by getName.
	 */
	public static final String PROVIDER_NAME=NameDecoder.join3Chars(2136, 41, 91);
	public AlgorithmFactory() {
		super();
	}
	@Override
	public String getName() {
		return PROVIDER_NAME;
	}
	@Override
	public TransformBase newDigest(String digestName) {
		return newHasher(digestName);
	}
	@Override
	@SneakyThrows
	public BinaryValue newCipher(String cipherName) {
		// The lowered name is used for the lookup and passed to HmacDigest, while the error
		// message quotes the caller's original spelling.
		String name=cipherName.toLowerCase();
		if (cipherNames.contains(name)) {
			return new HmacDigest(name);
		} else {
			// The message has three pieces: a decoded prefix, the original name, and a decoded
			// suffix.
			StringBuilder sb = new StringBuilder();
			ConfigLoader.appendDecoded(2344, 40, 31, sb, cipherName);
			throw new LicenseException(ConfigLoader.appendDecodedAndBuild(2384, 16, 109, sb));
		}
	}
	@Override
	public BlockCipherEngine newVerifier(String verifierName) throws LicenseException {
		String name =verifierName.toLowerCase();
		// These two names go to AesGcmMode before the verifierNames check, so they are accepted
		// even if that set lacks them.
		if (name.equals(NameDecoder.join3Chars(2469, 7, 40))||name.equals(NameDecoder.join3Chars(2476, 6, 121))) {return new AesGcmMode(name, null);}
		if (verifierNames.contains(name)) {
			return new RouteImpl(name, null);
		} else {
			StringBuilder sb = new StringBuilder();
			ConfigLoader.appendDecoded(2482, 39, 40, sb, verifierName);
			throw new LicenseException(ConfigLoader.appendDecodedAndBuild(2521, 16, 72, sb));
		}
	}
	@Override
	@SneakyThrows
	public TransformBase newHasher(String hasherName) {
		String name= hasherName.toLowerCase();
		if (hasherNames.contains(name)) {
			// Four accepted names are rewritten to another spelling before AlgorithmVariant is
			// built; any other listed name passes through unchanged.
			if (NameDecoder.join3Chars(2242, 6, 84).equals(name)) {
				name=NameDecoder.join3Chars(2248, 7, 30);
			} else if (NameDecoder.join3Chars(2255, 6, 68).equals(name)) {
				name=NameDecoder.join3Chars(2261, 7, 72);
			} else if (NameDecoder.join3Chars(2268, 6, 67).equals(name)) {
				name=NameDecoder.join3Chars(2274, 7, 77);
			} else if (NameDecoder.join3Chars(2281, 6, 18).equals(name)) {
				name=NameDecoder.join3Chars(2287, 7, 59);
			}
			return new AlgorithmVariant(name, null);
		} else {
			StringBuilder sb= new StringBuilder();
			ConfigLoader.appendDecoded(2294, 34, 88, sb, hasherName);
			throw new LicenseException(ConfigLoader.appendDecodedAndBuild(2328, 16, 23, sb));
		}
	}
	@Override
	@SneakyThrows
	public Descriptor newCodec(String keyType) {
		// There is no lower-casing here, so keyType must match a descriptorNames entry or one of
		// the two extra names exactly, case included.
		if (descriptorNames.contains(keyType) ||
				keyType.equals(NameDecoder.join3Chars(2177, 4, 8))
				||keyType.equals(NameDecoder.join3Chars(2181, 5, 38)) ) {
			return new AsymmetricCrypto(keyType);
		} else {
			StringBuilder sb= new StringBuilder();
			ConfigLoader.appendDecoded(2186, 40, 41, sb, keyType);
			throw new LicenseException(ConfigLoader.appendDecodedAndBuild(2226, 16, 21, sb));
		}

	}

	@Override
	public ByteSink newRandom(String algorithm) throws LicenseException {

		String alg= algorithm.toLowerCase();
		// One alias is rewritten before the lookup, so the alias itself need not be in
		// randomNames.
		if (alg.equals(NameDecoder.join3Chars(2400, 3, 21) )) { alg= NameDecoder.join3Chars(2403, 7, 88) ; }
		if (randomNames.contains(alg)) {
			return new SecureRandomSource(alg);
		} else {
			StringBuilder sb = new StringBuilder();
			ConfigLoader.appendDecoded(2410, 43, 68, sb, algorithm);
			throw new LicenseException(ConfigLoader.appendDecodedAndBuild(2453, 16, 23, sb));
		}
	}
}
