/*
 * Holds a label and a suffix; appendWord joins each new word onto the suffix through
 * ConfigLoader.concat, adding a space first only when the suffix is already non-empty.
 */
package app.format;


public class NamePair extends Base {
	public String label = "";
	public String suffix = "";
	public NamePair() {
		this("", "");
	}
	public NamePair(String text1, String text2) {
		label = text1;
		suffix = text2;

	}
	public void appendWord(String word) {
		String part2 = "";
		if (suffix.length() > 0) {
			part2 = ConfigLoader.concat(new StringBuilder(), suffix, " ");
		}
		part2 = ConfigLoader.concat(new StringBuilder(), part2, word);
		suffix = part2;

	}

}
