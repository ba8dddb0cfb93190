/*
 * Derives size bytes of key material from passphrase and salt by running the engine named by
 * transform over a 64-byte block and a stretched salt-plus-passphrase buffer, block after block.
 * deriveDefault and deriveWithZeroes differ only in the byte (2 or 1) that fills the 64-byte block
 * handed to derive.
 */
package app.format;

import java.io.UnsupportedEncodingException;

import app.format2.AddressUtils;

public class KeyDeriver {
	public String transform = AddressUtils.decodeString("", 0, 3, 87);
	public String passphrase = "";
	public byte[] salt = new byte[0];

	public byte[] deriveDefault(int its, int size) throws UnsupportedEncodingException {

		byte[] v1 = new byte[64];
		for (int i = 0; i < 64; i++)
			v1[i] = 2;
		return derive(its, v1, size);

	}

	public final byte[] derive(int its, byte[] v1, int size) throws UnsupportedEncodingException {
		TransformBase alg = CryptoUtils.getEngine(transform);
		// ruHost is the engine's output length in bytes, taken from its bit count in tag.
		int ruHost = alg.tag / 8;

		byte[] salt = this.salt;

		byte[] v2;
		int x;

		// salt repeated up to a multiple of 64 bytes
		if (salt == null || salt.length==0)
			v2 = Environment2.EMPTY_BYTES;
		else {
			// Example: an 8-byte salt gives y = 64, so the salt is repeated eight times.
			int y = (int)Math.ceil(salt.length / 64.0) * 64;
			v2 = new byte[y];
			for (x = 0; x < v2.length; x++) 
				v2[x] = this.salt[x % this.salt.length];

		}

		byte[] v4;
		if (passphrase.length() == 0)
			v4 = Environment2.EMPTY_BYTES;
		else {
			// Room for two bytes per character plus two more; any bytes the encoded text leaves
			// unfilled stay zero.
			v4 = new byte[(passphrase.length() + 1) * 2];
			byte[] v7 = passphrase.getBytes(IntTripleFormatter.formatTriple03(3, 8, 74));
			System.arraycopy(v7, 0, v4, 0, v7.length);
		}

		// passphrase bytes repeated up to a multiple of 64 bytes
		byte[] v5;
		if (v4 == null || v4.length==0)
			v5 = Environment2.EMPTY_BYTES;
		else {
			int u12 = (int)Math.ceil(v4.length / 64.0) * 64;
			v5 = new byte[u12];
			for (x = 0; x < v5.length; x++) 
				v5[x] = v4[x % v4.length];

		}

		ByteBuilder v6 = new ByteBuilder();
		v6.append(v2);
		v6.append(v5);
		v5 = v6.toByteArray();

		// Number of output blocks, rounded up: with size 24 and a 20-byte engine output, two
		// blocks give 40 bytes that are cut to 24 at the end.
		int u6 = (int)Math.ceil( ((double)(size)) / ruHost);

		byte[] v9 = Environment2.EMPTY_BYTES;
		for (int idx = 0; idx < u6; idx++) {
			alg.reset();
			alg.update(v1, 0, v1.length);
			System.arraycopy(v1, 0, v1, 0, v1.length);
			alg.finish(v5, 0, v5.length);
			byte[] v7 = alg.result;
			// An its of 0 or 1 keeps only the first pass.
			for (int times = 1; times < its; times++) {
				alg.reset();
				v7 = alg.transformAll(v7);							
			}

			byte[] ast;
			ast = new byte[64];
			for (x = 0; x < 64; x++)
				ast[x] = v7[x % v7.length];
			byte[] u10;
			// add ast plus one to every 64-byte chunk of v5
			for (x = 0; x < v5.length / 64; x++) {
				int car = 1;
				// Big-endian add from byte 63 down, with the starting carry of 1 and any carry
				// past byte 0 dropped; example: 0xFF + 0x00 + 1 stores 0x00 and carries 1.
				for (int i = 63; i >= 0; i--) {
					int y = x * 64 + i;
					int u3 = (v5[y] & 0xff) + (ast[i] & 0xff) + car;
					v5[y] = (byte)u3;// keep only the 8 ls bits
					car = u3 >> 8;
				}
			}
			// Each pass appends its result, so v9 grows by one engine output per block.
			u10 = ByteUtil.copyBytes(v9);
			v9 = new byte[u10.length + v7.length];
			System.arraycopy(u10, 0, v9, 0, u10.length);
			System.arraycopy(v7, 0, v9, u10.length, v7.length);
		}
		v6 = new ByteBuilder();
		v6.append(v9);
		v9 = v6.copyRange(0, size);
		return v9;
	}

	public byte[] deriveWithZeroes(int its, int size) throws UnsupportedEncodingException {
		byte[] v1 = new byte[64];
		for (int i = 0; i < 64; i++)
			v1[i] = 1; 
		return derive(its, v1, size);

	}

}
