/*
 * A frame whose payload is a header block, decoded into items through the shared FrameHandler
 * context.
 */
package app.format;

import java.util.Vector;

public class EncodedBlock extends FrameRecord {

	public FrameHandler context = null;
	public byte[] encoded = null;
	public EncodedBlock(FrameHandler context) {
		this.context = context;
	}
	public Vector items = new Vector();
	@Override
	public void parse(byte[] frame) {
		super.parse(frame);
		
		DerReader sr = new DerReader(this.payload);

		// The raw bytes are kept so serialize can write them back; serialize does not re-encode
		// items.
		encoded = sr.readRemaining();

		items = HpackHeaderFrame.decodeHeaders(encoded, 0, size, context);
	}
	@Override
	public byte[] serialize() {
		
		DerReader sw = new DerReader();
		

		sw.writeBytes(encoded);
		// versionMajor is set before the base class builds the frame.
		versionMajor = 9;
		payload = sw.toByteArray();
		return super.serialize();
	
	}

}
