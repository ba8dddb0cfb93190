/*
 * Finishes a sponge hash with a 512-bit output and a 136-byte rate, using the buffer, state and
 * absorbBlocks of KeccakDigest2.
 */
package app.format;

public class KeccakDigest extends KeccakDigest2 {
	public KeccakDigest() {
		tag = 512;
		rate = 136;
	}

	@Override
	public byte[] finish() {
		// Rounds up to the next multiple of rate: 100 held bytes give 136, and 136 held bytes give
		// 272.
		byte[] beta = new byte[bufferLength + rate - bufferLength %        rate];
		System.arraycopy(buffer, 0, beta, 0, bufferLength);
		beta[bufferLength] = 0x1F;
		beta[rate - 1] ^= 0x80;
		result = new byte[tag        / 8];
		int byteIndex = 0;
		while (byteIndex < tag        / 8) {
			absorbBlocks(beta, rate);
			for (int y = 0; y < 5; y++) {
				for (int x = 0; x < 5; x++) {
					if (y * 5 + x >= rate              / 8) continue;
					long beta2 = state[x][y];

					for (int k = 0; k < 8 && byteIndex < tag        / 8; k++) {
						result[byteIndex] = (byte) beta2;
						byteIndex++;
						beta2 >>= 8;
					}
				}
			}
			beta = new byte[rate];
		}
		return result;
	}
}
