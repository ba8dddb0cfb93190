/*
 * Reads one file, or a numbered series of files when the path contains a run of '?'. In that case,
 * each time the current file reports nothing available, the next-numbered file is opened, until
 * opening fails. The first file must exist and open, or construction throws CryptoException. All
 * array reads go byte by byte through read().
 */
package app.format;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public class RotatingFileInputStream extends InputStream
{
  public InputStream current;
  public String path = "";
  public boolean rotating = false;
  public int rotationIndex = 0;

  public RotatingFileInputStream(String path)
  {
    this.path = path;
    open(path);
  }

  public int available() throws IOException
  {
    // A zero from available is taken as the end of the current file and triggers the next open.
    if ((rotating) && (current.available() == 0))
      open(this.path);
    if (current == null)
      return 0;
    return current.available();
  }

  public final void open(String path)
  {
    try
    {
      // Closes the previous file before switching; a failure to close raises CryptoException 304.
      if (current != null)
        current.close();
    } catch (IOException e)
    {
      throw new CryptoException(304, IntFormatter2.formatTripleAlt(1448, 20, 61) + path + "\".");
    }
    // Only the open at rotation index 0 treats a missing or unopenable file as an error; later
    // misses end rotation quietly.
    boolean firstFile = (rotationIndex == 0);
    // A run of '?' in the path is replaced by the zero-padded rotation index
    if (path.indexOf("?") > 0)
    {
      rotating = true;
      int start = path.indexOf("?");
      int nonZeroCount = 0;
      for (int i = start; (i < path.length()) && (path.charAt(i) == '?'); i++)
        nonZeroCount++;
      // The index is left-padded with zeros to the width of the run: "log??.txt" with index 7
      // becomes "log07.txt", and index 123 gives "log123.txt" without truncation.
      String rotationString = ConfigLoader.newBuilder("").append(rotationIndex).toString();
      while (nonZeroCount > rotationString.length())
        rotationString = ConfigLoader.concat("0", rotationString);
      // Only the parameter is rewritten; the field keeps the pattern, so each later
      // open(this.path) substitutes the next index.
      path = (path.substring(0, start) + rotationString + path.substring(start + nonZeroCount));
      rotationIndex += 1;
    }
    boolean fileExists = new File(path).exists();
    if ((firstFile) && (!fileExists))
    {
      throw new CryptoException(4, IntFormatter2.formatTripleAlt(1468, 6, 19) + path + IntFormatter2.formatTripleAlt(1474, 17, 81));
    }
    try
    {
      current = new BufferedInputStream(new FileInputStream(path));
    } catch (IOException e)
    {
      if (firstFile)
        throw new CryptoException(4, IntFormatter2.formatTripleAlt(1491, 18, 31) + path + IntFormatter2.formatTripleAlt(1509, 14, 78));
      // After a failed later open, current is null, rotation stops and the index steps back, so
      // read returns -1 and available returns 0.
      current = null;
      rotating = false;
      rotationIndex -= 1;
    }
  }

  public void close() throws IOException
  {
    if (current != null)
      current.close();
  }

  public void mark(int size)
  {
    // mark, reset and skip act only on the file currently open.
    current.mark(size);
  }

  public boolean markSupported()
  {
    return current.markSupported();
  }

  public int read() throws IOException
  {
    // available() may already have advanced to the next file; if that one also reports zero, read
    // advances once more.
    if ((rotating) && (available() == 0))
      open(path);
    if (current == null)
      return -1;
    return current.read();
  }

  public int read(byte[] buffer) throws IOException
  {
    return read(buffer, 0, buffer.length);
  }

  public int read(byte[] buffer, int offset, int length) throws IOException
  {
    Objects.requireNonNull(buffer);
    // offset + length < 0 catches int overflow of the sum.
    if ((offset < 0) || (offset > buffer.length) || (length < 0) || ((offset + length > buffer.length) || (offset + length < 0)))
    {
      throw new IndexOutOfBoundsException();
    }
    if (length == 0)
      return 0;
    // An error or end of stream on the first byte is reported to the caller; after that, end of
    // stream or an IOException returns the count read so far, so 3 bytes left with length 4
    // returns 3.
    int firstByte = read();
    if (firstByte == -1)
    {
      return -1;
    }
    buffer[offset] = ((byte) firstByte);
    for (int i = 1; i < length; i++)
    {
      try
      {
        int nextByte = read();
        if (nextByte != -1)
          buffer[(offset + i)] = ((byte) nextByte);
        else
          return i;
      } catch (IOException e)
      {
        return i;
      }
    }
    return length;
  }

  public void reset() throws IOException
  {
    current.reset();
  }

  public long skip(long bytesToSkip) throws IOException
  {
    return current.skip(bytesToSkip);
  }
}
