/*
 * A frame whose payload holds an int version followed by one flag byte, read and written in the
 * same order.
 */
package app.format;

public class SmallBlock extends FrameRecord {
	public int version = 0;
	public int flags2 = 0;
	
	@Override
	public void parse(byte[] frame) {
		super.parse(frame);
		
		DerReader bb = new DerReader(payload);
		version = bb.readInt();
		// Masking with 0xff keeps flags2 in 0..255.
		flags2 = (int)bb.readByte() & 0xff;
		
	}
	@Override
	public byte[] serialize() {
		
		DerReader bb = new DerReader();
		
			
		bb.writeInt(version);
		bb.writeByte((byte)flags2);



		// versionMajor is set before the base class builds the frame.
		versionMajor = 2;
		payload = bb.toByteArray();
		return super.serialize();
	
	}

}
