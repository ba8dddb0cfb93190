/*
 * Incrementally parses and encodes one BER-style tag-length-value element with a single-byte tag.
 * parse can be called again with more data: readHeader fills in tag and length, readContent copies
 * the value, and readEndOfContents consumes the two zero bytes after an indefinite-length element.
 * Each of these returns the offset to resume from and sets done only when finished. Subclasses
 * override readContent and onComplete, and encodeTo supplies the bytes for toNode and toBytes.
 */
package app.format;

public class TlvReader
{
  public int expectedTag = 5;
  public byte[] value = new byte[0];
  public boolean checkTag = true;
  public boolean valid = true;
  public int lengthBytes = 0;
  public int tagByte = 0;
  public int length = 0;
  public boolean indefinite = false;
  public boolean headerRead = false;
  public boolean done = false;

  public int parse(byte[] data, int j) {
    if (this.done) {
      return j;
    }

    if (!this.headerRead) {
      j = readHeader(data, j);
      if (!this.headerRead) {
        return j;
      }
      if (this.checkTag) {
        // Clearing bit 0x20 makes the primitive and constructed forms of a tag compare equal, for
        // example 0x30 against 0x10.
        int mask = this.tagByte & 0xFFFFFFDF;
        int expected = this.expectedTag & 0xFFFFFFDF;
        if (mask != expected)
        {
          throw new CryptoException(222,
                  IntFormatter.stringifyIntTriple(64, 29, 19) + this.expectedTag + IntFormatter.stringifyIntTriple(93, 8, 24) + this.tagByte);
        }
      }
      // A definite length of 0 finishes the element without calling readContent.
      if ((!this.indefinite) && (this.length == 0)) {
        this.done = true;
        onComplete();
        return j;
      }
    }

    j = readContent(data, j);
    if (this.done) {
      onComplete();
    }
    return j;
  }

  public ByteSlice toNode() {
    BerBuffer buffer = new BerBuffer();
    encodeTo(buffer);
    return buffer.encode();
  }

  public int readEndOfContents(byte[] data, int j) {
    if (this.indefinite)
    {
      // Both end-of-contents bytes must be present. With fewer, the method returns without setting
      // done, so a later call retries.
      if (j + 1 < data.length) {
        if ((data[j] & 0xFF) != 0) {
          throw new CryptoException(446, IntFormatter.stringifyIntTriple(101, 15, 60));
        }
        if (readUnsigned(data, j + 1) != 0) {
          throw new CryptoException(446, IntFormatter.stringifyIntTriple(101, 15, 60));
        }
        ++j; ++j;
      }
      else {
        return j;
      }
    }
    this.done = true;
    return j;
  }

  public void adoptTag() {
    this.expectedTag = this.tagByte;
  }

  public void encodeTo(BerBuffer buffer) {
    buffer.writeRaw(this.value, this.expectedTag);
  }

  public void parseAll(byte[] data) {
    parse(data, 0);
    if (!this.done) {
      throw new CryptoException(447, IntFormatter.stringifyIntTriple(0, 13, 84));
    }
  }

  public int readHeader(byte[] data, int j) {
    // Returns j unchanged when fewer than two bytes remain, leaving headerRead false.
    int k = data.length - j;

    int dataLength = 2;
    if (k < 2) {
      return j;
    }
    int pos = j;
    j = pos + 1; this.tagByte = (data[pos] & 0xFF);
    // All five low bits set would mean a multi-byte tag, which is rejected.
    if ((this.tagByte & 0x1F) == 31) {
      throw new CryptoException(305, IntFormatter.stringifyIntTriple(29, 20, 105));
    }
    pos = j;
    j = pos + 1; int lengthByte = readUnsigned(data, pos);
    // A zero tag with a zero length, ignoring bit 0x20, is an end-of-contents marker and finishes
    // the reader with no value.
    boolean endOfContents = ((this.tagByte & 0xFFFFFFDF) == 0) && ((lengthByte & 0xFFFFFFDF) == 0);
    this.done = endOfContents;
    if (endOfContents) {
      return j;
    }
    if ((lengthByte & 0x80) > 0) {
      // In long form the low seven bits count the length bytes: 0 means indefinite length, and
      // more than 4 is rejected. Example: 0x82 0x01 0x00 gives length 256 and lengthBytes 4.
      int m = (byte)(lengthByte & 0xFFFFFF7F);
      this.indefinite = (m == 0);
      if (this.indefinite) {
        this.headerRead = true;
        return j;
      }
      if (m > 4) {
        throw new CryptoException(446, IntFormatter.stringifyIntTriple(49, 15, 125));
      }
      this.length = 0;
      // If not all length bytes are present, the method returns to the tag position so the whole
      // header is read again later.
      if (j + m > data.length) {
        return j - 2;
      }
      for (int n = 0; n < m; n++) {
        int i = this.length << 8;
        pos = j;
        j = pos + 1; this.length = (i | readUnsigned(data, pos));
        dataLength++;
      }
      // A four-byte length with its top bit set overflows int into a negative value and is
      // rejected.
      if (this.length < 0) {
        throw new CryptoException(446, IntFormatter.stringifyIntTriple(49, 15, 125));
      }
    } else {
      this.length = lengthByte;
    }
    this.headerRead = true;
    this.lengthBytes = dataLength;
    return j;
  }

  public int readUnsigned(byte[] data, int offset) {
    return data[offset] & 0xFF;
  }

  public void onComplete() {}

  /**
   * Copies the value only once all of its bytes are available; otherwise it returns the offset
   * unchanged. Indefinite length is not accepted by this base version.
   */
  public int readContent(byte[] data, int dataLength) {
    if (this.indefinite) {
      throw new CryptoException(702, IntFormatter.stringifyIntTriple(13, 16, 58));
    }
    if ((this.headerRead) && (this.length <= data.length - dataLength))
    {
      this.value = ByteUtil.copyRange(data, dataLength, this.length);
      dataLength += this.length;
      this.done = true;
      return readEndOfContents(data, dataLength);
    }
    return dataLength;
  }

  public byte[] toBytes() {
    BerBuffer buffer = new BerBuffer();
    encodeTo(buffer);
    return buffer.encode().data;
  }
}
