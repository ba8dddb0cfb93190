/*
 * DerReader over a whole byte array that uses UnsafeLongAccessor as its word codec.
 */
package app.format;

public class ByteStreamSource extends DerReader
{
  public ByteStreamSource()
  {
  }

  public ByteStreamSource(byte[] data)
  {
    wrap(data, 0, data.length);
  }

  public WordStream createCodec()
  {
    return new UnsafeLongAccessor();
  }
}
