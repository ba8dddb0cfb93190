/*
 * Abstract destination that accepts whole byte arrays through a single write method.
 */
package app.format;

public abstract class ByteSink {

	public abstract void write(byte[] bytes);
}
