/*
 * Holds an ASN.1 time value as text, read under tag 23 or 24, and turns it into a four-digit-year
 * form with the surrounding 'Z' removed.
 */
package app.format;


public class DateField extends TlvReader {
	public String value2 = "";
	public DateField() {
		expectedTag = 23;
		// With checkTag off the field accepts either time tag; onComplete then records which one
		// arrived.
		checkTag = false;
	}
	public DateField(String date) {
		expectedTag = 23;
		value2 = date;
		checkTag = false;
	}
	@Override
	public void encodeTo(BerBuffer m) {
		m.writeRaw(ByteUtil.toBytes(value2), expectedTag);
	}

	@Override
	public void onComplete() {
		value2 = ByteUtil.bytesToRawString(value);
		// Keeping the tag that was read lets normalizedDate and encodeTo treat a tag 24 value as
		// such.
		expectedTag = tagByte;
	}

	public String normalizedDate() {
		String 
		v15 = "";
		StringBuilder sb;
		// tag 23 with a two-digit year gets its century, tag 24 is taken as is
		if (expectedTag == 23 && value2.length() == 13) {
			// Example: "991231235959Z" (13 chars) has year 99, not below 50, so the century is
			// "19"; year "05" would get "20". Any other tag or length throws CryptoException, and
			// a non-numeric year makes Integer.parseInt throw.
			String time = Integer.parseInt(ByteUtil.substringRange(value2, 0, 2)) < 50 ? "20" : "19";
			sb = ConfigLoader.startBuilder(time);
			v15 = sb.append(value2).toString();
		} else if (expectedTag == 24 && value2.length() == 15) {
			v15 = value2;
		} else
			throw new CryptoException(IntFormatter.stringifyIntTriple(304, 31, 18));
		int firstLegimIdx;
		int lastLegimIdx;
		if (v15.endsWith("")) {
			// strip leading and trailing 'Z'; a value made only of 'Z' stays as it is
			char[] targets = {'\u005a'};
			if (ByteUtil.isEmpty(v15))
				v15 = "";
			else {
				firstLegimIdx = 0;
				for (int row = 0; row < v15.length(); row++) {
					char ch = v15.charAt(row);
					boolean extra = false;
					for (int i = 0; i < targets.length; i++) {
						if (ch == targets[i]) {
							extra = true;
							break;
						}
					}
					if (extra == false) {
						firstLegimIdx = row;
						break;
					}
				}
				lastLegimIdx = v15.length() - 1;
				for (int row = v15.length() - 1; row >= 0; row--) {
					char ch = v15.charAt(row);
					boolean extra = false;
					for (int i = 0; i < targets.length; i++) {
						if (ch == targets[i]) {
							extra = true;
							break;
						}
					}
					if (extra == false) {
						lastLegimIdx = row;
						break;
					}
				}
				// Example: "19991231235959Z" becomes "19991231235959".
				v15 = v15.substring(firstLegimIdx, lastLegimIdx + 1);
			}
		}
		return v15;
	}
}
