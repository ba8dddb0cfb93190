/*
 * Pairs two TextBuffer parts with a level, 2 by default, and compares keys on all three.
 */
package app.format;

public class CompoundKey extends Base {
	public TextBuffer first = new TextBuffer();
	public TextBuffer second = new TextBuffer();
	public int level = 2;
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	/**
	 * Two keys are equal when both parts match byte for byte and the levels agree; any other type
	 * falls back to Base's equals.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof CompoundKey) {
			CompoundKey kt = (CompoundKey)o;
			if (kt.first.equalsBytes(this.first.toBytes()) && kt.second.equalsBytes(this.second.toBytes()) && kt.level == this.level)
				return true;
			else
				return false;
		} else
			return super.equals(o);
	}
	@Override
	public int hashCode() {
		return super.hashCode();
	}

}
