/*
 * Inflates zlib data. The two-byte header is checked at construction, or before the first read
 * when checkHeader is false. Every decompressed chunk returned by read updates an Adler-32
 * checksum, and finishBlock compares the four trailing stream bytes with it, throwing
 * CryptoException 127 on any mismatch.
 */
package app.format;

import java.io.IOException;
import java.io.InputStream;

public class ZlibInputStream extends VerifyingInputStream
{
  public Adler32Checksum checksum = new Adler32Checksum();
  public boolean headerChecked = false;

  public ZlibInputStream(InputStream in, boolean checkHeader) throws IOException
  {
    super(in, new InflateState(), 4096);
    if (checkHeader)
      readZlibHeader();
  }

  public void finishBlock()
  {
    byte[] checksumBytes = readExact(4);
    byte[] calculatedBytes = checksum.toBytes();
    for (int i = 0; i < checksumBytes.length; i++)
      if (checksumBytes[i] != calculatedBytes[i])
        throw new CryptoException(127, TripleFormatter.composeTriple(207, 35, 112));
  }

  public void readZlibHeader() throws IOException
  {
    int byte1 = source.read();
    if (byte1 == -1)
      throw new IOException(TripleFormatter.composeTriple(0, 27, 12));
    int byte2 = source.read();
    if (byte2 == -1)
      throw new IOException(TripleFormatter.composeTriple(27, 27, 67));
    // The method field must be 8 (deflate), and CMF above 127 means a window larger than zlib
    // allows.
    if ((byte1 & 0xF) != 8)
      throw new IOException(TripleFormatter.composeTriple(54, 67, 109));
    if (byte1 > 127)
      throw new IOException(TripleFormatter.composeTriple(121, 29, 126));
    // A set preset-dictionary bit is rejected.
    if ((byte2 & 0x20) == 32)
      throw new IOException(TripleFormatter.composeTriple(150, 31, 118));
    // CMF*256 + FLG must be divisible by 31: 0x78 0x9C gives 30876 = 31 * 996, which passes.
    if ((((byte1 << 8) + byte2) % 31) != 0)
      throw new IOException(TripleFormatter.composeTriple(181, 26, 117));
    // The two header bytes count toward bytesRead, and headerChecked stops read from checking them
    // again.
    this.bytesRead += 2L;
    this.headerChecked = true;
  }

  public int read(byte[] buffer, int offset, int length) throws IOException
  {
    if (!headerChecked)
      readZlibHeader();
    int count = super.read(buffer, offset, length);
    // Only bytes actually returned are hashed; -1 at end of stream adds nothing.
    if (count > 0)
    {
      checksum.update(buffer, offset, count);
    }
    return count;
  }
}
