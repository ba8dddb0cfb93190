package app.format;

import app.format2.AddressUtils;

/**
 * Reads and writes numbers, strings and byte ranges in a growing byte buffer.
 */
public class DerReader {

	/** Contains the internal data storage. */
	public byte[] buffer;

	/** Defines the internal buffer's valid length. */
	public int limit;

	/** The codec used for number conversion. */
	public WordStream order;

	/** Indicates the next position to read from or write data to the internal buffer. */
	public int pos;

	/** Indicates whether the buffer grows by half again when enlarged. */
	public boolean growable = false;

	/**
	 * Initializes the instance as empty instance.
	 */
	public DerReader() {
		this.buffer = Environment2.EMPTY_BYTES;
		this.limit = pos = 0;
		this.order = createCodec();
	}

	/**
	 * Initializes the instance with a predefined storage capacity.
	 * 
	 * @param capacity Initial storage capacity.
	 */
	public DerReader(final int capacity) {
		this(new byte[capacity]);
		this.limit = 0;
	}

	/**
	 * Initializes the instance with a predefined byte sequence.
	 * 
	 * @param content Data to wrap.
	 */
	public DerReader(final byte[] content) {
		this();
		wrap(content, 0, content.length);
	}

	/**
	 * Wraps the given content for a defined scope.
	 * 
	 * @param content Content to wrap.
	 * @param offset The offset of the first byte to wrap.
	 * @param length Number of bytes to wrap.
	 */
	public DerReader(final byte[] content, final int offset, final int length) {
		this();
		wrap(content, offset, length);
	}

	/**
	 * Creates the codec that converts numbers to and from the internal buffer.
	 * 
	 * @return Codec controlling the data conversion.
	 */
	public WordStream createCodec() {
		return new WordCodec();
	}

	/**
	 * Wraps the given content.
	 * 
	 * @param content Content to wrap.
	 * @param offset The offset of the first byte to wrap.
	 * @param length Number of bytes to wrap.
	 */
	public void wrap(final byte[] content, final int offset, final int length) {
		if ((offset == 0) && (length == content.length)) {
			buffer = content;
			limit = content.length;
			return;
		}
		setBuffer(ByteUtil.copyRange(content, offset, length));
	}

	/**
	 * Sets the current internal buffer.
	 * 
	 * @param buffer The buffer to use for the internal storage.
	 */
	public void setBuffer(final byte[] buffer) {
		this.buffer = buffer;
		limit = buffer.length;
	}

	/**
	 * Returns the remaining (unread) data of the internal buffer.
	 * 
	 * @return Buffer's remaining valid data.
	 */
	public byte[] readRemaining() {
		return readBytes(limit - pos);
	}

	/**
	 * Returns the designated range of the internal storage.
	 * 
	 * @param offset Start of the range to retrieve.
	 * @param length Length of the range to retrieve.
	 * @return Requested buffer range.
	 */
	public byte[] slice(final int offset, final int length) {
		return ByteUtil.copyRange(buffer, offset, length);
	}

	/**
	 * Returns a copy of the valid data from the given offset on.
	 * 
	 * @param offset Start of the range to retrieve.
	 * @return Requested buffer range.
	 */
	public byte[] sliceFrom(final int offset) {
		return ByteUtil.copyRange(buffer, offset, limit - offset);
	}

	/**
	 * Returns the complete internal data.
	 * 
	 * @return Internal data up to the valid length.
	 */
	public byte[] toByteArray() {
		if (limit == buffer.length) {
			return buffer;
		}
		return ByteUtil.copyRange(buffer, 0, limit);
	}

	/**
	 * Writes a byte sequence to the instance's buffer.
	 * 
	 * @param data Bytes to append.
	 */
	public void writeBytes(final byte[] data) {
		writeRange(data, 0, data.length);
	}

	/**
	 * Writes a range of bytes at the current position.
	 * 
	 * @param data Buffer with the data to write.
	 * @param offset Offset of the first byte to write.
	 * @param length Length of the byte range to write.
	 */
	public void writeRange(final byte[] data, final int offset, final int length) {
		ensureCapacity(length);
		System.arraycopy(data, offset, buffer, pos, length);
		pos += length;
		limit += length;
	}

	/**
	 * Returns the buffer's byte at the given index.
	 * 
	 * @param index Index to obtain the byte from.
	 * @return Byte at the given index.
	 */
	public byte byteAt(final int index) {
		return buffer[index];
	}

	/**
	 * Reads a 32-bit length followed by that many bytes.
	 * 
	 * @return Bytes read.
	 */
	public byte[] readLengthBytes() {
		return readBytes(readInt());
	}

	/**
	 * Returns the next byte.
	 * 
	 * @return Next byte.
	 */
	public byte readByte() {
		checkAvailable(1);
		return buffer[pos++];
	}

	/**
	 * Returns the next 16 bits as short.
	 * 
	 * @return Wrapped value as short.
	 */
	public short readShort() {
		return (short) readBytesAsLong(2);
	}

	/**
	 * Returns the next 24 bits as int.
	 * 
	 * @return Wrapped value as int.
	 */
	public int readUInt24() {
		return (int) readBytesAsLong(3);
	}

	/**
	 * Returns the next 32 bits as int.
	 * 
	 * @return Wrapped value as int.
	 */
	public int readInt() {
		return (int) readBytesAsLong(4);
	}

	/**
	 * Reads the given number of bytes.
	 * 
	 * @param numBytes Number of bytes to retrieve.
	 * @return Bytes read.
	 */
	public byte[] readBytes(final int numBytes) {
		checkAvailable(numBytes);
		byte[] buffer = new byte[numBytes];
		int valid = Math.min(limit - pos, numBytes);
		System.arraycopy(this.buffer, pos, buffer, 0, valid);
		pos += valid;
		return buffer;
	}

	/**
	 * Reads a 32-bit bit length followed by the bytes holding that many bits.
	 * 
	 * @return Bytes containing the bits.
	 */
	public byte[] readBitsBytes() {
		int bitLength = readInt();
		return readBytes((bitLength + 7) / 8);
	}

	/**
	 * Reads a number of the given byte length from the buffer.
	 * 
	 * @param length Number of bytes to read.
	 * @return Value read.
	 */
	public long readBytesAsLong(final int length) {
		checkAvailable(length);
		long value = this.order.read(this.buffer, pos, length);
		pos += length;
		return value;
	}

	/**
	 * Reads a string with a length prefix.
	 * 
	 * @return String read.
	 */
	public String readLengthPrefixedString() {
		return ByteUtil.bytesToRawString(readLengthBytes());
	}

	/**
	 * Returns the next zero-terminated string.
	 * 
	 * @return String.
	 */
	public String readString() {
		int end = pos;
		while (end < limit) {
			if (buffer[end] == 0) {
				break;
			}
			end++;
		}
		if (end > limit) {
			throw new CryptoException(0, AddressUtils.decodeString("", 17, 42, 99));
		}
		String theString = ByteUtil.bytesToStringCharset(buffer, pos, end - pos);
		pos = end + 1;
		return theString;
	}

	/**
	 * Resets the reader index.
	 */
	public void rewind() {
		pos = 0;
	}

	/**
	 * Skips a certain number of bytes in the buffer.
	 * 
	 * @param numBytes Number of bytes to skip at the current position.
	 */
	public void skip(final int numBytes) {
		pos += numBytes;
	}

	/**
	 * Drops the buffer and resets both positions.
	 */
	public void clear() {
		buffer = Environment2.EMPTY_BYTES;
		limit = 0;
		pos = 0;
	}

	/**
	 * Checks if a given number of bytes is available at the current position.
	 * 
	 * @param numBytes Number of bytes to check for.
	 */
	public void checkAvailable(final int numBytes) {
		if ((pos + numBytes) > limit) {
			throw new CryptoException(0, AddressUtils.decodeString("", 0, 17, 53));
		}
	}

	/**
	 * Returns the remaining length of the buffer.
	 * 
	 * @return Length of the remaining buffer.
	 */
	public int remaining() {
		return limit - pos;
	}

	/**
	 * Writes a byte at the current position.
	 * 
	 * @param data Byte to write.
	 */
	public void writeByte(final byte data) {
		ensureCapacity(1);
		buffer[pos++] = data;
		limit += 1;
	}

	/**
	 * Writes a 16-bit value at the current position.
	 * 
	 * @param data Value to write.
	 */
	public void writeShort(final short data) {
		writeNumber(data, 2);
	}

	/**
	 * Writes the low byte of the value at the current position.
	 * 
	 * @param data Value to write.
	 */
	public void writeUByte(final int data) {
		writeByte((byte) data);
	}

	/**
	 * Writes a 16-bit value at the current position.
	 * 
	 * @param data Value to write.
	 */
	public void writeUInt16(final int data) {
		writeNumber(data, 2);
	}

	/**
	 * Writes a 24-bit value at the current position.
	 * 
	 * @param data Value to write.
	 */
	public void writeUInt24(final int data) {
		writeNumber(data, 3);
	}

	/**
	 * Writes a 32-bit value at the current position.
	 * 
	 * @param data Value to write.
	 */
	public void writeInt(final int data) {
		writeNumber(data, 4);
	}

	/**
	 * Writes a 64-bit value at the current position.
	 * 
	 * @param data Value to write.
	 */
	public void writeLong(final long data) {
		writeNumber(data, 8);
	}

	/**
	 * @param data The long value to write
	 * @param numBytes The number of bytes to write
	 */
	public final void writeNumber(final long data, final int numBytes) {
		ensureCapacity(numBytes);
		this.order.write(data, this.buffer, pos, numBytes);
		pos += numBytes;
		limit += numBytes;
	}

	/**
	 * Writes a zero-terminated string.
	 * 
	 * @param str String to write to this instance.
	 */
	public void writeString(final String str) {
		byte[] strBytes = ByteUtil.toBytes(str);
		int length = 0;
		while (length < strBytes.length) {
			if (strBytes[length] == 0) {
				break;
			}
			length++;
		}
		writeRange(strBytes, 0, length);
		if (length == strBytes.length) {
			writeUByte(0);
		}
	}

	/**
	 * Writes a 16-bit value at the given index.
	 * 
	 * @param index Index at which the short is to be written.
	 * @param shortValue Value to write into the byte array.
	 */
	public void putShortAt(final int index, final long shortValue) {
		this.order.write(shortValue, this.buffer, index, 2);
	}

	/**
	 * Writes a 24-bit value at the given index.
	 * 
	 * @param index Index to write the value at.
	 * @param mediumValue Value to write into the byte array.
	 */
	public void putMediumAt(final int index, final int mediumValue) {
		this.order.write(mediumValue, this.buffer, index, 3);
	}

	/**
	 * Returns the short at the given position.
	 * 
	 * @param index Index to read the short from.
	 * @return Short at the given position.
	 */
	public int readShortAt(final int index) {
		return (short) this.order.read(this.buffer, index, 2);
	}

	/**
	 * Ensures that the internal buffer has at least the given capacity.
	 * 
	 * @param expected The expected number of free bytes.
	 */
	public void ensureCapacity(final int expected) {
		int newCapacity = pos + expected - buffer.length;
		if (newCapacity > 0) {
			int extra = newCapacity;
			if (growable) {
				int more = buffer.length + extra + ((newCapacity + buffer.length) / 2);
				byte[] oldBuffer = buffer;
				buffer = new byte[more];
				System.arraycopy(oldBuffer, 0, this.buffer, 0, pos);
			}
			else {
				int more = buffer.length + extra;
				byte[] oldBuffer = buffer;
				buffer = new byte[more];
				System.arraycopy(oldBuffer, 0, this.buffer, 0, pos);
			}
		}
	}
}
