/*
 * Wraps a single int; the three shared constants carry levels 0, 1 and 2, and other instances can
 * hold any verbosity.
 */
package app.format;

/**
 * Log level of an HTTP/2 connection's messages; as a connection's logger, verbosity is the
 * highest level it keeps.
 */
public class LogLevel {
	public static final LogLevel STATUS = new LogLevel(0);
	public static final LogLevel INFO = new LogLevel(1);
	public static final LogLevel DETAIL = new LogLevel(2);

	public int verbosity;

	public LogLevel(int verbosity) {
		this.verbosity = verbosity;
	}
}
