package app.format;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wrapper class for asymmetric key generation, signing, key agreement and key wrapping.
 */
public class AsymmetricCrypto extends Descriptor
{
	// DigestInfo prefixes (RFC 8017, 9.2) for SHA-1, SHA-256, SHA-384, SHA-512 and SHA-224
	public static final byte[] noDigestTag = new byte[] {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
	public static final byte[] firstDigestTag = new byte[] {0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};
	public static final byte[] secondDigestTag = new byte[] {0x30, 0x41, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x02, 0x05, 0x00, 0x04, 0x30};
	public static final byte[] thirdDigestTag = new byte[] {0x30, 0x51, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x03, 0x05, 0x00, 0x04, 0x40};
	public static final byte[] fourthDigestTag = new byte[] {0x30, 0x2d, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x04, 0x05, 0x00, 0x04, 0x1c};
	public Cipher cipher;
	public PrivateKey privateKey;
	public PublicKey publicKey;
	public Signature signer;
	public String algorithm;
	public int curveIndex;
	public int keyFormat = 1;

	/**
     * Asymmetric cipher to use
     */
    public AsymmetricCrypto(String Algorithm)
	{
        super();

		// set the algorithm
		algorithm = Algorithm.toUpperCase();

		if (algorithm.equals(StringTable.get(74, 3, 13)))
		{
			params = new CipherParams[] {new CipherParams(384, 4096, 8)};
			length = 2048;
		}
		else
		{
			if (algorithm.equals(StringTable.get(77, 3, 22)))
			{
				params = new CipherParams[] {new CipherParams(512, 4096, 64)};
				length = 2048;
			}
		}
	}

	public static BigInteger toBigInteger(byte[] Data)
	{
		if (isEmpty(Data))
		{
			return null;
		}

		return new BigInteger(1, Data);
	}

    /**
     * Get the shared secret
     *
     * @param PrivateKey The private key (first party)
     * @param PublicKey The public key (second party)
     * @param KdfName The key function
     * @param EcDh Selects one of the two agreement algorithms
     * @param UseSpec Specify whether a specification parameters should be used
     * @param Specification The specification parameters
     *
     * @return The shared secret
     *
     * @throws CryptoException Thrown on a processing error
     */
    public static byte[] deriveSharedSecret(KeyBundle2 PrivateKey, KeyBundle2 PublicKey, String KdfName,
		boolean EcDh, boolean UseSpec, byte[] Specification) throws CryptoException
	{
		EcPrivateKeyImpl myKey;
		EcPublicKeyImpl otherKey;
		ECParameterSpec ecSpec;
		KeyAgreement ka;
		AlgorithmParameterSpec spec;
		Class sp;
		Object obj;
		String algucn;

		try
		{
			algucn = KeyBundle2.typeNameOf(PrivateKey.keyType);
			ecSpec = EcCurveParams.specFromIdOrThrow(PrivateKey.keyType);
			// get the private key
			myKey = new EcPrivateKeyImpl(
				toBigInteger(PrivateKey.isKnownType() ? PrivateKey.sourceBytes : PrivateKey.publicKey),
				toBigInteger(PrivateKey.firstPart),
				toBigInteger(PrivateKey.secondPart),
				ecSpec, algucn);
			// get the public key
			otherKey = new EcPublicKeyImpl(toBigInteger(PublicKey.firstPart), toBigInteger(PublicKey.secondPart), ecSpec, algucn);

			if (UseSpec)
			{
				// instantiate and initialize
				ka = KeyAgreement.getInstance(StringTable.get(1072, 9, 95) + KdfName + StringTable.get(1081, 4, 57),
					StringTable.get(1085, 6, 42));
				sp = Class.forName(StringTable.get(1118, 51, 58));
				obj = sp.getConstructor(byte[].class).newInstance(Specification);
				spec = (AlgorithmParameterSpec)obj;
				ka.init(myKey, spec);
			}
			else
			{
				ka = KeyAgreement.getInstance(EcDh ? StringTable.get(1091, 5, 91) : StringTable.get(1096, 4, 43),
					StringTable.get(1100, 6, 37));
				// initialize
				ka.init(myKey);
			}

			// apply the public key to finalize
			ka.doPhase(otherKey, true);

			// return the secret
			return ka.generateSecret();
		}
		catch (Exception ex)
		{
			throw new CryptoException(ex.getMessage());
		}
	}

	public static String normalizeAlgorithm(String Algorithm)
	{
		if (Algorithm.toUpperCase().equals(StringTable.get(739, 4, 122)))
		{
			return StringTable.get(743, 5, 56);
		}

		if (Algorithm.toUpperCase().equals(StringTable.get(748, 6, 27)))
		{
			return StringTable.get(754, 7, 10);
		}

		if (Algorithm.toUpperCase().equals(StringTable.get(761, 6, 36)))
		{
			return StringTable.get(767, 7, 81);
		}

		if (Algorithm.toUpperCase().equals(StringTable.get(774, 6, 83)))
		{
			return StringTable.get(780, 7, 114);
		}

		if (Algorithm.toUpperCase().equals(StringTable.get(787, 6, 105)))
		{
			return StringTable.get(793, 7, 113);
		}

		return Algorithm.toUpperCase();
	}

	public static boolean isEmpty(byte[] Data)
	{
		return Data == null || Data.length == 0;
	}

	/**
	 * Convert a key pair to its serializable key parameters.
	 *
	 * @return The key parameters, or null
	 */
	public final Object toKeyParams(PrivateKey Private, PublicKey Public)
	{
		if (Private == null && Public == null)
		{
			return null;
		}

		Object key = null;

		if (Public instanceof ECPublicKey)
		{
			KeyBundle2 kb = new KeyBundle2();

			if(Private != null)
			{
				kb.sourceBytes = KeyBundle2.padOrTrim(((ECPrivateKey)Private).getS().toByteArray(),
					KeyBundle2.sizeForType(curveIndex));
			}

			ECPublicKey ekey = (ECPublicKey)Public;
			kb.firstPart = KeyBundle2.padOrTrim(ekey.getW().getAffineX().toByteArray(),
				KeyBundle2.sizeForType(curveIndex));
			kb.secondPart = KeyBundle2.padOrTrim(ekey.getW().getAffineY().toByteArray(),
				KeyBundle2.sizeForType(curveIndex));
			kb.keyType = curveIndex;
			key = kb;
		}
		else
		{
			if (Public instanceof RSAPublicKey)
			{
				RsaKeyParams2 rk = new RsaKeyParams2();

				if(Private != null)
				{
					rk.privateExponent = ((RSAPrivateKey)Private).getPrivateExponent().toByteArray();
				}

				RSAPublicKey rkey = (RSAPublicKey)Public;
				rk.publicExponent = rkey.getPublicExponent().toByteArray();
				rk.modulus = rkey.getModulus().toByteArray();
				key = rk;
			}
			else
			{
				if (Public instanceof DSAPublicKey)
				{
					DsaKeyParams ds = new DsaKeyParams();
					DSAPublicKey dkey = (DSAPublicKey)Public;
					DSAParams dp = dkey.getParams();
					ds.modulus = dp.getP().toByteArray();
					ds.primeP = dp.getQ().toByteArray();
					ds.baseA = dp.getG().toByteArray();
					ds.baseB = dkey.getY().toByteArray();

					if (Private != null)
					{
						ds.baseC = ((DSAPrivateKey)Private).getX().toByteArray();
					}

					key = ds;
				}
			}
		}

		return key;
	}

	/**
	 * Generate an asymmetric key.
	 *
     * @param Private Set to return a private key
     * @return Returns an asymmetric key
	 */
	public Object generateKey(boolean Private)
	{
		try
		{
			KeyPairGenerator kpg = null;
			KeyPair kpr;

			if (publicKey == null)
			{
				BigInteger big;

				if (algorithm.equals(StringTable.get(199, 4, 73)) || algorithm.equals(StringTable.get(203, 5, 81)))
				{
					String cname;
					ECGenParameterSpec spec;

					if (curveIndex == 0)
					{
						cname = StringTable.get(676, 9, 62);
					}
					else
					{
						if (curveIndex == 1)
						{
							cname = StringTable.get(685, 9, 110);
						}
						else
						{
							if (curveIndex == 2)
							{
								cname = StringTable.get(694, 9, 7);
							}
							else
							{
								if (curveIndex == 10)
								{
									cname = StringTable.get(703, 9, 0);
								}
								else
								{
									if (curveIndex == 9)
									{
										cname = StringTable.get(712, 9, 125);
									}
									else
									{
										if (curveIndex == 8)
										{
											cname = StringTable.get(721, 9, 12);
										}
										else
										{
											if (curveIndex == 7)
											{
												cname = StringTable.get(730, 9, 44);
											}
											else
											{
												cname = "";
											}
										}
									}
								}
							}
						}
					}

					spec = new ECGenParameterSpec(cname);

					try
					{
						kpg = KeyPairGenerator.getInstance(algorithm,
								StringTable.get(208, 6, 53));
						kpg.initialize(spec, SecureRandom.getInstance(StringTable.get(214, 7, 98),
							StringTable.get(221, 6, 76)));
					}
					catch (Exception ex)
					{
						throw new CryptoException(ex.getMessage());
					}
				}
				else
				{
					if (algorithm.equals(StringTable.get(227, 3, 99)))
					{
						big = RSAKeyGenParameterSpec.F4;
						RSAKeyGenParameterSpec rsp = new RSAKeyGenParameterSpec(length, big);

						try
						{
							kpg = KeyPairGenerator.getInstance(algorithm,
								StringTable.get(230, 6, 122));
							kpg.initialize(rsp, SecureRandom.getInstance(StringTable.get(236, 7, 110),
								StringTable.get(243, 6, 111)));
						}
						catch (Exception ex)
						{
							throw new CryptoException(ex.getMessage());
						}
					}
					else
					{
						if (algorithm.equals(StringTable.get(249, 3, 40)))
						{
							try
							{
								kpg = KeyPairGenerator.getInstance(algorithm,
									StringTable.get(252, 6, 36));
								kpg.initialize(length, SecureRandom.getInstance(StringTable.get(258, 7, 117),
									StringTable.get(265, 6, 112)));
							}
							catch (Exception ex)
							{
								throw new CryptoException(ex.getMessage());
							}
						}
					}
				}

				kpr = kpg.generateKeyPair();
				privateKey = kpr.getPrivate();
				publicKey = kpr.getPublic();
			}

			// store and return serialized
			return toKeyParams(Private ? privateKey : null, publicKey);
		}
		catch (Throwable ex)
		{
			throw sneakyThrow(ex);
		}
	}

	public final void importKey(Object Key) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException,
		CryptoException
	{
		KeySpec pubspec;
		KeySpec pvkspec;
		KeyFactory kf;

		if (Key == null)
		{
			return;
		}

		pubspec = null;
		pvkspec = null;
		kf = null;

		if (Key instanceof RsaKeyParams2)
		{
			RsaKeyParams2 rk = (RsaKeyParams2)Key;
			kf = KeyFactory.getInstance(StringTable.get(271, 3, 41), StringTable.get(274, 6, 95));

			BigInteger d;
            BigInteger e;

			if (!isEmpty(rk.publicExponent))
			{
				pubspec = new RSAPublicKeySpec(toBigInteger(rk.modulus), toBigInteger(rk.publicExponent));
			}

			if (!isEmpty(rk.privateExponent))
			{
				if (isEmpty(rk.publicExponent) || isEmpty(rk.prime1) || isEmpty(rk.prime2))
				{
					pvkspec = new RSAPrivateKeySpec(toBigInteger(rk.modulus), toBigInteger(rk.privateExponent));
				}
				else
				{
					e = toBigInteger(rk.privateExponent);
					BigInteger p = toBigInteger(rk.prime1);
					BigInteger q = toBigInteger(rk.prime2);

					// d mod (p-1)
					if (!isEmpty(rk.exponent1))
					{
						d = toBigInteger(rk.exponent1);
					}
					else
					{
						d = e.mod(p.subtract(BigInteger.valueOf(1)));
					}

					BigInteger dP = d;

					// d mod (q-1)
					if (!isEmpty(rk.exponent2))
					{
						d = toBigInteger(rk.exponent2);
					}
					else
					{
						d = e.mod(q.subtract(BigInteger.valueOf(1)));
					}

					BigInteger dQ = d;
					BigInteger qInv;

					if (!isEmpty(rk.crtCoefficient))
					{
						qInv = toBigInteger(rk.crtCoefficient);
					}
					else
					{
						qInv = q.modInverse(p);
					}

					pvkspec = new RSAPrivateCrtKeySpec(
						toBigInteger(rk.modulus),
						toBigInteger(rk.publicExponent),
						e,
						p,
						q,
						dP,
						dQ,
						qInv);
				}
			}
		}
		else
		{
			if (Key instanceof KeyBundle2)
			{
				KeyBundle2 kb = (KeyBundle2)Key;
				kf = KeyFactory.getInstance(StringTable.get(280, 5, 89), StringTable.get(285, 6, 42));

				BigInteger x;
                BigInteger y;

				if ((!isEmpty(kb.firstPart)) && (!isEmpty(kb.secondPart)))
				{
					x = toBigInteger(kb.firstPart);
					y = toBigInteger(kb.secondPart);
				}
				else
				{
					x = null;
					y = null;
				}

				BigInteger s;

				// format the private key
				if (!isEmpty(kb.sourceBytes))
				{
					s = toBigInteger(kb.sourceBytes);
				}
				else
				{
					s = null;
				}

				if ((x == null || y == null) && s == null)
				{
					throw new CryptoException(StringTable.get(291, 50, 96));
				}

				// get the ECC parameters
				ECParameterSpec ecSpec = EcCurveParams.specFromIdOrThrow(kb.keyType);

				if (x != null && y != null)
				{
					pubspec = new ECPublicKeySpec(new ECPoint(x, y), ecSpec);
				}

				if (s != null)
				{
					pvkspec = new ECPrivateKeySpec(s, ecSpec);
				}

				curveIndex = kb.keyType;
			}
			else
			{
				if (Key instanceof DsaKeyParams)
				{
					DsaKeyParams ds = (DsaKeyParams)Key;

					BigInteger x;
					BigInteger p;
					BigInteger q;
					BigInteger g;
					BigInteger y;

					if (!isEmpty(ds.modulus))
					{
						p = toBigInteger(ds.modulus);
					}
					else
					{
						p = null;
					}

					if (!isEmpty(ds.primeP))
					{
						q = toBigInteger(ds.primeP);
					}
					else
					{
						q = null;
					}

					if (!isEmpty(ds.baseA))
					{
						g = toBigInteger(ds.baseA);
					}
					else
					{
						g = null;
					}

					if (!isEmpty(ds.baseB))
					{
						y = toBigInteger(ds.baseB);
					}
					else
					{
						y = null;
					}

					if (!isEmpty(ds.baseC))
					{
						x = toBigInteger(ds.baseC);
					}
					else
					{
						x = null;
					}

					if (p == null || q == null || g == null)
					{
						throw new CryptoException(StringTable.get(341, 47, 49));
					}

					if (y == null && x == null)
					{
						throw new CryptoException(StringTable.get(388, 51, 105));
					}

					// calculate the public parameter
					if (y == null)
					{
						y = g.modPow(x, p);
					}

					kf = KeyFactory.getInstance(StringTable.get(439, 3, 3), StringTable.get(442, 6, 125));
					pubspec = new DSAPublicKeySpec(y, p, q, g);

					if (x != null)
					{
						pvkspec = new DSAPrivateKeySpec(x, p, q, g);
					}
				}
			}
		}

		if (pubspec != null)
		{
			publicKey = kf.generatePublic(pubspec);
		}

		if (pvkspec != null)
		{
			privateKey = kf.generatePrivate(pvkspec);
		}
	}

	/**
	 * Initialize for signing, or verification.
	 *
	 * @param Digest The Digest algorithm
	 * @param Sign Initialise to sign, or verify
	 * @param UsePss Use PSS padding
	 * @param SaltSize PSS salt size
     * @throws CryptoException Thrown on a processing error
	 */
	public void initSignature(String Digest, boolean Sign, boolean UsePss, int SaltSize) throws CryptoException
	{
		String sig;

		try
		{
			if (UsePss)
			{
				sig = Digest + StringTable.get(448, 14, 3);

				if (signer == null)
				{
					signer = Signature.getInstance(sig, StringTable.get(462, 6, 19));
				}
				else
				{
					String alg = signer.getAlgorithm();

					if (!sig.equals(alg))
					{
						signer = Signature.getInstance(sig, StringTable.get(462, 6, 19));
					}
				}

				if (SaltSize < 0)
				{
					SaltSize = CryptoUtils.getDigestLength(Digest) / 8;
				}
				PSSParameterSpec spec = new PSSParameterSpec(Digest, StringTable.get(468, 4, 29),
					new MGF1ParameterSpec(Digest), SaltSize, PSSParameterSpec.DEFAULT.getTrailerField());
				signer.setParameter(spec);
			}
			else
			{
				sig = Digest + StringTable.get(472, 4, 84) + algorithm;

				if (signer == null)
				{
					signer = Signature.getInstance(sig, StringTable.get(476, 6, 35));
				}
				else
				{
					String alg = signer.getAlgorithm();

					if (!sig.equals(alg))
					{
						signer = Signature.getInstance(sig, StringTable.get(476, 6, 35));
					}
				}
			}

			if (Sign)
			{
				signer.initSign(privateKey);
			}
			else
			{
				signer.initVerify(publicKey);
			}
		}
		catch (Exception ex)
		{
			throw new CryptoException(ex.getMessage());
		}
	}

	/**
	 * Add data to the signer cache.
	 *
	 * @param Message The data to add
	 * @param Offset The starting offset within the input array
	 * @param Length the number of bytes to process
     * @throws CryptoException Thrown on a processing error
	 */
	public void updateSignature(byte[] Message, int Offset, int Length) throws CryptoException
	{
		try
		{
			signer.update(Message, Offset, Length);
		}
		catch (SignatureException ex)
		{
			throw new CryptoException(ex.getMessage());
		}
	}

	/**
	 * Verify the signature.
	 *
	 * @param Signature The data to verify
	 *
	 * @throws CryptoException Thrown on a processing error
	 */
	public boolean verifySignature(byte[] Signature) throws CryptoException
	{
		try
		{
			byte[] sig;

			if ((algorithm.equals(StringTable.get(487, 5, 62)) || algorithm.equals(StringTable.get(492, 3, 52))))
			{
				// encode signature if raw
				if (!CryptoUtils.parseDerSignature(Signature, new KeyIvPair()))
				{
					sig = EdDsaSigner.encodeRawSignature(Signature);
				}
				else
				{
					sig = Signature;
				}
			}
			else
			{
				sig = Signature;
			}

			return signer.verify(sig);
		}
		catch (SignatureException ex)
		{
			throw new CryptoException(ex.getMessage());
		}
	}

	/**
	 * Set the Digest and verify the message.
	 *
	 * @param Message The raw message to verify
	 * @param Digest The Digest algorithm
	 * @param Signature The data to verify
	 * @param PreHashed The message is allready hashed
	 *
	 * @throws CryptoException Thrown on a processing error
	 */
	public boolean verifyMessage(byte[] Message, String Digest, byte[] Signature,
		boolean PreHashed) throws CryptoException
	{
		try
		{
			if (signer == null)
			{
				signer = java.security.Signature.getInstance(StringTable.get(563, 8, 10) + algorithm,
					StringTable.get(571, 6, 74));
			}

			signer.initVerify(publicKey);

			if (algorithm.equals(StringTable.get(577, 3, 92)))
			{
				if (PreHashed)
				{
					throw new CryptoException(StringTable.get(580, 43, 77));
				}

				// prefix the digest tag
				signer.update(selectDigestTag(Digest));
			}

			byte[] sig;

			if ((algorithm.equals(StringTable.get(623, 5, 41)) || algorithm.equals(StringTable.get(628, 3, 33))))
			{
				// encode signature if raw
				if (!CryptoUtils.parseDerSignature(Signature, new KeyIvPair()))
				{
					sig = EdDsaSigner.encodeRawSignature(Signature);
				}
				else
				{
					sig = Signature;
				}
			}
			else
			{
				sig = Signature;
			}

			signer.update(Message);

			return signer.verify(CryptoUtils.stripLeadingZero(sig));
		}
		catch (Exception ex)
		{
			throw new CryptoException(ex.getMessage());
		}
	}

	/**
	 * Calculate the Signature.
	 *
     * @return Returns the signed cache array
     * @throws CryptoException Thrown on a processing error
	 */
	public byte[] sign() throws CryptoException
	{
		try
		{
			byte[] bte = signer.sign();

			if (algorithm.equals(StringTable.get(482, 5, 36)))
			{
				if (keyFormat == 0)
				{
					bte = EdDsaSigner.reduceBytes(bte, curveIndex);
				}
			}

			return bte;
		}
		catch (SignatureException ex)
		{
			throw new CryptoException(ex.getMessage());
		}
	}

	public final byte[] selectDigestTag(String Digest) throws CryptoException
	{
		if (!ByteUtil.isEmpty(Digest))
		{
			Digest = Digest.toUpperCase();
		}

		if (Digest == null || Digest.equals(StringTable.get(631, 4, 124)))
		{
			return noDigestTag;
		}

		if (Digest.equals(StringTable.get(635, 6, 16)))
		{
			return firstDigestTag;
		}

		if (Digest.equals(StringTable.get(641, 6, 15)))
		{
			return secondDigestTag;
		}

		if (Digest.equals(StringTable.get(647, 6, 74)))
		{
			return thirdDigestTag;
		}

		if (Digest.equals(StringTable.get(653, 6, 121)))
		{
			return fourthDigestTag;
		}

		throw new CryptoException(StringTable.get(659, 17, 94));
	}

	// *** elliptic bits *** //

	/**
	 * Calculate the KDF of an ECDH-derived secret.
	 *
	 * @param UserKey The second party key
	 * @param KdfId The Ordinal Id of the KDF digest
	 * @param PartyUInfo The UPartyInfo
	 * @param PartyVInfo The PartyVInfo
	 * @param SuppPrivInfo The SuppPrivInfo
	 * @return Returns the derived bytes
	 *
	 * @throws CryptoException Thrown on an error
	 */
	public byte[] deriveKdfBytes(KeyBundle2 UserKey, int KdfId, byte[] PartyUInfo, byte[] PartyVInfo,
		byte[] SuppPrivInfo)throws CryptoException
	{
		if (KdfId == 12)
		{
			throw new CryptoException(StringTable.get(1042, 30, 18));
		}

		KeyBundle2 myKey = (KeyBundle2)toKeyParams(privateKey, publicKey);

		// one-pass ECDH
		byte[] dhss = deriveSharedSecret(myKey, UserKey, "", false, false, null);

		// return a hash
		return EdDsaSigner.hashSegments(KdfId, PartyUInfo, dhss, PartyVInfo, SuppPrivInfo);
	}

    /**
     * Get the truncated shared secret
     *
	 * @param UserKey The second party public or secret key
	 * @param Kdf The MGF digest
	 * @param AlgorithmId Specifies the algorithm or key for which the derived secret will be used
	 * @param PartyUInfo Sender identification details
	 * @param PartyVInfo Recipient identification details
	 * @param SuppPubInfo Supplementary public information
	 * @param SuppPrivInfo Supplementary private information
	 *
	 * @return The truncated shared secret
	 *
     * @throws CryptoException Thrown on a processing error
	 */
	public byte[] deriveTruncatedKey(KeyBundle2 UserKey, String Kdf, byte[] AlgorithmId, byte[] PartyUInfo,
		byte[] PartyVInfo, byte[] SuppPubInfo, byte[] SuppPrivInfo) throws CryptoException
	{
		byte[] bte = EdDsaSigner.concatBytes(AlgorithmId, PartyUInfo, PartyVInfo, SuppPubInfo, SuppPrivInfo);
		KeyBundle2 myKey = (KeyBundle2)toKeyParams(privateKey, publicKey);
		byte[] der = deriveSharedSecret(myKey, UserKey, Kdf, false, true, bte);
		int len = CryptoUtils.getDigestLength(Kdf) / 8;

		if (len > der.length)
		{
			throw new CryptoException(StringTable.get(1004, 38, 73));
		}

		byte[] trunc;

		if (len == der.length)
		{
			trunc = der;
		}
		else
		{
			trunc = new byte[len];
			System.arraycopy(der, 0, trunc, 0, len);
		}

		return trunc;
	}

    /**
     * Unwrap a secret key encrypted with the public component of this key.
     *
     * @param Data Array containing the encrypted secret
     * @param UseOaep Use OAEP padding, or the default padding
     * @param Label An optional label
     * @param Digest The OAEP digest, or null for the default parameters
     * @param AltDigest The MGF1 digest
     *
     * @return The unwrapped key
     *
     * @throws CryptoException Thrown on an error
     */
	public byte[] unwrapSecret(byte[] Data, boolean UseOaep, byte[] Label, Object Digest, String AltDigest)
		throws CryptoException
	{
		if (!algorithm.equals(StringTable.get(902, 3, 125)))
		{
			throw new CryptoException(StringTable.get(905, 25, 108));
		}
		
		if (UseOaep)
		{
			try
			{
				String alg = StringTable.get(930, 17, 107) + AltDigest + StringTable.get(947, 14, 52);

				if (cipher == null)
				{
					cipher = Cipher.getInstance(alg, StringTable.get(961, 6, 85));
				}
				else if (!alg.equals(cipher.getAlgorithm()))
				{
					cipher = Cipher.getInstance(alg, StringTable.get(961, 6, 85));
				}

				if (Digest == null)
				{
					cipher.init(Cipher.UNWRAP_MODE, privateKey);
				}
				else
				{
					OAEPParameterSpec param = new OAEPParameterSpec(normalizeAlgorithm(Digest.toString()),
						StringTable.get(967, 4, 44), new MGF1ParameterSpec(normalizeAlgorithm(AltDigest)),
						Label == null ? PSource.PSpecified.DEFAULT : new PSource.PSpecified(Label));
					cipher.init(Cipher.UNWRAP_MODE, privateKey, param);
				}

				Key key = cipher.unwrap(Data, StringTable.get(971, 3, 79), Cipher.SECRET_KEY);

				return key.getEncoded();
			}
			catch (Exception ex)
			{
				throw new CryptoException(ex.getMessage());
			}
		}
		else
		{
			try
			{
				String alg = StringTable.get(974, 21, 71);

				if (cipher == null || !alg.equals(cipher.getAlgorithm()))
				{
					cipher = Cipher.getInstance(alg, StringTable.get(995, 6, 36));
				}

				cipher.init(Cipher.UNWRAP_MODE, privateKey);
				Key key = cipher.unwrap(Data, StringTable.get(1001, 3, 26), Cipher.SECRET_KEY);

				return key.getEncoded();
			}
			catch (Exception ex)
			{
				throw new CryptoException(ex.getMessage());
			}
		}
	}

	/**
	 * Load the key parameters.
	 *
	 * @param Key The key parameters
	 *
	 * @throws CryptoException Thrown on an error
	 */
	public void loadKey(Object Key) throws CryptoException
	{
		try
		{
			importKey(Key);
		}
		catch (Exception ex)
		{
			throw new CryptoException(ex.getMessage());
		}
	}

	/**
	 * Wrap a symmetric key.
	 *
	 * @param Data The symmetric secret to wrap
	 * @param UseOaep Use OAEP padding, or the default padding
	 * @param Label An optional label
	 * @param Digest The OAEP digest, or null for the default parameters
	 * @param AltDigest The MGF1 digest
	 *
	 * @return The encrypted secret
	 *
     * @throws CryptoException Thrown on an error
	 */
	public byte[] wrapSecret(byte[] Data, boolean UseOaep, byte[] Label, Object Digest, String AltDigest)
		throws CryptoException
	{
		if (!algorithm.equals(StringTable.get(800, 3, 9)))
		{
			throw new CryptoException(StringTable.get(803, 25, 114));
		}
		
		if (UseOaep)
		{
			try
			{
				String alg = StringTable.get(828, 17, 21) + AltDigest + StringTable.get(845, 14, 119);

				if (cipher == null)
				{
					cipher = Cipher.getInstance(alg, StringTable.get(859, 6, 16));
				}
				else if (!alg.equals(cipher.getAlgorithm()))
				{
					cipher = Cipher.getInstance(alg, StringTable.get(859, 6, 16));
				}

				if (Digest == null)
				{
					cipher.init(Cipher.WRAP_MODE, publicKey);
				}
				else
				{
					OAEPParameterSpec param = new OAEPParameterSpec(normalizeAlgorithm(Digest.toString()),
						StringTable.get(865, 4, 71), new MGF1ParameterSpec(normalizeAlgorithm(AltDigest)),
						Label == null ? PSource.PSpecified.DEFAULT : new PSource.PSpecified(Label));
					cipher.init(Cipher.WRAP_MODE, publicKey, param);
				}

				Key key = new SecretKeySpec(Data, StringTable.get(869, 3, 80));

				return cipher.wrap(key);
			}
			catch (Exception ex)
			{
				throw new CryptoException(ex.getMessage());
			}
		}
		else
		{
			try
			{
				String alg = StringTable.get(872, 21, 127);

				if (cipher == null || !alg.equals(cipher.getAlgorithm()))
				{
					cipher = Cipher.getInstance(alg, StringTable.get(893, 6, 77));
				}

				cipher.init(Cipher.WRAP_MODE, publicKey);
				Key key = new SecretKeySpec(Data, StringTable.get(899, 3, 59));

				return cipher.wrap(key);
			}
			catch (Exception ex)
			{
				throw new CryptoException(ex.getMessage());
			}
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable Thrown) throws T
	{
		throw (T)Thrown;
	}
}
