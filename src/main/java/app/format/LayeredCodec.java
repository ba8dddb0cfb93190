/*
 * Reads and writes a BER SEQUENCE (tag 48) that holds an object identifier, an optional element
 * with tag 1 and an Int32Node. Parsing is incremental: readContent may return early and be called
 * again, and prefixDone makes sure the presence of the optional element is decided only once.
 */
package app.format;

public class LayeredCodec extends TlvReader {
	public ObjectIdentifier baseCodec = new ObjectIdentifier();
	public TlvReader prefix = new TlvReader();
	public Int32Node suffix = new Int32Node();
	public boolean prefixDone = false;

	public LayeredCodec() {
		this.expectedTag = 48;
		this.prefix.expectedTag = 1;
	}

	@Override
	public void encodeTo(BerBuffer output) {
		// The children are encoded into a temporary buffer first, so the outer tag and length can
		// wrap them; a prefix that is not valid is left out.
		BerBuffer buffer = new BerBuffer();
		this.baseCodec.encodeTo(buffer);
		TlvReader prefixReader = this.prefix;
		if(prefixReader.valid) {
			prefixReader.encodeTo(buffer);
		}

		this.suffix.encodeTo(buffer);
		buffer.tagNumber = this.expectedTag;
		ByteSlice encoded = buffer.encode();
		output.writeEncoded(encoded);
	}

	/**
	 * Returns the position reached. It returns early when a child is unfinished or when the input
	 * ends before the optional element's first byte, so parsing can resume once more data arrives.
	 */
	@Override
	public int readContent(byte[] data, int offset) {
		int position = this.baseCodec.parse(data, offset);
		if(!this.baseCodec.done) {
			return position;
		} else {
			if(!this.prefixDone) {
				if(position >= data.length) {
					return position;
				}

				// The optional prefix element is present when the next byte is 1
				if((data[position] & 255) == 1) {
					this.prefix.valid = true;
				} else {
					this.prefix.valid = false;
				}

				this.prefixDone = true;
			}

			TlvReader prefixReader = this.prefix;
			if(prefixReader.valid) {
				position = prefixReader.parse(data, position);
			}

			position = this.suffix.parse(data, position);
			return !this.suffix.done?position:this.readEndOfContents(data, position);
		}
	}
}
