/*
 * Checks an (r, s) signature over a hash with the DSA verification equation. loadKey stores the
 * key numbers as unsigned values. verifySignature splits the signature, requires r and s to lie
 * between zero and primeP, and compares r with (baseA^u1 * pub^u2 mod modulus) mod primeP. pub is
 * baseB, or baseA^baseC mod modulus when only baseC was given. Until loadKey succeeds, baseA is
 * null and verification throws.
 */
package app.format;

import java.math.BigInteger;

/**
 * Verifies (r, s) signatures against a loaded key using modular
 * exponentiation.
 */

public class RsaSignatureVerifier extends AbstractCodec
{

	/**
	 * Filled by loadKey from unsigned big-endian bytes; modulus is the exponentiation modulus, and
	 * primeP bounds r and s and reduces u1, u2 and the final value.
	 */
	public BigInteger modulus, primeP,baseA, baseB, baseC;

	public static BigInteger twoPow160;

	static {
		(twoPow160 = BigInteger.valueOf(2L)).pow(160);
	}


	/**
	 * When set, loadKey rejects a modulus whose bit length params does not accept.
	 */
	public boolean strictMode;

	public int keyBits;

	public RsaSignatureVerifier() {
		new Sha1Digest();
		this.modulus = null;
		this.primeP = null;
		this.baseA = null;
		this.baseB = null;
		this.baseC = null;
		this.strictMode = false;
		this.keyBits = 0;

		params = new CipherParams[1];
		params[0] = new CipherParams(512, 4096, 64);
		length = 1024;
	}

	/**
	 * Loads the key parameters used for signature verification.
	 * @throws LicenseException if a key parameter is missing or zero.
	 */
	public void loadKey(DsaKeyParams p) throws LicenseException {
		{
			// Rejects a key lacking modulus, primeP or baseA, or one with neither baseB nor baseC,
			// since pub could not be formed.
			if (p.modulus == null || new BigInteger(1, p.modulus).intValue() == 0 
				|| p.primeP == null
				|| new BigInteger(1, p.primeP).intValue() == 0
				|| p.baseA == null || (p.baseB == null && p.baseC == null)) {
				throw new LicenseException(TextTable.get(88, 37, 63));
			}
			BigInteger newModulus = new BigInteger(1, p.modulus);

			if (strictMode && !CryptoUtils.isValidKeySize(params, newModulus.bitLength())) {
				CryptoUtils.throwKeySizeError(params);
				throw null;
			} else {
				// length follows the modulus bit length, for example 2048 for a 256-byte modulus
				// whose top bit is set.
				length = newModulus.bitLength();
			}
			modulus = newModulus;
			primeP = new BigInteger(1, p.primeP);
			baseA = new BigInteger(1, p.baseA);
			// A missing baseB or baseC leaves the earlier value in place, and a non-null baseB
			// always takes precedence in verifySignature.
			if(p.baseB!=null)
				baseB = new BigInteger(1, p.baseB);
			if(p.baseC!=null)
				baseC = new BigInteger(1, p.baseC);
		}
	}

	public boolean verifySignature(byte[] bytes, String algorithm, byte[] signature)
			throws LicenseException {
		if (bytes == null) {
			throw new MessageException(TextTable.get(344, 7, 40));
		}
		// Only the listed algorithm names are accepted; the name does not change the arithmetic
		// below.
		if (algorithm == null || (!algorithm.equals(TextTable.get(351, 4, 82)) 
			&& !algorithm.equals(TextTable.get(355, 13, 80))
			&& !algorithm.equals(TextTable.get(368, 6, 82))
			&& !algorithm.equals(TextTable.get(374, 22, 76))
			&& !algorithm.equals(TextTable.get(396, 6, 24))
			&& !algorithm.equals(TextTable.get(402, 22, 34))
			&& !algorithm.equals(TextTable.get(424, 6, 49))
			&& !algorithm.equals(TextTable.get(430, 22, 91))
			&& !algorithm.equals(TextTable.get(452, 6, 26))
			&& !algorithm.equals(TextTable.get(458, 22, 45))
			&& !algorithm.equals(TextTable.get(480, 9, 14)))) {
			throw new LicenseException(TextTable.get(489, 74, 60));
		}
		if (signature == null) {
			throw new MessageException(TextTable.get(570, 12, 47));
		}
		if (baseA == null) {
			throw new LicenseException(TextTable.get(582, 23, 23));
		}
		
		// A signature shorter than the hash is rejected without parsing.
		if (signature.length < bytes.length) {
			return false;
		}

		boolean isASN = false;
		// Treated as DER when it starts with a SEQUENCE tag whose length fits, then an INTEGER,
		// then a second INTEGER whose length fits after the first.
		if (signature.length >= 6
                && signature[0] == 48 // is sequence
				&& (signature[1] & 255) + 1 <= signature.length // check if sequence all inside
				&& signature[2] == 2) // is integer
		{
			int idx = 3 + (signature[3] & 255) + 1;
			if (idx < signature.length && signature[idx++] == 2 // is integer
					&& idx + (signature[idx] & 255) < signature.length) {
				isASN = true;
			}
		}

		byte[] rb, sb;
		if (isASN== true) {
			// Example: 30 2C 02 14 <20 bytes> 02 14 <20 bytes> gives rLen 20, the s length read at
			// index 25, s copied from 26, and cLenX 20 + 20 + 4 = 44 = 0x2C, which matches cLen.
			int cLen = signature[1];
			int rLen = signature[3] & 255;
			rb = new byte[rLen];
			System.arraycopy(signature, 4, rb, 0, rLen);
			int idx = 4 + rLen + 1;			
			int sLen = signature[idx++] & 255;
			if(sLen<=0)
				return false;
			sb = new byte[sLen];
			System.arraycopy(signature, idx, sb, 0, sLen);
			int cLenX = rLen + sLen + 4;

			if (cLen != cLenX)
				return false;
		} else {
			// Raw form: the first bytes.length bytes are r and the rest is s, so a 20-byte hash
			// with a 40-byte signature gives two 20-byte halves.
			int rLen = bytes.length;
			rb = new byte[rLen];
			System.arraycopy(signature, 0, rb, 0, bytes.length);
			int sLen = signature.length - bytes.length;
			if(sLen<=0)
				return false;
			sb = new byte[sLen];
			System.arraycopy(signature, bytes.length, sb, 0, signature.length - bytes.length);
		}

		BigInteger r = new BigInteger(1, rb);
		BigInteger s = new BigInteger(1, sb);

		// r and s must lie strictly between 0 and primeP, which also keeps s invertible when
		// primeP is prime.
		if (!(BigInteger.ZERO.compareTo(r) < 0 && primeP.compareTo(r) > 0)) {
			return false;
		}
		if (!(BigInteger.ZERO.compareTo(s) < 0 && primeP.compareTo(s) > 0)) {
			return false;
		}
		// The hash is read as an unsigned number with no truncation.
		BigInteger hash = new BigInteger(1, bytes);

		// w = s^-1, u1 = hash*w and u2 = r*w, all mod primeP.
		BigInteger w = s.modInverse(primeP);
		BigInteger u1 = hash.multiply(w).mod(primeP);
		BigInteger u2 = r.multiply(w).mod(primeP);

		BigInteger pub = baseB != null ? baseB : baseA.modPow(baseC, modulus);
		BigInteger v = baseA.modPow(u1, modulus).multiply(pub.modPow(u2, modulus)).mod(
				modulus).mod(primeP);
		return v.equals(r);
	}
}
