/*
 * A growable byte buffer in which position counts the valid leading bytes of buffer, so the array
 * is often longer than the content. Appends go through ensureCapacity, which grows the array by a
 * quarter beyond the size needed. When the builder is empty, write and writeRange overwrite from
 * the start instead of appending. capacity is the array size that reset restores.
 */
package app.format;

import app.format2.AddressUtils;

public class ByteBuilder {
    public int capacity,position;
    public byte[] buffer;
    public String charset;
	public ByteBuilder() { this(256); }
	public ByteBuilder(int capacity) {
		buffer= new byte[capacity];
		this.capacity=capacity;
	}
	/**
	 * Naive search for pattern inside ba from fromIndex up to toIndex. It returns the first start
	 * index, or -1; an empty pattern also gives -1. Example: toIndex 10 with a 3-byte pattern
	 * tries starts up to 7.
	 */
	public static int indexOf(final byte[] ba, final byte[] pattern, final int fromIndex, final int toIndex) {
	        // last start position at which the whole pattern still fits, exclusive
	        int max = toIndex - pattern.length + 1;
	        if (pattern.length != 0 && max >= 0) {
	            byte first = pattern[0];

	            for (int i = fromIndex; i < max; i++) {
	                /* Look for first character. */
	                if (ba[i] == first) {
	                    /* Found first character, now look at the rest */
	                    int k = 1;
	                    while (true) {
	                        if (k >= pattern.length) {
	                            /* Found whole pattern. */
	                            return i;
	                        }
	                        if (ba[i + k] != pattern[k]) {
	                            break;
	                        }
	                        k++;
	                    }
	                }
	            }
	        }
	        return -1;
	    }
	    public byte byteAt(int pos) { return buffer[pos]; }
	    public ByteBuilder write(byte[] bytes) {
			// When the builder is empty, set reuses the current array or replaces it with an
			// exact-size copy.
			if (position==0)
				set(bytes);
			else append(bytes);
			return this;
		}
		/**
		 * On the empty path the range is passed to setRange as a length, end-start, while
		 * appendRange takes the end index.
		 */
		public ByteBuilder writeRange(byte[] bytes, int start, int end) {
			if (position==0)
				setRange(bytes,start,end-start);
			else appendRange(bytes,start,end);
			return this;
		}
		public void reset() {
			position = 0;
			// The array is reallocated only when its length differs from capacity; otherwise the
			// old bytes stay but count as unused.
			if (buffer.length != capacity) buffer=new byte[capacity];
		}
	    public static boolean equalBytes(byte[] b1,byte[] b2) {
	        if (b1==null) return false;
	        if (b2==null) return false;
	        if (b1.length!=b2.length) return false;
	        for (int i=0;i<b1.length;i++) {
	            if (b1[i]!=b2[i]) return false;
	        }
	        return true;
	    }
		public ByteBuilder appendByte(byte value) {
			ensureCapacity(1);
			buffer[position++] = value;
			return this;
		}

		public ByteBuilder appendInt(int value) {
			append(ByteUtil.intToMinimalBytes(value));
			return this;
		}

		public ByteBuilder removeRange(int start, int end) {
			// Invalid or empty ranges are ignored. Example: with position 10, removing 2..5 shifts
			// bytes 5..9 down to 2..6 and leaves position at 7.
			if (start >= 0 && start < end && end <= position) {
				System.arraycopy(buffer, end, buffer, start, position - end);
				position -= (end - start);
			}
			return this;
		}

		public ByteBuilder append(byte[] bytes) {
			appendRange(bytes, 0, bytes.length);
			return this;
		}

		public ByteBuilder appendRange(byte[] bytes, int start, int end) {
			// A null array appends nothing.
			if (bytes != null) {
				int length = end - start;
				ensureCapacity(length);
				System.arraycopy(bytes, start, buffer, position, length);
				position += length;
			}
			return this;
		}

		public byte[] toByteArray() {
			byte[] nb = new byte[position];
			System.arraycopy(buffer, 0, nb, 0, position);
			return nb;
		}

		public void setCapacity(int capacity) {
			this.capacity = capacity;
			reset();
		}

		public String toText() {
			return ByteUtil.decodeWithCharsetName(buffer, 0, position, charset);
		}

		public ByteBuilder set(byte[] bytes) {
			setRange(bytes, 0, bytes.length);
			return this;
		}

		public ByteBuilder setRange(byte[] bytes, int start, int length) {
			// The comparison is strict, so input exactly as long as the array still replaces the
			// array.
			if (buffer.length > length) {
				System.arraycopy(bytes, start, buffer, 0, length);
			}else buffer= ByteUtil.copyRange(bytes, start, length);

			position=length;
			return this;

		}

		public final void ensureCapacity(int length) {
			if (buffer.length < length + position) {
				try {
					// The new size is the required size plus a quarter, so needing 100 bytes
					// allocates 125.
					byte[] nb = new byte[(length + position) + (length + position) / 4];
					System.arraycopy(buffer, 0, nb, 0, position);
					buffer = nb;
				} catch (OutOfMemoryError er) {
					throw new CryptoException(AddressUtils.decodeString("",0,30,76));
				}
			}
		}

		public byte[] copyRange(int start, int end) {
			int length = end - start;
			byte[] hnb = new byte[length];
			System.arraycopy(buffer, start, hnb, 0, length);
			return hnb;
		}

		/**
		 * Unlike reset, this keeps the current array however large it has grown.
		 */
		public void clear() { position=0; }

		public byte[] copyFrom(int start) { return copyRange(start, position); }

		@Override
		public String toString() { return ByteUtil.bytesToStringCharset(buffer, 0, position); }

}
