/*
 * WordStream that reads width bytes at offset through ByteUtil.readLongBE and writes through
 * ByteUtil.writeLongLE.
 */
package app.format;

public class UnsafeLongAccessor extends WordStream
{
  @Override
  public long read(byte[] data, int offset, int width)
  {
    return ByteUtil.readLongBE(data, offset, width);
  }

  @Override
  public void write(long value, byte[] target, int offset, int width)
  {
    ByteUtil.writeLongLE(value, target, offset, width);
  }
}
