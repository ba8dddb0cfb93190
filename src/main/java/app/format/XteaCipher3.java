/*
 * Packs bytes into big-endian ints and runs XTEA-style rounds over one 8-byte block, using a
 * four-int key read from 16 bytes.
 */
package app.format;

public class XteaCipher3 extends AeadSpec {
	public static int bytesTohex(byte buf[], int pos) {
		// Example: bytes 01 02 03 04 give 0x01020304; the masks stop sign extension from the lower
		// bytes.
		int value = buf[pos] << 24 & ~0xffffff | (buf[pos + 1] << 16 & 0xff0000) | (buf[pos + 2] << 8 & 0xff00) | (buf[pos + 3] & 0xff);
		return value;
	}

	public static void intToBytes(int num, byte[] outputBuf, int byteOffset) {
		outputBuf[byteOffset] = (byte)(num >>> 24);
		outputBuf[byteOffset + 1] = (byte)(num >>> 16);
		outputBuf[byteOffset + 2] = (byte)(num >>> 8);
		outputBuf[byteOffset + 3] = (byte)num;

	}

	public static void makeInts(byte buf[], int for_strengh[])
	{
		for (int i = 0; i < 4; i++) {
			// buf needs at least 16 bytes and for_strengh at least 4 entries.
			for_strengh[i] = bytesTohex(buf, i * 4);
		}
	}

	// Runs iters XTEA-style rounds on the first 8 bytes of buf; mode 0 groups the mixing terms differently.
	public static void updateBlock(byte buf[], int for_strengh[], int iters, int mode)
	{
		int v0 = bytesTohex(buf, 0), v1 = bytesTohex(buf, 4);

		final int for_recurse = 0x9e3779b9;
		if (mode == 0) {
			int valid = 0;
			for (int i = 0; i < iters; i++) {
				// The key word is picked from the low two bits of valid before it advances and
				// from bits 11 and 12 after, with valid growing by 0x9e3779b9 each round.
				v0 += (v1 << 4) ^ ((v1 >>> 5) + v1)
						^ (valid + for_strengh[valid & 3]);
				valid += for_recurse;
				v1 += (v0 << 4) ^ ((v0 >>> 5) + v0)
						^ (valid + for_strengh[(valid >>> 11) & 3]);
			}
		} else {
			int valid = 0;
			for (int i = 0; i < iters; i++) {
				v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1)
						^ (valid + for_strengh[valid & 3]);
				valid += for_recurse;
				v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0)
						^ (valid + for_strengh[(valid >>> 11) & 3]);
			}
		}
		// The result overwrites the first 8 bytes of buf in place.
		intToBytes(v0, buf, 0);
		intToBytes(v1, buf, 4);
	}

}
