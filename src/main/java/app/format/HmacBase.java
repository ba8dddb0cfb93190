/*
 * Computes an HMAC over a digest chosen by name: the key is folded into inner and outer pads, the
 * message is hashed after the inner pad, and that hash is hashed again after the outer pad. The
 * constructor sets the block size, creates the two digests, sizes the result and then keys the
 * object through setValue. update absorbs the inner pad on its first call and streams data through
 * a block-sized buffer, finish completes both hashes, and reset keeps the key for the next
 * message.
 */
package app.format;

public abstract class HmacBase extends BinaryValue {
	public TransformBase innerDigest = null;
	public TransformBase outerDigest = null;
	public String algorithm;
	/**
	 * Size of block for the hash used with this HMAC
	 */
	public int blockSize = 64;
	public byte[] innerPad;
	public byte[] outerPad;
	/**
	 * Set by the first update once the inner pad is absorbed; while it is set, setValue refuses a
	 * new key until reset is called.
	 */
	public boolean finished = false;
	public byte[] buffer = null;
	public int bufferLength = 0;

	public HmacBase(String algorithm, byte[] keyBuffer) {
		try {
			// Names are compared without regard to case; any name outside these groups throws.
			if (ByteUtil.equalsIgnoreCaseText(algorithm, TextFormatter.formatThird(111, 4, 21)) || algorithm.equalsIgnoreCase(TextFormatter.formatThird(115, 6, 61)) || algorithm.equalsIgnoreCase(TextFormatter.formatThird(121, 6, 1))) { blockSize = 64; } else if (algorithm.equalsIgnoreCase(TextFormatter.formatThird(127, 6, 120)) || algorithm.equalsIgnoreCase(TextFormatter.formatThird(133, 6, 124))) { blockSize = 128; } else if (algorithm.equalsIgnoreCase(TextFormatter.formatThird(139, 3, 37)) || algorithm.equalsIgnoreCase(TextFormatter.formatThird(142, 9, 67))) { blockSize = 64; }
			else { throw new LicenseException(TextFormatter.formatThird(151, 21, 126) + algorithm + TextFormatter.formatThird(172, 18, 1)); }
			innerPad = new byte[blockSize];
			outerPad = new byte[blockSize];
			this.algorithm = algorithm;
			this.innerDigest = createDigest(this.algorithm);
			this.outerDigest = createDigest(this.algorithm);
			this.finished = false;
			this.tag = CryptoUtils.getBlockSize(this.outerDigest);
			// tag is a bit count, so a 256-bit tag gives a 32-byte result.
			this.result = new byte[this.tag        / 8];
			// Must follow the pad allocation and digest creation, since setValue writes the pads
			// and may hash the key with innerDigest.
			this.setValue(keyBuffer);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override public void update(byte[] xBuf, int inOff,
            int len) {
		if (!this.finished) {
			this.innerDigest.reset();
			this.innerDigest.process(innerPad, 0, this.blockSize,
					innerPad, 0);
			this.buffer = new byte[this.blockSize];
			this.finished = true;
		}
		int processed = 0;
		while (processed < len) {
			// Example with blockSize 64: 50 bytes held and 30 new bytes give a 14-byte copy, one
			// processed block, and 16 bytes left held.
			int avail = buffer.length - bufferLength;
			int length = Math.min(avail, len - processed);
			System.arraycopy(xBuf, inOff + processed,
					buffer, bufferLength, length);
			bufferLength += length;
			processed += length;
			if (bufferLength != buffer.length)
				continue;
			innerDigest.process(buffer, 0, buffer.length, buffer,
					0);
			bufferLength = 0;
		}
	}

	@Override public byte[] finish() {
		// A zero-length update only triggers the inner-pad step when no data was fed.
		if (!this.finished) this.update(innerPad, 0, 0);
		innerDigest.finish(buffer, 0, bufferLength);
		bufferLength = 0;
		byte[] beta = CryptoUtils.getOutputBytes(innerDigest);
		outerDigest.reset();
		outerDigest.process(outerPad, 0, blockSize, outerPad,
				0);
		outerDigest.finish(beta, 0, beta.length);
		System.arraycopy(outerDigest.result, 0, result, 0,
				tag        / 8);
		return result;
	}

	@Override public void reset() {
		finished = false;
		bufferLength = 0;
		innerDigest.reset();
		outerDigest.reset();
	}

	@Override
	public void setValue(byte[] hmacKey) {
		try {
			if (finished)
				throw new LicenseException(TextFormatter.formatThird(190, 38, 47));
			hmacKey = hmacKey != null ? hmacKey : new byte[0];
			if (hmacKey.length > blockSize) {
				value = innerDigest.transformAll(hmacKey);
			} else {
				value = hmacKey.clone();
			}
			for (int i = 0; i < blockSize; i++) {
				innerPad[i] = outerPad[i] = 0;
			}
			System.arraycopy(value, 0, innerPad, 0, value.length);
			System.arraycopy(value, 0, outerPad, 0, value.length);
			// A zero pad byte becomes 0x36 in the inner pad and 0x5C in the outer pad; a key byte
			// 0x01 becomes 0x37 and 0x5D.
			for (int i = 0; i < blockSize; i++) {
				innerPad[i] ^= 0x36;
				outerPad[i] ^= 0x5C;
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public TransformBase createDigest(String name) {
		return CryptoUtils.getEngine(name);
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
