/*
 * Carries one integer in a FrameRecord payload, DER-encoded by serialize and read back by parse
 * once the base frame has filled payload.
 */
package app.format;

public class ResetFrame extends FrameRecord {
	public int value;

	public void parse(byte[] value) {
		super.parse(value);
		DerReader derReader = new DerReader(payload);
    	this.value = derReader.readInt();
	}
	
	public ResetFrame() {
		value = 0;
	}
	
	public byte[] serialize() {
    	DerReader derWriter = new DerReader();
    	derWriter.writeInt(value);
    	// Version 3 is set before the base class serializes the frame.
    	super.versionMajor = 3;
    	this.payload = derWriter.toByteArray();
		return super.serialize();
	}
}
