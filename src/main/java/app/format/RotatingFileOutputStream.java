package app.format;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

public class RotatingFileOutputStream extends OutputStream {
	public OutputStream out=null;
	public boolean append=false;
	public String path="";
	// Maximum size of each file before rolling over. 0 is unlimited.
	public long maxBytes=0;
	// Number of bytes written to the current file
	public long bytesWritten=0;
	// Current numbering of rotating files
	public int fileIndex=0;

	public RotatingFileOutputStream(String path, long maxBytes, boolean append) {
		this.maxBytes = maxBytes;
		this.path = path;
		this.append = append;
		openFile(path);
	}

	public final void openFile(String path) {
		try {
			if (out!=null) out.close();
		} catch (IOException e) {
			throw new CryptoException(304,IntFormatter2.formatTripleAlt(1343,20,78) +path+"\".");
		}
		bytesWritten = 0;
		if (maxBytes>0&&path.indexOf("?")>0) {
			int start=path.indexOf("?");
			int count=0;
			int index=start;
			while (index<path.length()&&path.charAt(index)=='?') {
				index++;
				count++;
			}
			StringBuilder indexLeader= ConfigLoader.newBuilder("");
			indexLeader.append(fileIndex);
			String index1=indexLeader.toString();
			// Pad the number with leading zeros to the width of the '?' run
			while (count>index1.length()) {
				index1=ConfigLoader.concat("0", index1);
			}
			path=path.substring(0,start)+index1+path.substring(start+count);
			fileIndex++;
		}
		File file= new File(path);
		boolean exists=file.exists();
		if (!append&&exists) {
			throw new CryptoException(8,IntFormatter2.formatTripleAlt(1363,6,104) +path+
					IntFormatter2.formatTripleAlt(1369,39,18)
			);
		}
		try {
			out=new BufferedOutputStream(new FileOutputStream(path, append));
		} catch (IOException e) {
			throw new CryptoException(3,IntFormatter2.formatTripleAlt(1408,20,115) +path+"\".");
		}
	}

	/**
	 * Closes the output stream
	 *
	 * @exception IOException if fails
	 */
	@Override
	public void close() throws IOException {
		out.close();
	}

	/**
	 * Flushes the output stream
	 *
	 * @exception IOException if fails
	 */
	@Override
	public void flush() throws IOException {
		out.flush();
	}

	/**
	 * Writes a byte to the output stream. If the max is reached then a new
	 * output stream will be opened
	 *
	 * @param b
	 *            the byte to write
	 */
	@Override
	public void write(int b) {
		// Roll over file if max exceeded
		if (maxBytes>0&&bytesWritten>=maxBytes) openFile(path);
		try {
			out.write(b);
		} catch (IOException e) {
			throw new CryptoException(3,ConfigLoader.appendTo(new StringBuilder().append(IntFormatter2.formatTripleAlt(1428,20,108)),path, "\"."));
		}
		bytesWritten++;
	}

	/**
	 * Writes the byte array to the output stream
	 *
	 * @param b
	 *            the byte array to write
	 * @exception IOException
	 *                if fails
	 */
	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	/**
	 * Writes the byte array to the output stream
	 *
	 * @param b
	 *            the byte array to write
	 * @param off
	 *            the start offset of the data
	 * @param len
	 *            the number of bytes to write
	 * @exception IOException
	 *                if fails
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		Objects.requireNonNull(b);
		if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
			throw new IndexOutOfBoundsException();
		}else if (len == 0) {
			return;
		}
		// Write the requested length
		while (len > 0) {
			int availableLength = len;
			// If max is set then trim the length to fit in the current file
			if (maxBytes>0) {
				availableLength =(int) Math.min(len, maxBytes - bytesWritten);
			}
			out.write(b, off, availableLength);
			off += availableLength;
			len -= availableLength;
			bytesWritten += availableLength;
			// Roll over to the next file at the max
			if (maxBytes>0&&bytesWritten>=maxBytes) {
				openFile(path);
			}
		}

	}
}
