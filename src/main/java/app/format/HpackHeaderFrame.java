/*
 * Reads and writes an HTTP/2 HEADERS frame. parse unpacks the optional padding and priority fields
 * from the payload and passes the rest to decodeHeaders, which walks the HPACK representations and
 * updates the session's decoder table as it goes. serialize goes the other way: it encodes the
 * FrameHandler's pending headers against the session's encoder table with encodeInt and TrieCodec,
 * then wraps them with the pad and priority fields. Both directions change the shared session
 * tables in place, so header blocks must be handled in the order they arrive.
 */
package app.format;

import java.util.Vector;

/**
 * HTTP/2 HEADERS frame whose header block is HPACK encoded.
 */
public class HpackHeaderFrame extends FrameRecord {

	/**
	 * Optional padding length
	 */
	public int padLength;

	/**
	 * Integer representing the stream this frame is dependent on
	 */
	public int streamDependency;

	/**
	 * Unsigned 8-bit integer weight
	 */
	public int weight;

	/**
	 * Payload for headers
	 */
	public Vector headers; // of NameValuePair

	/**
	 * Supplies the session whose decoder and encoder tables, table size and sensitive-name list
	 * this codec reads and updates, plus the pending headers that serialize writes.
	 */
	public FrameHandler context;

	public static final String[] STANDARD_HEADERS = { StringDecoder.decode(93, 10, 24), //
			StringDecoder.decode(103, 10, 105), //
			StringDecoder.decode(113, 16, 27), //
			StringDecoder.decode(129, 17, 116), //
			StringDecoder.decode(146, 7, 9) };

	/**
	 * Only serialize reads this; when false, names and values are written as raw UTF-8 with a
	 * plain 7-bit length prefix.
	 */
	public boolean useHuffman = true;

	/**
	 * Reads an HPACK prefixed integer from the reader
	 */
	public static int readPrefixInt(DerReader reader, int prefixLength) {
		// A prefix of n bits holds 0 to 2^n-1, and the all-ones value means more bytes follow;
		// with prefixLength 5, maxInt is 31.
		int maxInt = (1 << prefixLength) - 1; // max int in prefix
		int v = reader.readByte() & 0xFF & maxInt; // read from prefix
		if (v < maxInt)
			return v;
		int b;
		int m = 0;
		// Each continuation byte adds 7 bits, lowest group first, while its top bit is set.
		// Example with prefix 5: bytes 1F 9A 0A give 31, then 31 + 26 = 57, then 57 + 10*128 =
		// 1337.
		do {
			b = reader.readByte() & 0xFF;
			// A shift past 28 bits or an addition that would pass Integer.MAX_VALUE throws
			// CryptoException instead of wrapping.
			if (m > 28 || (b & 127) > ((Integer.MAX_VALUE - v) >> m)) {
				throw new CryptoException(1, "HPACK integer exceeds the supported range");
			}
			v += (b & 127) * (1 << m);
			m += 7;
		} while ((b & 128) == 128);
		return v;
	}

	/**
	 * Reads a string literal, decoded with TrieCodec when the high bit of its
	 * length prefix is set
	 */
	public static String readStringLiteral(DerReader reader) {
		final String result;

		// Peeks at the Huffman bit before readPrefixInt consumes the same byte as the top of the
		// 7-bit length prefix.
		boolean isCompressed = ((reader.byteAt(reader.pos) & 0x80) == 128);

		// The length counts encoded bytes, not decoded characters.
		byte[] buf = reader.readBytes(readPrefixInt(reader, 7));

		// Read the string
		if (isCompressed) {
			result = TrieCodec.decode(buf);
		} else {
			result = ByteUtil.bytesToStringNoNull(buf);
		}
		return result;
	}

	/**
	 * Decodes until reader.pos + offset reaches length, so parse passes offset 0 and a length that
	 * stops before the padding. Each representation yields one NameValuePair in arrival order,
	 * except table size updates, which yield none.
	 */
	public static Vector decodeHeaders(byte[] data, int offset, int length, FrameHandler handler) {
		NameValuePair keyval;
		final HeaderTable dynamicHeaders = handler.session.decoderTable;
		String headerName;
		String headerValue;
		Vector headerFields = new Vector();

		DerReader reader = new DerReader(data);
		int currentByte;
		while (reader.pos + offset < length) {
			currentByte = reader.byteAt(reader.pos);

			// Indexed field: a 7-bit index picks both name and value from the table, and nothing
			// is added.
			if ((currentByte & 0x80) == 128) // 1b
			{

				int headerIndex = readPrefixInt(reader, 7);
				headerName = dynamicHeaders.get(headerIndex).name;
				headerValue = dynamicHeaders.get(headerIndex).value;

			} else if ((currentByte & 0x40) == 64) // 01b
			{
				// A zero 6-bit index means a literal name follows; the type byte is consumed first
				// because readStringLiteral must start at a length prefix.
				if (currentByte == 64) // 00b
				{
					currentByte = reader.readByte();
					headerName = readStringLiteral(reader);
				} else {
					headerName = dynamicHeaders.get(readPrefixInt(reader, 6)).name;
				}
				headerValue = readStringLiteral(reader);

				// Incremental indexing: the pair enters the table, which is then trimmed to the
				// limit set by the last size update.
				dynamicHeaders.add(headerName, headerValue);

				dynamicHeaders.trimTo(handler.session.tableSize);
			} else if ((currentByte & 0xF0) == 16) // 0001b
			{
				// 0001 pattern: same layout with a 4-bit index, but the pair is not added to the
				// table.
				if (currentByte == 16) // 0000b
				{
					currentByte = reader.readByte();
					headerName = readStringLiteral(reader);
				} else {
					headerName = dynamicHeaders.get(readPrefixInt(reader, 4)).name;
				}
				headerValue = readStringLiteral(reader);

			} else if ((currentByte & 0xF) == currentByte) // 0000b
			{
				// Reached only for bytes 0 to 15, since 16 to 31 matched the branch above; the
				// pair is likewise not added to the table.
				if (currentByte == 0) // 0000b
				{
					currentByte = reader.readByte();
					headerName = readStringLiteral(reader);
				} else {
					headerName = dynamicHeaders.get(readPrefixInt(reader, 4)).name;
				}
				headerValue = readStringLiteral(reader);

			} else if ((currentByte & 0x20) == 32) // 001b
			{
				// Size update (001 pattern): stores the new limit for later trims, shrinks the
				// table now, and moves on without emitting a header.
				int size = readPrefixInt(reader, 5);
				handler.session.tableSize = size;
				dynamicHeaders.trimTo(size);
				handler.session.log(StringDecoder.decode(236, 60, 82) + size + ".",
						LogLevel.INFO);
				continue;
			} else {
				headerName = "";
				headerValue = "";
			}

			keyval = new NameValuePair(headerName, headerValue);
			headerFields.add(keyval);
		}

		return headerFields;
	}

	/**
	 * Converts an int to a compressed prefixed int
	 */
	public static byte[] encodeInt(int i, int prefixLength) {
		// Values below the prefix maximum fit in one byte; otherwise that byte is all ones and the
		// remainder follows in 7-bit groups, lowest first, with the top bit marking continuation.
		// Example, i 1337, prefix 5: 1F, then 1306 gives 9A (26 + 128) and then 0A. The first byte
		// never uses bits above the prefix, so callers can OR a pattern into it.
		ByteBuilder ret = new ByteBuilder();

		int first_value_max = (1 << prefixLength) - 1; // max int in prefix
		int remainder = i;
		if (remainder >= first_value_max) {
			ret.appendByte((byte) (first_value_max & 0xFF));
			remainder -= first_value_max;
			while (remainder >= 128) {
				ret.appendByte((byte) ((remainder % 128) + 128 & 0xFF));
				remainder /= 128;
			}
		}
		ret.appendByte((byte) (remainder & 0xFF));

		return ret.toByteArray();
	}

	/**
	 * Creates a frame for the given FrameHandler
	 */
	public HpackHeaderFrame(FrameHandler context) {
		// Starts with no padding or priority and an empty header list until parse fills them.
		headers = new Vector();
		this.context = context;
		padLength = 0;
		weight = 0;
		streamDependency = 0;
	}

	@Override
	public void parse(byte[] packedBytes) {
		// super.parse must run first, because it fills payload, size and the flag bits in
		// versionMinor that are read below.
		super.parse(packedBytes);

		DerReader reader = new DerReader(payload);

		// padded flag
		if ((versionMinor & 8) == 8) {
			// A pad length not smaller than size is rejected before it is subtracted from the
			// header block.
			padLength = reader.readByte() & 0xFF;

			if (padLength >= size) {
				throw new CryptoException(1,
						StringDecoder.decode(161, 75, 27));
			}
		}

		// priority flag
		if ((versionMinor & 0x20) == 0x20) {
			// Priority fields: a 4-byte stream dependency followed by a one-byte weight read as 0
			// to 255.
			streamDependency = reader.readInt();
			weight = reader.readByte() & 0xFF;
		}

		// decode the header block, excluding the padding
		byte[] headerBytes = reader.readRemaining();
		// The padding sits at the end of the payload, so shortening the length passed to
		// decodeHeaders leaves it out.
		headers = decodeHeaders(headerBytes, 0, headerBytes.length - padLength, context);
	}

	@Override
	public byte[] serialize() {
		DerReader reader = new DerReader();
		// The padded flag is derived from padLength here, overriding whatever flag parse left.
		if (padLength > 0) {
			reader.writeUByte(padLength);
			versionMinor |= 8;
		} else {
			versionMinor &= ~8;
		}

		// Priority fields are written only if the caller already set the 0x20 flag; unlike
		// padding, this flag is not derived from field values.
		if ((versionMinor & 0x20) == 0x20) {
			reader.writeInt(streamDependency);
			reader.writeUByte(weight);
		}

		// Encode the key-val store
		final boolean useHuffman = this.useHuffman;
		// Encodes the handler's pending headers, not this frame's headers field.
		Vector headersToWrite = context.pendingHeaders;
		final HeaderTable dynamicTable = context.session.encoderTable;
		// read the sensitive header names list
		final String sensitiveHeaders = context.session.sensitiveHeaderNames;
		final String [] sensitiveHeadersList;
		// An empty list string gives no sensitive names rather than one empty name.
		if(sensitiveHeaders.length()>0) {
			sensitiveHeadersList = ByteUtil.splitString(sensitiveHeaders, ",", true);
		} else {
			sensitiveHeadersList = new String [0];
		}
		DerReader headerBuffer = new DerReader();
		byte[] compressedLen;
		String headerName;
		int position;

		// Encode the headers
		for (int i = 0; i < headersToWrite.size(); i++) {
			// Names are lowercased before lookup and encoding, so table matches are by lowercase
			// name.
			headerName = ((NameValuePair) headersToWrite.get(i)).name.toLowerCase();
			String headerValue = ((NameValuePair) headersToWrite.get(i)).value;

			// check if header is "sensitive"
			boolean isSensitive = false;
			for (int ii = 0; ii < sensitiveHeadersList.length; ii++) {
				if (headerName.equalsIgnoreCase(sensitiveHeadersList[ii])) {
					isSensitive = true;
					break;
				}
			}

			// Both searches start at index 1, so entry 0 is never referenced; a full
			// name-and-value match wins over a name-only match.
			position = -1;
			// Find index by name and value
			for (int ii = 1; ii < dynamicTable.entries.size(); ii++) {
				if (((NameValuePair) dynamicTable.entries.get(ii)).name.equals(headerName)
						&& ((NameValuePair) dynamicTable.entries.get(ii)).value.equals(headerValue)) {
					position = ii;
					break;
				}
			}

			if (position == -1) {
				// Find the index by name only
				for (int ii = 1; ii < dynamicTable.entries.size(); ii++) {
					if (((NameValuePair) dynamicTable.entries.get(ii)).name.equals(headerName)) {
						position = ii;
						break;
					}
				}

				if (position != -1) {
					// A sensitive header with a known name uses the 0000 pattern with a 4-bit
					// index, which decodeHeaders reads without adding to the table; others use the
					// 01 pattern with a 6-bit index.
					if (isSensitive) {
						// write index using 4 bit prefix, not added to the table
						compressedLen = encodeInt(position, 4);
						compressedLen[0] &= 0x0F;
					} else {
						// Write using pattern w/ index
						compressedLen = encodeInt(position, 6);
						compressedLen[0] |= 0x40;
					}
					headerBuffer.writeBytes(compressedLen);
				} else {
					// No name match: the type byte carries a zero index, so a literal name
					// follows; 0x00 keeps the pair out of the table and 0x40 adds it.
					if (isSensitive) {
						// literal name, not added to the table
						headerBuffer.writeByte((byte) 0x00);
					} else {
						// literal name, added to the table
						headerBuffer.writeByte((byte) 0x40);
					}

					// We must add name and value
					// Generate name prefix
					if (useHuffman) {
						// The prefix counts TrieCodec output bytes, and the 0x80 bit tells the
						// reader to decode them with TrieCodec.
						byte[] hName = TrieCodec.encode(headerName);
						// Prefix length is 7 bits since huffman is on (bit 8 set)
						int l = hName.length;
						compressedLen = encodeInt(l, 7);

						compressedLen[0] |= 0x80;
						headerBuffer.writeBytes(compressedLen);
						headerBuffer.writeRange(hName, 0, l);
					} else {
						headerBuffer.writeBytes(encodeInt(headerName.length(), 7));
						headerBuffer.writeBytes(ByteUtil.stringToBytesUtf8(headerName));
					}
				}

				// Generate value prefix
				if (useHuffman) {
					byte[] hVal = TrieCodec.encode(headerValue);
					// Prefix length is 7 bits since huffman is on (bit 8 set)
					int fLen = hVal.length;
					final byte[] fLenB = encodeInt(fLen, 7);

					fLenB[0] |= 0x80;
					headerBuffer.writeBytes(fLenB);
					headerBuffer.writeRange(hVal, 0, fLen);
				} else {
					headerBuffer.writeBytes(encodeInt(headerValue.length(), 7));
					headerBuffer.writeBytes(ByteUtil.stringToBytesUtf8(headerValue));
				}

				// add header to dynamic table if not sensitive
				if (!isSensitive) {
					// The encoder table gets the same pair so later headers can reference it; it
					// is capped at 4096 rather than at the session's tableSize.
					dynamicTable.add(headerName, headerValue);
					// limit the table size
					dynamicTable.trimTo(4096);
				}
			} else {
				// Write index using 7 bit prefix for INDEXED
				compressedLen = encodeInt(position, 7);

				// Full match: a single index with the high bit set, and nothing is added to the
				// table.
				compressedLen[0] |= 0x80;
				headerBuffer.writeBytes(compressedLen);
			}
		}

		// payload is headers ...
		byte[] payloadBytes = headerBuffer.toByteArray();

		reader.writeBytes(payloadBytes);

		// write padding if any
		if (padLength > 0) {
			// Padding bytes are zeros.
			reader.writeBytes(new byte[padLength]);
		}

		versionMajor = 1;
		payload = reader.toByteArray();
		return super.serialize();
	}

	/**
	 * Is this the last frame?
	 * 
	 * @return true if the lowest flag bit is set
	 */
	public boolean isEndStream() {
		return (versionMinor & 1) == 1;
	}

}
