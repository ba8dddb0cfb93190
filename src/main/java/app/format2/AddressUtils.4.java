package app.format2;
import java.util.Vector;
import app.format.NamePair;
import app.util.ConfigLoader;

public class AddressUtils {

	public static void parseEntries(Vector vector, String content) {
		vector.clear();
		if (content == null || content.length() == 0) {
			return;
		}
		int i = 0;
		while (i < content.length()) {
			String line = "";
			// join a line with the folded lines that follow it
			while (i < content.length()) {
				int foundIndex = content.indexOf("\r\n", i);
				if (foundIndex == -1) {
					//no line breaks left
					foundIndex = content.length();
					line = ConfigLoader.builderOf(line).append(content.substring(i)).toString();
					i = foundIndex;
					break;
				}
				line = ConfigLoader.builderOf(line).append(content.substring(i, foundIndex)).toString();
				i = foundIndex + 2;
				
				if (i == content.length())
					break;
				if (!isWhitespace(content.charAt(i)))
					break;
				line = ConfigLoader.concat(line, "\r\n");
			}
			if (line.length() == 0)
				continue;
			// find the first colon outside quotes
			int colonIndex = 0;
			boolean inQuotes = false;
			while (colonIndex < line.length()) {
				char ch = line.charAt(colonIndex);
				if (ch == '"')
					inQuotes = !inQuotes;
				if (ch == ':' && !inQuotes)
					break;
				colonIndex++;
			}
			if (colonIndex >= line.length())
				continue;
			int valueStart = colonIndex + 1;
			String name = line.substring(0, colonIndex).trim();
			for (; valueStart < line.length() && isWhitespace(line.charAt(valueStart)); valueStart++);
			String value = line.substring(valueStart).trim();
			if (name.length() == 0) {
				((NamePair) vector.lastElement()).appendWord(value);
			} else {
				vector.addElement(new NamePair(name, value));
			}
		}
	}
	
	public static String formatTriple(int code, int size, int subCode) {
		return decodeString("", code, size, subCode);
	}
}
