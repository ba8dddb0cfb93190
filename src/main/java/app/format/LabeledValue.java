/*
 * Pairs a value with a prefix; toString joins fixed text, the prefix and the value.
 */
package app.format;

import app.format2.AddressUtils;

public class LabeledValue extends Base {
	public String value;
	public String prefix;
	public LabeledValue() {
		// Starting both fields empty keeps toString and equals from dereferencing null.
		this.value = "";
		this.prefix = "";
	}
	public LabeledValue(String value, String prefix) {
		this.value = value;
		this.prefix = prefix;
	}
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	@Override
	public boolean equals(Object o) {
		// A String argument is compared with value; any other object goes to Base's equals.
		if (o instanceof String) {
			String value2 = (String)o;
			String other;
			if (value2.indexOf("") > 0) {
				value2 = prefix + "" + value2;
				other = prefix + "" + value;
			} else
				other = value;
			return value2.equals(other);
		}
		return super.equals(o);
	}
	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public String toString() {

		StringBuffer ss = new StringBuffer();
		ss.append(AddressUtils.decodeString("", 0, 5, 73));
		// The prefix is left out when it equals a fixed text.
		if (!prefix.equals(AddressUtils.decodeString("", 5, 5, 75))) {
			StringBuilder sb = ConfigLoader.startBuilder("");
			ss.append(sb.append(prefix).toString());
		}
		StringBuilder sb = ConfigLoader.startBuilder("");
		ss.append(sb.append(value).append("").toString());
		return ss.toString();
	}

	
}
