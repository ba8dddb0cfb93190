/*
 * Reads and writes a constructed element with tag 48 that holds three parts in fixed order: a
 * prefix, a body group and a codec trailer. Parsing can resume, because each part keeps its own
 * progress. Encoding nests the parts inside an outer buffer.
 */
package app.format;

public class CompositeTlvReader extends TlvReader
{
  public CipherVariant prefix = new CipherVariant();
  public ElementGroup body = new ElementGroup();
  public CodecPipeline trailer;

  public CompositeTlvReader() {
    this.expectedTag = 48;
    this.trailer = new CodecPipeline(null);
  }

  @Override
  public void encodeTo(BerBuffer buffer) {
    BerBuffer inner = new BerBuffer();
    inner.writeLengthPrefixed(this.prefix.value3, this.prefix.expectedTag);
    this.body.encodeTo(inner);
    this.trailer.encodeTo(inner);
    inner.tagNumber = this.expectedTag;
    buffer.writeEncoded(inner.encode());
  }

  @Override
  public int readContent(byte[] data, int j) {
  	// Each child returns its current offset when it is not finished. Stopping there leaves the
  	// later parts untouched, so a later call with more data resumes in order.
  	int i = this.prefix.parse(data, j);
    if (!this.prefix.done) {
      return i;
    }
    j = this.body.parse(data, i);
    if (!this.body.done) {
      return j;
    }
    i = this.trailer.parse(data, j);
    if (!this.trailer.done) {
      return i;
    }
    return readEndOfContents(data, i);
  }
}
