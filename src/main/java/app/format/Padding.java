package app.format;

/**
 * Simulates the handling of the padding tag.
 */
public class Padding extends TlvReader {

	// Constructs a padding tag object.
	public Padding() {
		super();
		expectedTag = 0x0004;
	}

	// Contains the implementing tag's content handling.
	@Override
	public int readContent(final byte[] serialData, int offset) {
		done = true;
		return offset + length;
	}
}
