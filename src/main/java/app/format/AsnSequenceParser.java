/*
 * Parses one element incrementally, choosing a HybridCodec when the first byte is 160 or a
 * StructuredRecord when it is 48. After each call it copies that parser's lengthBytes, length and
 * done into this reader. parse can be called again as more data arrives, and each call appends the
 * bytes it consumed to buffer. Once done, toBytes returns exactly the consumed input, and encodeTo
 * writes through whichever sub-parser was chosen.
 */
package app.format;

public class AsnSequenceParser extends TlvReader
{
  public HybridCodec setParser = null;
  public StructuredRecord sequenceParser = null;
  public boolean started = false;
  public ByteBuilder buffer = new ByteBuilder(0);

  public int parse(byte[] data, int offset)
  {
    if (this.done)
      return offset;
    if ((this.sequenceParser != null) && (this.sequenceParser.done))
      this.sequenceParser = null;
    if ((this.setParser != null) && (this.setParser.done))
      this.setParser = null;
    if (!this.started)
    {
      // With no byte left, nothing is consumed and started stays false, so the next call inspects
      // the first byte again.
      if (offset >= data.length)
      {
        this.buffer.appendRange(data, offset, offset);
        return offset;
      }
      if ((data[offset] & 0xFF) == 160)
        this.setParser = new HybridCodec();
      else if ((data[offset] & 0xFF) == 48)
        this.sequenceParser = new StructuredRecord();
      else
        throw new CryptoException(222, IntTripleFormatter.formatTriple06(487, 64, 75));
      this.started = true;
    }
    int end;
    if (this.setParser != null)
    {
      end = this.setParser.parse(data, offset);
      this.lengthBytes = this.setParser.lengthBytes;
      this.length = this.setParser.length;
      this.done = this.setParser.done;
    } else if (this.sequenceParser != null)
    {
      end = this.sequenceParser.parse(data, offset);
      this.lengthBytes = this.sequenceParser.lengthBytes;
      this.length = this.sequenceParser.length;
      this.done = this.sequenceParser.done;
    } else
    {
      end = offset;
    }
    // Only the range the sub-parser consumed, from offset up to end, is kept.
    this.buffer.appendRange(data, offset, end);
    return end;
  }

  public void encodeTo(BerBuffer output)
  {
    // Calling this before parse has seen a first byte throws CryptoException 226.
    if ((this.sequenceParser == null) && (this.setParser == null))
      throw new CryptoException(226, IntTripleFormatter.formatTriple06(416, 71, 59));
    if (this.sequenceParser != null)
      this.sequenceParser.encodeTo(output);
    else if (this.setParser != null)
      this.setParser.encodeTo(output);
  }

  public byte[] toBytes()
  {
    // Before completion, or if no bytes were buffered, the inherited serialization is used
    // instead.
    if ((!this.done) || (this.buffer.position <= 0))
      return super.toBytes();
    return this.buffer.toByteArray();
  }
}
