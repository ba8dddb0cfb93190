package app.format;

import java.util.Vector;

/**
 * A name-value pair.
 */
public class NameValuePair
{
	public String name = "";
	public String value = "";
	public boolean quoted = false;

	public String label;
	public String hint;

	public NameValuePair(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString()
	{
		return name + "=\"" + value + "\"";
	}

	/**
	 * Searches for the first pair with the specified {@code name}, ignoring case, within a vector of objects.
	 * Should only be called on a vector of {@code NameValuePair} elements.
	 * @param pairs the vector of {@code NameValuePair} objects to search
	 * @param name the name string to look for
	 * @return the value from the first matching pair, or the empty string if no match is found.
	 */
	public static String findValue(Vector pairs, String name)
	{
		// Elements are cast unchecked, so any element that is not a NameValuePair raises
		// ClassCastException.
		for (int i=0; i<pairs.size(); i++) {
			NameValuePair nvp = (NameValuePair) pairs.elementAt(i);
			if (name.equalsIgnoreCase(nvp.name))
				return nvp.value;
		}
		// No match and an empty stored value look the same to callers.
		return "";
	}

	/**
	 * Optionally trims leading and trailing whitespace, and optionally removes one leading
	 * and one trailing quote, from a value string.
	 * @param cc the character array that contains the value string
	 * @param lo index of the first character of the value string within {@code cc}
	 * @param hi index of the first character beyond the value string within {@code cc}
	 * @param trim whether to trim whitespace
	 * @param dequote whether to remove the surrounding quotes
	 * @return the resulting value string
	 */
	public static String extractValue(char[] cc, int lo, int hi, boolean trim, boolean dequote)
	{
		if (trim) {
			while (lo < hi && Character.isWhitespace(cc[lo]))
				lo++;
			while (hi > lo && Character.isWhitespace(cc[hi - 1]))
				hi--;
		}
		if (dequote) {
			// Only one quote is taken from each end, and the two ends are checked on their own, so
			// an unbalanced quote is still removed.
			if (lo < hi && cc[lo] == '"') lo++;
			if (lo < hi && cc[hi - 1] == '"') hi--;
		}
		return new String(cc, lo, hi - lo);
	}
}
