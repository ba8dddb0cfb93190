/*
 * Holds key material of one type, identified by an integer id, and checks or completes it. Types 3
 * to 6 keep raw privateKey and publicKey bytes, with the public key derived through
 * hashClampDerive32, hashClampDerive57, fixedBaseMult32 or fixedBaseMult56. The other known types
 * keep a scalar in sourceBytes and a point in firstPart and secondPart, computed with the curve
 * profile from getParams. keyType must be set first, directly or via setKeyType, because every
 * size, check and derivation branches on it. fillPublicKey then fills in missing public data,
 * checkKeys routes to verify or validate, and splitInto and process convert the point parts from
 * and to an encoded block.
 */
package app.format;

/*
*  Class represents a set of various key types depending on current usage context.
*  Each kind of key can be verified, and a missing public key can be derived from the private data.
*/
public class KeyBundle2 {

	/**
	 * Decoded once when the class loads; typeIdOf and typeNameOf map each name to the id equal to
	 * its suffix number, e.g. typeName9 to 9.
	 */
	public static final String typeName0 = StringDecoder2.decode(0, 19, 78);

	public static final String typeName1 = StringDecoder2.decode(19, 12, 123);

	public static final String typeName2 = StringDecoder2.decode(31, 12, 8);

	public static final String typeName7 = StringDecoder2.decode(43, 11, 1);

	public static final String typeName8 = StringDecoder2.decode(54, 12, 100);

	public static final String typeName9 = StringDecoder2.decode(66, 12, 71);

	public static final String typeName10 = StringDecoder2.decode(78, 12, 108);

	public static final String typeName5 = StringDecoder2.decode(90, 11, 15);

	public static final String typeName6 = StringDecoder2.decode(101, 11, 101);

	public static final String typeName3 = StringDecoder2.decode(112, 11, 10);

	public static final String typeName4 = StringDecoder2.decode(123, 11, 31);

	/**
	 * Fixed point arguments passed to scalarMult32 and scalarMult56; their lengths of 32 and 56
	 * bytes match the result sizes those methods require.
	 */
	public static final byte[] basePoint32 = { 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0 };
	public static final byte[] basePoint56 = { 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Scalar input for types 0, 1, 2 and 7 to 10, read as a LargeInt by decompose and validate;
	 * copyFrom carries it only when fullView is true.
	 */
	public byte[] sourceBytes = null;
	/**
	 * First of the two coordinate parts of the public point for those types; hasCompleteKeys needs
	 * both parts non-empty.
	 */
	public byte[] firstPart = null;
	public byte[] secondPart = null;
	/**
	 * Cached profile; getParams replaces it whenever its id no longer matches toParamIndex, so
	 * changing keyType needs no manual reset.
	 */
	public CardParams params = null;
	/**
	 * Raw public and private keys are used only by types 3 to 6.
	 */
	public byte[] publicKey = null;
	public byte[] privateKey = null;
	/**
	 * 0 by default and after clear; setKeyType stores -1 for an unrecognised name, which checkKeys
	 * rejects without further checks.
	 */
	public int keyType = 0;

	public KeyBundle2() {
	}

	/**
	 * Types 3 to 6 go to verify and all others to validate, with fullCheck deciding whether keys
	 * are recomputed and compared; any exception counts as a failed check.
	 */
	public boolean checkKeys(boolean fullCheck) {
		if (this.keyType == -1)
			return false;
		try {
			if (isLegacyType() || isTypeFourOrSix()) {
				return verify(this, fullCheck);
			}
			return validate(this, fullCheck);
		} catch (Exception e) {
			return false;
		}
	}
	
	public CardParams getParams() {
		// Types sharing a profile index, such as 3 and 5, reuse the same cached entry without a
		// lookup.
		int pid = toParamIndex();
		if (this.params == null || this.params.findMatchingId() != pid) {
			this.params = (CardParams) CardParams.profiles.get(pid);
		}
		return this.params;
	}

	public boolean isLegacyType() {
		return  isTypeThree() || isTypeFive();
	}
		
	/**
	 * True only for the types that use sourceBytes and the curve profile; types 3 to 6 are
	 * excluded, which is how fillPublicKey chooses its derivation path.
	 */
	public boolean isKnownType() {
		return  this.keyType == 0 || 
				this.keyType == 1 || 
				this.keyType == 2 || 
				this.keyType == 10 || 
				this.keyType == 9 || 
				this.keyType == 8 || 
				this.keyType == 7;
	}

	/**
	 * Public data counts as complete when the fields of the type's family are non-empty: publicKey
	 * for types 3 to 6, both point parts otherwise.
	 */
	public boolean hasCompleteKeys() {
		if (isLegacyType() || isTypeFourOrSix()) {
			return this.publicKey != null && this.publicKey.length > 0;
		}
		else {
			return 	this.firstPart != null &&
					this.secondPart != null &&
					this.firstPart.length > 0 &&
					this.secondPart.length > 0;
		}
	}
	
	public boolean hasSecret() {
		return isTypeThree() || isTypeFour();
	}

	public boolean isTypeFour() {
		return this.keyType == 4;
	}

	/**
	 * Input is privateKey for types 3 to 6 and sourceBytes for all others; an empty array counts
	 * as missing.
	 */
	public boolean hasInput() {
		if (isLegacyType() || isTypeFourOrSix()) {
			return this.privateKey != null && 
				   this.privateKey.length > 0;
		}
		else {
			return 	this.sourceBytes != null && 
					this.sourceBytes.length > 0;
		}
	}

	/**
	 * Returns the bundle to the state of a newly built one, including type 0.
	 */
	public void clear() {
		this.sourceBytes = null;
		this.firstPart = null;
		this.secondPart = null;
		this.publicKey = null;
		this.privateKey = null;
		this.params = null;
		this.keyType = 0;
	}

	public boolean isTypeSix() {
		return this.keyType == 6;
	}

	/**
	 * Maps the type to a CardParams profile index: 3 and 5 share 3, 4 and 6 share 4, types 8, 9
	 * and 10 map to 10, 12 and 14, and unknown types give -1.
	 */
	public int toParamIndex() {
		switch (keyType) {

		case 0:
			return 0;

		case 1:
			return 1;

		case 2:
			return 2;

		case 3:
			return 3;

		case 5:
			return 3;

		case 4:
			return 4;

		case 6:
			return 4;

		case 7:
			return 7;

		case 8:
			return 10;

		case 9:
			return 12;

		case 10:
			return 14;

		default:
			break;
		}
		return -1;
	}

	/**
	 * Does nothing without input or when public data already exists, so existing public keys are
	 * never overwritten. A derivation failure surfaces as an unchecked CryptoException wrapping
	 * the LicenseException.
	 */
	public void fillPublicKey() {
		if (!hasInput() || hasCompleteKeys())
			return;

		try {
			if (isKnownType()) {
				decompose(this);
			} else {
				// Sized by sizeForType, e.g. 57 bytes for type 4, which is exactly the output
				// length hashClampDerive57 demands.
				this.publicKey = new byte[keyLength()];
				if (isTypeThree()) {
					hashClampDerive32(this.privateKey, this.publicKey);
				}
				else if (isTypeFour()) {
					hashClampDerive57(this.privateKey, this.publicKey);
				} 
				else if (isTypeFive()) {
					fixedBaseMult32(this.privateKey, this.publicKey);
				}
				else if (isTypeSix()) {
					fixedBaseMult56(this.privateKey, this.publicKey);
				}
			}
		} catch (LicenseException e) {
			throw new CryptoException(e);
		}
	}

	public void setKeyType(String typeName) {
		this.keyType = typeIdOf(typeName);
	}

	/**
	 * Type and public fields are always taken over; sourceBytes and privateKey only when fullView
	 * is true, otherwise they are set to null. params is assigned by reference, so both bundles
	 * share one CardParams object.
	 */
	public void copyFrom(KeyBundle2 keyBundleHost, boolean fullView) {

		this.keyType = keyBundleHost.keyType;
		this.params = keyBundleHost.params;

		if (keyBundleHost.publicKey != null) {
			this.publicKey = ByteUtil.copyBytes(keyBundleHost.publicKey);
		} else {
			this.publicKey = null;
		}

		if (keyBundleHost.firstPart != null) {
			this.firstPart = ByteUtil.copyBytes(keyBundleHost.firstPart);
		} else {
			this.firstPart = null;
		}
		
		if (keyBundleHost.secondPart != null) {
			this.secondPart = ByteUtil.copyBytes(keyBundleHost.secondPart);
		} else {
			this.secondPart = null;
		}
		
		if (fullView && keyBundleHost.sourceBytes != null) {
			this.sourceBytes = ByteUtil.copyBytes(keyBundleHost.sourceBytes);
		} else {
			this.sourceBytes = null;
		}

		if (fullView && keyBundleHost.privateKey != null) {
			this.privateKey = ByteUtil.copyBytes(keyBundleHost.privateKey);
		} else {
			this.privateKey = null;
		}
	}
	
	public void splitInto(byte[] input) {
		int len = input.length;
		CardParams profile = this.getParams();
		int expectedLength = profile.byteLength();

		// One-slot holders let tryDecode hand back two arrays; the fields change only after it
		// returns without throwing, and any failure is rethrown as CryptoException.
		final byte[][] arr1 = new byte[1][];
		final byte[][] arr2 = new byte[1][];
		arr1[0] = new byte[expectedLength];
		arr2[0] = new byte[expectedLength];
		try {
			CardParams.tryDecode(input, 0, len, profile, arr1, arr2);
			this.firstPart = arr1[0];
			this.secondPart = arr2[0];
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}

	/**
	 * Normalises both parts to the profile's byteLength before building, so short coordinates gain
	 * leading zeros; sz is passed through unchanged.
	 */
	public byte[] process(boolean sz) {

		try {
			CardParams profile = this.getParams();
			int expectedLength = profile.byteLength();
			this.firstPart = padOrTrim(this.firstPart, expectedLength);
			this.secondPart = padOrTrim(this.secondPart, expectedLength);
			return CardParams.buildSignatureBlock(this.firstPart, this.secondPart, profile, sz, false);
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}
	
	public boolean isTypeThree() {
		return this.keyType == 3;
	}

	public boolean isTypeFourOrSix() {
		return this.isTypeFour() || this.isTypeSix();
	}

	public int keyLength() {
		return sizeForType(keyType);
	}

	public boolean isTypeFive() {
		return keyType == 5;
	}

	public String getTypeName() {
		return typeNameOf(keyType);
	}

	/**
	 * Computes the public point as sourceBytes times the profile base point and stores it as two
	 * equal-length parts. Throws LicenseException when hasInput is false; because it reads
	 * sourceBytes, it suits only the known types.
	 */
	public static void decompose(KeyBundle2 keyBundleHost) throws LicenseException {
		if (!keyBundleHost.hasInput()) {
			throw new LicenseException(StringDecoder2.decode(175, 15, 49));
		}

		CardParams profile = keyBundleHost.getParams();

		LargeInt curveA = new LargeInt();
		LargeInt curveB = new LargeInt();
		LargeInt _k = new LargeInt();
		LargeInt modulus = new LargeInt();
		LargeInt pubX = new LargeInt();
		LargeInt pubY = new LargeInt();
		LargeInt outX = new LargeInt();
		LargeInt outY = new LargeInt();
		
		LargeInt.fromBytesRange(profile.prime, 0, profile.prime.length, modulus);
		CardParams.padTo(profile.curveA, modulus, curveA);
		CardParams.padTo(profile.curveB, modulus, curveB);
		CardParams.padTo(profile.basePointX, modulus, pubX);
		CardParams.padTo(profile.basePointY, modulus, pubY);

		// The scalar is taken from sourceBytes as it stands, without reduction by the order.
		LargeInt.fromBytesRange(keyBundleHost.sourceBytes, 0, keyBundleHost.sourceBytes.length, _k);

		// scalar multiplication of the base point; the result becomes the two public parts
		int elemLen;
		if (profile.mode == 24577) {
			// Mode 24577 rounds bits up to bytes, e.g. 255 bits give 32. In the other mode (GF(2^m))
			// the prime is the field polynomial, one bit longer than m, so (bits + 6) / 8 rounds m up
			// to bytes, e.g. 114 bits (m = 113) give 15.
			elemLen = CardParams.bitLength(profile.prime) + 7 >>> 3;
			EcMath.ladder25519(pubX, pubY, modulus, curveA, _k, profile.blockSize, outX, outY);
		} else {
			elemLen = (CardParams.bitLength(profile.prime) + 7 - 1) >>> 3;
			EcMath.ladder448(pubX, pubY, curveA, curveB, modulus, _k, profile.blockSize, outX, outY);
		}

		// Both coordinates are written with the same elemLen, so firstPart and secondPart always
		// have equal length.
		keyBundleHost.firstPart = EcMath.toFixedBytes(outX, elemLen);
		keyBundleHost.secondPart = EcMath.toFixedBytes(outY, elemLen);
	}

	/**
	 * Byte length per type, -1 for unknown; keyLength and verify treat it as the exact required
	 * length of raw keys.
	 */
	public static int sizeForType(int type) {
		if (type == 0) {
			return 32;
		} else if (type == 1) {
			return 48;
		} else if (type == 2) {
			return 66;
		} else if (type == 3) {
			return 32;
		} else if (type == 4) {
			return 57;
		} else if (type == 5) {
			return 32;
		} else if (type == 6) {
			return 56;
		} else if (type == 10) {
			return 32;
		} else if (type == 9) {
			return 28;
		} else if (type == 8) {
			return 24;
		} else {
			return type == 7 ? 20 : -1;
		}
	}

	/**
	 * Null passes through unchanged. Shorter input is left-padded with zeros, e.g. {1,2} at size 4
	 * becomes {0,0,1,2}. Longer input is trimmed only while its first byte is zero, so a longer
	 * array starting with a nonzero byte is returned longer than size.
	 */
	public static byte[] padOrTrim(byte[] source, int size) {
		if (source == null) {
			return null;
		}
		
		byte[] data = source;
		if (source.length == size) {
			return data;
		}

		// shorter input gets leading zeros, longer input loses its leading zero bytes
		if (source.length < size) {
			ByteBuilder asn = new ByteBuilder();
			while (asn.position + source.length < size) {
				asn.appendByte((byte) 0);
			}
			asn.append(source);
			return asn.toByteArray();
		}
		
		while (data.length > 0 && (data[0] == 0 && data.length > size)) {
			data = CryptoUtils.stripLeadingZero(data);
		}
		return data;
	}

	/**
	 * Exact, case-sensitive match against the decoded names; typeName must be non-null, and a name
	 * with no match gives -1.
	 */
	public static int typeIdOf(String typeName) {
		
		if (typeName.equals(typeName0)) {
			return 0;
		} else if (typeName.equals(typeName1)) {
			return 1;
		} else if (typeName.equals(typeName2)) {
			return 2;
		} else if (typeName.equals(typeName3)) {
			return 3;
		} else if (typeName.equals(typeName4)) {
			return 4;
		} else if (typeName.equals(typeName5)) {
			return 5;
		} else if (typeName.equals(typeName6)) {
			return 6;
		} else if (typeName.equals(typeName10)) {
			return 10;
		} else if (typeName.equals(typeName9)) {
			return 9;
		} else if (typeName.equals(typeName8)) {
			return 8;
		} else if (typeName.equals(typeName7)) {
			return 7;
		} else {
			return -1;
		}
	}

	/**
	 * Returns false when neither key is present. Otherwise each present key must have exactly
	 * keyLength bytes, and with dataOnly set and both keys present, the public key must also equal
	 * one derived from the private key.
	 */
	public static boolean verify(KeyBundle2 keyBundleHost, boolean dataOnly) {

		byte[] localPublicKey = keyBundleHost.publicKey;
		byte[] localPrivateKey = keyBundleHost.privateKey;
		
		boolean v = (localPublicKey != null && localPublicKey.length > 0);
		boolean p = (localPrivateKey != null && localPrivateKey.length > 0);

		if (!v && !p) {
			return false;
		}

		int expectedLength = keyBundleHost.keyLength();
		// length validation
		boolean sizeValidation = true;
		// An absent key is not length-checked, e.g. a 32-byte public key alone passes for type 3.
		if (v && localPublicKey.length != expectedLength) {
			sizeValidation = false;
		}
		if (p) {
			sizeValidation = sizeValidation && localPrivateKey.length == expectedLength;
		}

		// derive the public key from the private one and compare
		try {
			// Derivation runs only when requested, with both keys present and lengths already
			// correct; otherwise the length result alone is returned.
			if (sizeValidation && dataOnly && v && p) {
				byte[] derivedPub = new byte[keyBundleHost.keyLength()];
				if (keyBundleHost.isTypeThree()) {
					hashClampDerive32(localPrivateKey, derivedPub);
				} else if (keyBundleHost.isTypeFour()) {
					hashClampDerive57(localPrivateKey, derivedPub);
				} else if (keyBundleHost.isTypeFive()) {
					fixedBaseMult32(localPrivateKey, derivedPub);
				} else if (keyBundleHost.isTypeSix()) {
					fixedBaseMult56(localPrivateKey, derivedPub);
				} else {
					// Reached for any type other than 3 to 6.
					return false;
				}
				sizeValidation = ByteUtil.bytesEqual(keyBundleHost.publicKey, derivedPub);
			}
		} catch (Exception e) {
			return false;
		}

		return sizeValidation;
	}

	/**
	 * Both arrays must be 57 bytes. The private bytes are hashed with KeccakDigest after its tag
	 * is set to 912, the digest is adjusted bitwise, loaded into 14 limbs and encoded into result
	 * through a FieldElement.
	 */
	public static void hashClampDerive57(byte[] privateBytes, byte[] result) throws LicenseException {

		if (privateBytes.length != 57 || result.length != 57) {
			throw new LicenseException(StringDecoder2.decode(190, 24, 11));
		}

		FieldElement ctx = new FieldElement();
		int[] scalar = new int[14];

		TransformBase tr = new KeccakDigest();
		tr.tag = 912;
		byte[] key = tr.transformRange(privateBytes, 0, 57);

		// Clears the two low bits of byte 0 and sets the top bit of byte 55.
		key[0] &= -4;
		key[55] |= -128;

		CurveOps.loadLimbs(scalar, key);
		CurveOps.storeField(ctx, scalar);
		CurveOps.encodeField(result, ctx);
	}

	/**
	 * Only the result length is checked here; the private key length is checked by verify or left
	 * to the CurveOps call.
	 */
	public static void fixedBaseMult32(byte[] privateBytes, byte[] result) throws LicenseException {
		if (result.length != 32) {
			throw new LicenseException(StringDecoder2.decode(244, 24, 17));
		}

		CurveOps.scalarMult32(privateBytes, basePoint32, result);
	}

	/**
	 * Same contract as fixedBaseMult32, with a 56-byte result and the 56-byte fixed point.
	 */
	public static void fixedBaseMult56(byte[] privateBytes, byte[] result) throws LicenseException {
		if (result.length != 56) {
			throw new LicenseException(StringDecoder2.decode(268, 24, 109));
		}

		CurveOps.scalarMult56(privateBytes, basePoint56, result);
	}

	/**
	 * Both arrays must be 32 bytes. The private bytes are hashed with the engine from
	 * CryptoUtils.getEngine, the first 32 digest bytes are adjusted, multiplied into a point by
	 * scalarBaseMult and encoded into result.
	 */
	public static void hashClampDerive32(byte[] privateBytes, byte[] result) throws LicenseException {
		if (privateBytes.length != 32 || result.length != 32) {
			throw new LicenseException(StringDecoder2.decode(214, 24, 117));
		}

		QuadBuffer P = new QuadBuffer();
		TransformBase h = CryptoUtils.getEngine(StringDecoder2.decode(238, 6, 29));
		byte[] z = h.transformRange(privateBytes, 0, privateBytes.length);
		// Clears the three low bits of byte 0, clears the top two bits of byte 31 and then sets
		// its bit 6.
		z[0] &= 0xF8;
		z[31] &= 0x3F;
		z[31] |= 0x40;
		CurveOps.scalarBaseMult(P, z);
		CurveOps.encodePoint(result, P);
	}

	/**
	 * Needs a scalar or both point parts. Without doLegendResolving only presence is tested.
	 * Otherwise a point must pass the range and curve tests, a scalar must be below the order, and
	 * when both exist the scalar must reproduce the point.
	 */
	public static boolean validate(KeyBundle2 keyBundleHost, boolean doLegendResolving) {
		
		int lenPct1 = keyBundleHost.firstPart == null ? 0 : keyBundleHost.firstPart.length;
		int lenPct2 = keyBundleHost.secondPart == null ? 0 : keyBundleHost.secondPart.length;
		int lenShared = keyBundleHost.sourceBytes == null ? 0 : keyBundleHost.sourceBytes.length;

		// e.g. only firstPart set, with no sourceBytes, gives false.
		if (lenShared == 0 && (lenPct1 == 0 || lenPct2 == 0)) {
			return false;
		}

		if (!doLegendResolving) {
			return true;
		}

		CardParams params = keyBundleHost.getParams();
		LargeInt curveA = new LargeInt();
		LargeInt curveB = new LargeInt();
		LargeInt modulus = new LargeInt();
		LargeInt pubX = new LargeInt();
		LargeInt pubY = new LargeInt();
		LargeInt outX = new LargeInt();
		LargeInt outY = new LargeInt();
		LargeInt elementBytes = new LargeInt();
		LargeInt d = new LargeInt();
		LargeInt D1 = new LargeInt();
		LargeInt D2 = new LargeInt();

		try {
			
			LargeInt.fromBytesRange(params.prime, 0, params.prime.length, modulus);
			LargeInt.fromBytesRange(params.order, 0, params.order.length, elementBytes);
			
			CardParams.padTo(params.curveA, modulus, curveA);
			CardParams.padTo(params.curveB, modulus, curveB);
			CardParams.padTo(params.basePointX, modulus, pubX);
			CardParams.padTo(params.basePointY, modulus, pubY);

			boolean valid = false;

			// Parts are loaded only when present; absent ones stay as fresh LargeInt values and
			// are never compared.
			if (lenPct1 > 0) {
				CardParams.padTo(keyBundleHost.firstPart, modulus, D1);
			}
			if (lenPct2 > 0) {
				CardParams.padTo(keyBundleHost.secondPart, modulus, D2);
			}
			if (lenShared > 0) {
				LargeInt.fromBytesRange(keyBundleHost.sourceBytes, 0, keyBundleHost.sourceBytes.length, d);
			}

			// public point: both coordinates below the modulus and on the curve
			if (lenPct1 > 0 && lenPct2 > 0) {
				boolean directCheck = false;
				if (params.mode == 24577) {
					directCheck = (EcMath.compareMod(D1, modulus, modulus) == -1)
							&& (EcMath.compareMod(D2, modulus, modulus) == -1);
				} else {
					directCheck = (EcMath.compareMod(D1, modulus, modulus) == -1)
							&& (EcMath.compareMod(D2, modulus, modulus) == -1);
				}

				valid = directCheck;
				if (!directCheck) {
					return false;
				}

				if (params.mode == 24577) {
					// The profile mode picks which point test decides validity.
					valid = EcMath.addPointsOdd(D1, D2, curveA, curveB, modulus, params.blockSize);
				} else {
					valid = EcMath.addPoints(D1, D2, curveA, curveB, modulus, params.blockSize);
				}

				if (!valid) {
					return false;
				}
			}

			// private scalar: below the order and, with a public point, producing that point
			if (lenShared > 0) {
				// The scalar must be strictly below the order.
				valid = LargeInt.isGreater(elementBytes, d);

				if (!valid) {
					return false;
				}

				if (lenPct1 > 0 && lenPct2 > 0) {

					if (params.mode == 24577) {

						// Recomputes scalar times base point and requires both coordinates to
						// match the stored parts modulo the prime.
						EcMath.ladder25519(pubX, pubY, modulus, curveA, d, params.blockSize, outX, outY);

						valid = EcMath.compareMod(D1, outX, modulus) == 0;
						valid = (valid && (EcMath.compareMod(D2, outY, modulus) == 0));

						if (!valid) {
							return false;

						} else {
							return true;
						}

					} else {

						EcMath.ladder448(pubX, pubY, curveA, curveB, modulus, d, params.blockSize, outX, outY);

						valid = EcMath.compareMod(D1, outX, modulus) == 0;

						if (!valid) {
							return false;

						} else {

							valid = EcMath.compareMod(D2, outY, modulus) == 0;

							if (!valid) {
								return false;

							} else {
								return true;
							}
						}
					}
				}
			}

			// Holds the last test reached: the order check for a scalar alone, the curve test for
			// a point alone.
			return valid;

		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Inverse of typeIdOf; unknown ids give an empty string rather than null.
	 */
	public static String typeNameOf(int typeInt) {
		if (typeInt == 0) {
			return typeName0;
		} else if (typeInt == 1) {
			return typeName1;
		} else if (typeInt == 2) {
			return typeName2;
		} else if (typeInt == 3) {
			return typeName3;
		} else if (typeInt == 4) {
			return typeName4;
		} else if (typeInt == 5) {
			return typeName5;
		} else if (typeInt == 6) {
			return typeName6;
		} else if (typeInt == 10) {
			return typeName10;
		} else if (typeInt == 9) {
			return typeName9;
		} else if (typeInt == 8) {
			return typeName8;
		} else {
			return typeInt == 7 ? typeName7 : "";
		}
	}
}
