/*
 * Decompresses a stream named by an encoding and can optionally collect and strip a gzip or
 * two-byte zlib header first; it can also gzip-compress a byte array and a stream into memory.
 * setEncoding must run before inflate, because it creates the output buffer, the 64 KiB chunk and
 * either the Decompressor or the InflateState according to useZlib. For that reason useZlib has to
 * be set before setEncoding. inflate buffers input until a full header is present, then hands the
 * remainder to the chosen inflater and collects its output chunk by chunk.
 */
package app.format;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

public class GzipInflater
{
	/**
	 * Chooses between the Decompressor wrapper and the InflateState decoder. It is read when
	 * setEncoding builds the inflater and again on every inflate call.
	 */
	public boolean useZlib = true;
	public InflateState rawInflater = null;
	public Decompressor zlibInflater = null;
	/**
	 * Non-null only while a gzip header is still being collected. It is set to null once the
	 * header has been skipped.
	 */
	public ByteBuilder gzipBuffer = null;
	public ByteBuilder outputBuffer = null;
	public byte[] chunk = null;
	public String encoding = null;
	public InputStream compressedInput = null;
	public boolean passThrough = false;
	/**
	 * Non-null only while a two-byte zlib header is still being collected. It is cleared after the
	 * first use.
	 */
	public ByteBuilder zlibBuffer = null;

	public void reset() {
		this.rawInflater = null;
		this.zlibInflater = null;
		this.gzipBuffer = null;
		if (this.outputBuffer != null) {
			this.outputBuffer.reset();
		}
		this.encoding = null;
		this.compressedInput = null;
		this.zlibBuffer = null;
	}

	/**
	 * Writes srcData and then everything read from srcStream into one gzip stream, so both sources
	 * end up in a single member. The read loop stops when read returns 0 or -1.
	 */
	public InputStream gzipCompress(byte[] srcData, InputStream srcStream) throws IOException {
		this.compressedInput = null;
		ByteArrayOutputStream destBuffer = new ByteArrayOutputStream();
		GZIPOutputStream gzipStream = new GZIPOutputStream(destBuffer);
		if ((srcData != null) && (srcData.length > 0)) {
			gzipStream.write(srcData, 0, srcData.length);
		}
		if (srcStream != null) {
			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = srcStream.read(buffer, 0, 4096)) > 0) {
				gzipStream.write(buffer, 0, bytesRead);
			}
		}
		gzipStream.finish();
		gzipStream.close();
		// The result is also kept in compressedInput, replacing any earlier stream.
		this.compressedInput = new ByteArrayInputStream(destBuffer.toByteArray());
		return this.compressedInput;
	}

	public void setEncoding(String encoding) {
		// Names other than the two recognised ones leave all state unchanged, including encoding.
		if (encoding.equals(IntFormatter.formatInts2(10193 ,4, 14)) ||
				encoding.equals(IntFormatter.formatInts2(10197 ,7, 19))) {
			// Each of two further names turns on buffering of one header kind before inflating.
			this.gzipBuffer = (encoding.equals(IntFormatter.formatInts2(10204 ,4, 104))
					? new ByteBuilder() : null);

			this.zlibBuffer = (encoding.equals(IntFormatter.formatInts2(10208 ,7, 11))
					? new ByteBuilder() : null);

			if (this.chunk == null) {
				this.chunk = new byte[65536];
			}

			if (this.outputBuffer == null) {
				this.outputBuffer = new ByteBuilder(65536);
			} else {
				this.outputBuffer.reset();
			}

			if (this.useZlib) {
				this.zlibInflater = new Decompressor();
			} else {
				this.rawInflater = new InflateState();
			}

			this.encoding = encoding;
		}
	}

	public void setPassThrough(boolean passThrough) {
		this.passThrough = passThrough;
	}

	public boolean isPassThrough() {
		return this.passThrough;
	}

	public boolean inflate(byte[] data, int offset, int length) {
		byte[] gzipData;
		int pos;
		// Header bytes may arrive split across calls. Input is appended and false is returned
		// until enough bytes exist, and the next call parses again from the start of the buffer.
		if (this.gzipBuffer != null) {
			this.gzipBuffer.appendRange(data, offset, length);
			gzipData = this.gzipBuffer.toByteArray();
			int headerLength = 3;
			if (headerLength > gzipData.length) {
				return false;
			}
			// Bytes 31 and 139 form the gzip magic, and 8 is the deflate method; anything else is
			// rejected.
			if (gzipData[0] != 31 ||
					(gzipData[1] & 0xFF) != 139 ||
					gzipData[2] != 8) {
				throw new CryptoException(102, IntFormatter.formatInts2(10215 ,27, 117));
			}
			headerLength = 10;
			if (headerLength > gzipData.length) {
				return false;
			}
			int flags = gzipData[3] & 0xFF;

			// Flag bits 0x20, 0x40 and 0x80 are reserved, so any of them being set is an error.
			if ((flags & 0xE0) != 0) {
				throw new CryptoException(102, IntFormatter.formatInts2(10242 ,27, 111));
			}
			if ((flags & 4) != 0) {
				headerLength = 12;
				if (headerLength > gzipData.length) {
					return false;
				}
				if ((gzipData[10] & 0xFF) == 255) {
					throw new CryptoException(102, IntFormatter.formatInts2(10269 ,27, 37));
				}
				if ((gzipData[11] & 0xFF) == 255) {
					throw new CryptoException(102, IntFormatter.formatInts2(10296 ,27, 69));
				}
				// The extra-field length is little-endian. For example, bytes 0x10 0x01 give 16 +
				// 256 = 272 bytes to skip after the 12-byte prefix.
				int extraLen = (gzipData[10] & 0xFF) + ((gzipData[11] & 0xFF) << 8);
				if (headerLength + extraLen > gzipData.length) {
					return false;
				}
				for (int k = 0; k < extraLen; k++) {
					headerLength++;
				}
			}
			// The name and comment fields end with a zero byte. The check after each loop also
			// requires at least one byte beyond the terminator.
			if ((flags & 8) != 0) {
				while (headerLength < gzipData.length) {
					byte b = gzipData[headerLength];
					headerLength++;
					if (b == 0) {
						break;
					}
				}
				if (headerLength >= gzipData.length) {
					return false;
				}
			}
			if ((flags & 0x10) != 0) {
				while (headerLength < gzipData.length) {
					byte b = gzipData[headerLength];
					headerLength++;
					if (b == 0) {
						break;
					}
				}
				if (headerLength >= gzipData.length) {
					return false;
				}
			}
			// The two-byte header checksum is skipped without being verified.
			if ((flags & 2) != 0) {
				if (headerLength + 2 > gzipData.length) {
					return false;
				}
				headerLength++;
				headerLength++;
			}
			// Both header buffers are dropped, so later calls feed data straight to the inflater.
			data = ByteUtil.copyRange(gzipData, headerLength, gzipData.length - headerLength);
			offset = 0;
			length = data.length;
			this.gzipBuffer = null;
			this.zlibBuffer = null;
		}
		if (this.zlibBuffer != null)
		{
			this.zlibBuffer.appendRange(data, offset, length);
			if (this.zlibBuffer.position < 2) {
				return false;
			}
			pos = this.zlibBuffer.byteAt(0) & 0xFF;
			int flg = this.zlibBuffer.byteAt(1) & 0xFF;
			// A first byte of 120 followed by one of these check bytes, for example 0x78 0x9C, is
			// treated as a zlib header and cut off. Otherwise the buffered bytes are passed on
			// whole.
			if ((pos == 120) &&
					((flg == 1) || (flg == 94) || (flg == 156) || (flg == 218)))
			{
				data = this.zlibBuffer.copyFrom(2);
			} else {
				data = this.zlibBuffer.toByteArray();
			}
			offset = 0;
			length = data.length;
			this.zlibBuffer = null;
		}
		// Output from earlier calls is discarded, so each call returns only what this input
		// yields.
		this.outputBuffer.clear();
		if (this.useZlib) {
			this.zlibInflater.inflater.setInput(data, offset, length);
			// Inflates into the chunk repeatedly until the inflater reports finished, produced
			// nothing in the last round, or has no input left.
			do
			{
				pos = this.zlibInflater.inflate(this.chunk, 0, this.chunk.length);
				this.outputBuffer.appendRange(this.chunk, 0, pos);
			} while ((this.zlibInflater.inflater.finished() ||
					(this.zlibInflater.lastCount == 0)
					? 0 : this.zlibInflater.inflater.getRemaining()) > 0);
		} else
		{
			this.rawInflater.setInput(data, offset, length);
			// Keeps draining while the window still holds output, or while bits remain and the
			// stream is not finished.
			do
			{
				int count = this.rawInflater.decompress(this.chunk, 0, this.chunk.length);
				this.outputBuffer.appendRange(this.chunk, 0, count);
			} while (this.rawInflater.window.count > 0 || !this.rawInflater.bits.isEmpty() && !this.rawInflater.finished());
		}
		return true;
	}

	public void setUseZlib(boolean useZlib) {
		this.useZlib = useZlib;
	}

	public boolean isUseZlib() {
		return this.useZlib;
	}
}
