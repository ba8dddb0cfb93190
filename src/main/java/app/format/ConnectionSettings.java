/*
 * Holds one HTTP/2 connection's shared state: the peer's settings, the connection-level
 * flow-control counters, the two HPACK tables, the frame output and the queues of log lines and
 * application events. Frames leave through write. Events are appended in order by dispatch and
 * read later from events.
 */
package app.format;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The HTTP/2 connection a FrameHandler's stream belongs to: the settings and flow-control
 * windows (RFC 7540 section 6.5.2, 6.9), the HPACK tables, the output for frames, and the
 * events handed to the application.
 */
public class ConnectionSettings {
	/**
	 * The defaults are the RFC 7540 initial values. The two limits that start at -1 have no value
	 * set.
	 */
	public int headerTableSize = 4096;
	public int enablePush = 1;
	public int maxConcurrentStreams = -1;
	public int initialWindowSize = 65535;
	public int maxFrameSize = 16384;
	public int maxHeaderListSize = -1;
	public int tableSize = 4096;

	public int connectionWindowSize = 65535;
	public int connectionWindowAvailable = 65535;
	public int connectionWindowCredit = 65535;

	public HeaderTable decoderTable = new HeaderTable();
	public HeaderTable encoderTable = new HeaderTable();
	/** Comma-separated names of headers never added to the table. */
	public String sensitiveHeaderNames = "";

	public LogLevel logger = new LogLevel(0);
	public Vector logLines = new Vector();

	/** Where frames are written; by default they are collected in memory. */
	public OutputStream output = new ByteArrayOutputStream();
	/** Events as {Integer event, Object data}: 0 header pair, 1 end of headers, 2 data, 3 end of stream. */
	public Vector events = new Vector();

	public void applyLimit(int maxHeaderListSize) {
		this.maxHeaderListSize = maxHeaderListSize;
	}

	/**
	 * Flushes after every frame so that each one reaches the stream at once. An IOException
	 * becomes a CryptoException carrying it as cause.
	 */
	public void write(byte[] frame) {
		try {
			output.write(frame);
			output.flush();
		} catch (IOException e) {
			throw new CryptoException(e);
		}
	}

	public void dispatch(int event, Object data) {
		events.add(new Object[] {Integer.valueOf(event), data});
	}

	public void log(String text, Object level) {
		// A level that is not a LogLevel, null included, is always logged. Otherwise the line is
		// kept only when its verbosity is at most the logger's, so with logger verbosity 0 a
		// level-2 line is dropped.
		if (!(level instanceof LogLevel) || ((LogLevel) level).verbosity <= logger.verbosity)
			logLines.add(text);
	}

	public void logDetail(String text, LogLevel level) {
		log(text, level);
	}
}
