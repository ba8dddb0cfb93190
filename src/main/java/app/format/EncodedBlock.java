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
		
		ByteCursor sr = new ByteCursor(this.payload);

		encoded = sr.readRemaining();

		items = HpackHeaderFrame.decodeHeaders(encoded, 0, size, context);
	}
	@Override
	public byte[] serialize() {
		
		ByteCursor sw = new ByteCursor();
		

		sw.writeBytes(encoded);
		versionMajor = 9;
		payload = sw.toByteArray();
		return super.serialize();
	
	}

}
