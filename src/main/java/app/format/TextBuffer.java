/*
 * Wraps a StringBuffer as a mutable text value with C-style helpers: assignment and appending from
 * strings, byte arrays, numbers and a printf-like format, plus parsing, comparison and a hex dump.
 * Bytes and chars map one to one through byteToChar and stringToBytes, so values 0 to 255
 * round-trip and chars above 255 lose their high bits. Most mutators return 0 rather than a
 * status, and many route through assign, which replaces the whole content.
 */
package app.format;

public class TextBuffer {
	public StringBuffer buffer = new StringBuffer();

	/**
	 * Copies the other buffer's full text by passing its own length to setPrefix.
	 */
	public int copyFrom(TextBuffer other) { return setPrefix(other.asString(), other.length()); }
	public String asString() {
		return buffer.toString();
	}

	public String substringFrom(int index) {
		// An index outside the content yields an empty string instead of an exception.
		return index < 0 || index >= this.length() ? "" : buffer.substring(index);
	}

	public static char byteToChar(byte b) {
		// Maps a signed byte into 0 to 255; for example, -1 becomes 255, which is char U+00FF.
		int ib = (b < 0) ? 256 + b : b;
		return (char) ib;
	}

	public static String repeat(char c, int length) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < length; i++) {
			builder.append(c);
		}
		return builder.toString();
	}

	/**
	 * An index past the end returns '\0'; a negative index still throws from charAt.
	 */
	public char charAt2(int index) { return index >= this.length() ? '\0' : asString().charAt(index); }

	/**
	 * Truncates or space-pads to exactly targetLength; the result is always 0.
	 */
	public int padTo(int targetLength) {
		if (this.length() == targetLength) return 0;
		if (this.length() > targetLength) {
			// Calls this class's substring, which replaces the content.
			this.substring(0, targetLength);
		} else {
			int length = this.length();
			for (int i = length; i < targetLength; i++) {
				this.appendChar(' ');
			}
		}
		return 0;
	}

	public void clear() {
		int length = buffer.length();
		for (int i = 0; i < length; i++) {
			buffer.setCharAt(i, '\0');
		}
		buffer.delete(0, length);
	}

	public int indexOf(String str) { return buffer.indexOf(str); }

	public int appendPrefix(String value, int length) {
		// A length of zero or less appends nothing; a length beyond value throws from substring.
		if (length            > 0) buffer.append(value.substring(0, length));
		return 0;
	}

	public int setPrefix(String value, int length) {
		if (value == null) value = "";
		// A negative length leaves the content unchanged; a null value acts as empty, so any
		// positive length then throws.
		if (length                  >= 0) { assign(value.    substring(0, length)); }
		return 0;
	}

	public int indexOfChar(char ch) { return buffer.indexOf("" + ch); }

	public int replaceAll(String find, String replace) {
		if ((find == null) || find.length() == 0) return 0;
		if (replace == null) replace = "";
		int index = 0;
		// Scans left to right and resumes after the inserted text, so a replacement containing
		// find is not rescanned: replacing "a" with "ba" in "aa" gives "baba".
		while (index >= 0) {
			index = buffer.indexOf(find, index);
			if (index >= 0) {
				buffer.replace(index, index + find.length(), replace);
				index += replace.length();
			}
		}
		return 0;
	}

	public boolean contentEquals(String text) {
		if (text == null) text = "";
		return asString().equals(text);
	}

	/**
	 * Null resets; a negative length leaves the content as it is; a length past the array is
	 * clipped by bytesToString.
	 */
	public int setFromBytes(byte[] value, int length) { if (value == null) reset(); else { if (length >= 0) assign(bytesToString(value, 0, length)); } return 0; }

	public byte[] bytesFrom(int index) { return (index < 0 || index >= this.length()) ? null : stringToBytes(substringFrom(index)); }

	public static String bytesToString(byte[] data, int offset, int length) {
		StringBuffer buffer = new StringBuffer();
		// Stops at the array end: 3 bytes with offset 1 and length 5 yield 2 chars.
		for (int i = offset; (i < offset + length) && (i < data.length); i++) {
			buffer.append(byteToChar(data[i]));
		}
		return buffer.toString();
	}

	/**
	 * The cast keeps only the low 8 bits of each char.
	 */
	public static byte[] stringToBytes(String text) { byte[] bytes = new byte[text.length()]; for (int i = 0; i < text.length(); i++) { bytes[i] = (byte) text.charAt(i); } return bytes; }

	public long toLong() {
		long result = 0;
		String value = asString();
		if ((value == null) || (value.   length() == 0)) return result;
		long sign = 1;
		int index = 0;
		if ('-' == value.charAt(0)) { sign = -1; index = 1; }
		// Reads an optional leading '-' and then digits up to the first non-digit: "-12ab" gives
		// -12, while "+5" and "abc" give 0.
		for (; index < value.length() && (value.charAt(index) >= '0' && value.charAt(index) <= '9'); index++) { result = result * 10 + (value.charAt(index) - '0'); }
		result *= sign;
		return result;
	}

	/**
	 * Same parsing rules as toLong, accumulated in an int.
	 */
	public int toInt() {
		int result = 0;
		String str = asString();
		if ((str == null) || (str.      length() == 0)) return result;
		int sign = 1;
		int index = 0;
		if ('-' == str.charAt(0)) { sign = -1; index = 1; }
		for (; index < str.length() && (str.  charAt(index) >= '0' && str.  charAt(index) <= '9'); index++) { result = result * 10 + (str.  charAt(index) - '0'); }
		result *= sign;
		return result;
	}

	public int setBytes(byte[] data) { if (data == null) reset(); else { assign(bytesToString(data, 0, data.length)); } return 0; }

	public int substring(int beginIndex, int endIndex) { assign(buffer.substring(beginIndex, endIndex)); return 0; }

	/**
	 * Removes only space characters: leading ones by cutting the front, trailing ones by
	 * truncating through padTo.
	 */
	public int trim() {
		int spaceCount = 0;
		while (charAt2(spaceCount) == ' ') spaceCount++;
		assign(buffer.substring(spaceCount >     length() ? length() : spaceCount));
		spaceCount = length(); while (spaceCount       >        0 && charAt2(spaceCount - 1) == ' ') spaceCount--;
		padTo(spaceCount);
		return 0;
	}

	public int appendByte(byte position) { buffer.append(byteToChar(position)); return 0; }

	public int appendBytesPrefix(byte[] value, int length) { if (length       > 0) buffer.append(bytesToString(value, 0, length)); return 0; }

	/**
	 * Positions past the end are space-padded first: "ab" with position 4 and byte 0x41 becomes
	 * "ab  A".
	 */
	public int setByteAt(int position, byte value) { if (this.length() <= position) padTo(position + 1); buffer.setCharAt(position, byteToChar(value)); return 0; }

	public int reset() { buffer.setLength(0); return 0; }

	public int appendEncoded(byte[] value, int offset, int length) {
		byte[] beta = ByteUtil.transformWithFlags(8, value, offset, length, true);
		append(ByteUtil.bytesToRawString(beta));
		return 0;
	}

	public int appendFormatted(String base, Object... args) { append(format(base, args)); return 0; }

	public int setFormatted(String base, Object... args) { assign(format(base, args)); return 0; }

	/**
	 * Formats 16 bytes per line: the line's start offset from ByteUtil.intToHex, two spaces, then
	 * a copy of a template line with hex pairs at three columns per byte and printable text from
	 * column 51.
	 */
	public int appendHexDump(byte[] data) {
		if (data == null) return 0;
		int length = data.length;
		if (data.length != 0) {
			byte[] hexDigits = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65, 66, 67, 68, 69, 70};
			byte[] template = ByteUtil.toBytes(TextFormatter.formatTripleE(0, 67, 44));
			byte[] line = ByteUtil.copyRange(template, 0, template.length);
			// Rounds the count up to whole lines: 20 bytes give 32, so there are two lines and the
			// second fills only 4 columns.
			int total = (length + 15) / 16 * 16;
			int index = 0;
			while (index < total) {
				// 16 bytes per line: hex pairs first, printable text from column 51
				int column = 0;
				while (column < 16) {
					if (index < length) {
						byte b = data[index];
						int hexPos = column * 3;
						int textPos = column + 51;
						line[hexPos] = hexDigits[(b & 0xff) >> 4];
						line[hexPos + 1] = hexDigits[b & 0xf];
						// Bytes outside 32 to 126, including every negative byte, show as '.'.
						if (b < 32 || b > 126) b = 46;
						line[textPos] = b;
					}
					column++;
					index++;
				}
				if (!ByteUtil.isEmpty("")) append("");
				// index has already moved 16 past the line start, so this is the offset of the
				// line just filled.
				append(ByteUtil.intToHex(index - 16, 4, true));
				append("  ");
				append(ByteUtil.bytesToRawString(line));
				// CRLF goes only between lines, never after the last one.
				if (index < length) append("\r\n");
				// A fresh template copy keeps bytes from the previous line out of the unused
				// columns of a short last line.
				line = ByteUtil.copyRange(template, 0, template.length);
			}
		}
		return 0;
	}


	/**
	 * Interprets a printf-like format: each spec takes at most one flag from - + space # 0, an
	 * optional width and precision, an optional length modifier, and a conversion, consuming args
	 * in order. The length modifier is only checked against the conversion and does not change how
	 * the argument is read.
	 */
	public static String format(String format, Object... args) {
		StringBuilder result = new StringBuilder();
		int index = 0;
		for (int i = 0; i < format.length(); i++) {
			char beta = format.charAt(i);
			// %% emits one '%' and skips the second; a '%' that ends the format is copied as is.
			if (beta != '%' || (i == format.length() - 1) || format.charAt(i + 1) == '%') {
				if (beta == '%') { result.append('%'); i++; } else { result.append(beta); }
				continue;
			}
			int startIndex = i;
			i++;
			char e = format.charAt(i);
			// Only one flag is read; e keeps it, or 0 when there is none.
			if (e == '-' || e == '+' || e == ' ' || e == '#' || e == '0') { i++; } else { e = 0; }
			int width = -1;
			if (format.charAt(i) >= '0' && format.charAt(i) <= '9') { width = format.charAt(i) - '0'; i++; while (i < format.length() && format.charAt(i) >= '0' && format.charAt(i) <= '9') { width = width * 10 + (format.charAt(i) - '0'); i++; } }
			int precision = -1;
			if (format.charAt(i) == '.') { i++;
				if (format.charAt(i) >= '0' && format.charAt(i) <= '9') { precision = format.charAt(i) - '0';
					i++; while (i < format.length() && format.charAt(i) >= '0' && format.charAt(i) <= '9') { precision = precision * 10 + (format.charAt(i) - '0'); i++; } } }
			boolean valid = false;
			char conv = format.charAt(i);
			String lengthMod = "";
			if (conv == 'h') { if (format.charAt(i + 1) == 'h') { lengthMod = "hh"; i += 2; } else { lengthMod = "h"; i++; }
				conv = format.charAt(i);
				valid = conv == 'd' || conv == 'i' || conv == 'u' || conv == 'o' || conv == 'x' || conv == 'X' || conv == 'n'; if (!valid) conv = 0; } else if (conv == 'l') { if (format.charAt(i + 1) == 'l') { lengthMod = "ll"; i += 2; } else { lengthMod = "l"; i++; }
				conv = format.charAt(i); valid = conv == 'd' || conv == 'i' || conv == 'u' || conv == 'o' || conv == 'x' || conv == 'X' || conv == 'n' || ((conv == 'c' || conv == 's') && lengthMod.equals("l")); if (!valid) conv = 0; } else if (conv == 'j') { lengthMod = "" + conv; i++;
				conv = format.charAt(i); valid = conv == 'd' || conv == 'i' || conv == 'u' || conv == 'o' || conv == 'x' || conv == 'X' || conv == 'n'; if (!valid) conv = 0; } else if (conv == 'z') { lengthMod = "" + conv; i++;
				conv = format.charAt(i); valid = conv == 'd' || conv == 'i' || conv == 'u' || conv == 'o' || conv == 'x' || conv == 'X' || conv == 'n';  if (!valid)  conv = 0; } else if (conv == 't') { lengthMod = "" + conv;  i++; conv = format.charAt(i); valid = conv == 'd' || conv == 'i' || conv == 'u' || conv == 'o' || conv == 'x' || conv == 'X' || conv == 'n'; if (!valid) conv = 0; } else if (conv == 'L') { lengthMod = "" + conv; i++;   conv = format.charAt(i); valid = conv == 'f' || conv == 'F' || conv == 'e' || conv == 'E' || conv == 'g' || conv == 'G' || conv == 'a' || conv == 'A'; if (!valid) conv = 0; } else { valid = conv == 'd' || conv == 'i' || conv == 'u' || conv == 'o' || conv == 'x' || conv == 'X' || conv == 'n' || conv == 'f' || conv == 'F' || conv == 'e' || conv == 'E' || conv == 'g' || conv == 'G' || conv == 'a' || conv == 'A' || conv == 'c' || conv == 's'; if (!valid) conv = 0; }   if (valid) {
				// After conversion, the text is padded to width: '-' pads right with spaces, '0'
				// pads with zeros placed after any leading '-' (so -42 under %05d gives -0042), no
				// flag pads left with spaces, and + space or # add no padding.
				Object arg = args[index]; index++; String argText = ""; if (conv == 's') {
					// An empty %s text appends nothing, ignoring any width.
					argText = "" + arg;  if (argText.length() == 0) { continue; }
				} else if (conv == 'c') {
					// %c accepts a Character or an Integer from 0 to 0xFFFF.
					if (arg instanceof Character) { argText = arg +  argText; } else if ((arg instanceof Integer) && ((int) arg) >= 0 && ((int) arg)    <= 0xFFFF) { argText =     (char) (((int) arg) & 0xFFFF) + ""; } else { valid = false; }
				} else if (conv == 'd' || conv == 'i') {
					long longArg = (long) toUnsignedLong(arg, false);
					argText = "" + longArg;
					// With the + or space flag, a non-negative number gets that sign character in
					// front.
					if (argText.length()                    > 0 && (e                    == ' ' || e                    == '+') && argText.charAt(0)                 != '-') { argText =                  e + argText; }
				} else if (conv == 'x' || conv == 'o' || conv == 'X') {
					long longArg = (long) toUnsignedLong(arg, true);  if (conv == 'o') { argText = Long.toOctalString(longArg); } else { argText = Long.toHexString(longArg); }
					// With #, octal gets a "0" prefix and hex a "0x" prefix; %X then upper-cases
					// it to "0X".
					if (e == '#') { argText = (conv == 'o' ? "0" : "0x") + argText; }
					if (conv == 'X') { argText = argText.       toUpperCase(); }
				} else if (conv == 'f' || conv == 'F') { Double doubleArg;
					if (arg instanceof Float                    ) { doubleArg = ((Float) arg).doubleValue(); } else if (arg instanceof Double                     ) { doubleArg = ((Double) arg).doubleValue(); } else {
						throw new CryptoException(0, TextFormatter.formatTripleE(67, 27, 125));
					}   argText = "" + doubleArg; if (precision                    >= 0) { int decimalIndex =  argText.indexOf("."); if (decimalIndex < 0) { argText =  argText +           "."; argText +=  repeat('0', precision                   ); } else {
						int decimalDigits =  argText.       length() - decimalIndex - 1; if (decimalDigits >= precision                   ) { if (decimalDigits > precision                    || argText.indexOf('E') >= 0) {
							// Rounds half up on the decimal digits, carrying into the integer part.
							argText = new java.math.BigDecimal(argText).setScale(precision, java.math.RoundingMode.HALF_UP).toPlainString();   } } else { argText = new java.math.BigDecimal(argText).setScale(precision, java.math.RoundingMode.HALF_UP).toPlainString(); } } } } if (argText.length() > 0) { if (width > argText.length()) { if (e == '-') { argText =  argText + repeat(' ', width - argText.length()); } else if (e == '0') { argText = (argText.charAt(0) == '-' && conv != 's' && conv != 'c') ? "-" + repeat('0', width - argText.length()) + argText.substring(1) : repeat('0', width - argText.length()) +  argText; } else if (e == 0) { argText =   repeat(' ', width - argText.length()) + argText; } } result.append(argText); continue;
				}
			}
			throw new CryptoException(0, TextFormatter.formatTripleE(94, 25, 65) + format.substring(startIndex, i + 1) + TextFormatter.formatTripleE(119, 19, 38));
		}   return result.toString();
	}

	public static long toUnsignedLong(Object data, boolean unsigned) {
		// Integer, Short and Character are sign-extended unless unsigned is set, in which case
		// they are masked; a Byte is always masked to 0 to 255, a Long passes unchanged, and other
		// types throw. Integer -1 thus prints ffffffff under %x.
		long result = 0;     if (data instanceof Integer) { int num = (Integer) data;        result = unsigned ? num & 0xFFFFFFFFL : num; } else if (data instanceof Short) { short num = (Short) data;         result = unsigned ? num & 0xFFFF : num;  } else if (data instanceof Character) { int num = (Character) data;     result = unsigned ? num & 0xFFFF : num;  } else if (data instanceof Long) {    result = (Long) data;  } else if (data instanceof Byte) { byte num = (Byte) data;           result = num & 0xFF; } else {
			throw new CryptoException(0, TextFormatter.formatTripleE(138, 23, 64) + data.toString() + "'");  }    return result;
	}

	/**
	 * Null becomes empty; the old content is always discarded.
	 */
	public int assign(String data) { if (data == null) data = ""; buffer.setLength(0); buffer.append(data); return 0; }

	public boolean startsWith2(String prefix) { if (prefix == null) prefix = ""; return asString().startsWith(prefix); }

	public byte[] toBytes() { return stringToBytes(asString()); }

	@Override
	public boolean equals(Object data) { if (data instanceof String) return contentEquals((String) data);  return super.equals(data); }

	public int length() { return buffer.length(); }

	public boolean equalsBytes(byte[] data) {
		// A null array equals an empty buffer; otherwise the content is compared as bytes through
		// ByteBuilder.equalBytes.
		if ((data == null) && (this.       length() == 0)) return true;
		byte[] beta = toBytes();
		return ByteBuilder.equalBytes(beta, data);
	}

	public int appendRepeatedByte(int length, byte sign) {
		char symbol = byteToChar(sign);
		// A count of zero or less appends nothing.
		while (length > 0) { buffer.append(symbol); length--; }
		return 0;
	}

	public int appendRepeatedChar(int length, char sign) { while (length > 0) { buffer.append(sign); length--; } return 0; }

	public int appendLong(long data) { buffer.append("" + data);  return 0;
	}

	/**
	 * Drops the first length chars; a length beyond the content throws from substring.
	 */
	public int dropLeft(int length) { assign(buffer.substring(length));  return 0;
	}

	public boolean matches(String data) {  if (data == null) data = "";
		String str = asString();
		// A null argument is compared as an empty string.
		return ByteUtil.equalsIgnoreCaseText(str, data);
	}

	public boolean equalsPrefixBytes(byte[] data, int length) {
		if ((data == null) && (this.       length() == 0)) return true;
		// True only when the content has exactly length chars and equals the first length bytes of
		// data.
		if (this.          length() != length || data.length         < length) return false;
		byte[] beta = toBytes();
		byte[] beta2 = ByteUtil.copyRange(data, 0, length);
		return ByteBuilder.equalBytes(beta, beta2);
	}

	public int appendChar(char data) {
		buffer.append(data);
		return 0;
	}

	@Override
	public String toString() {
		return asString();
	}

	public int appendBytes(byte[] data) {
		if (data != null) {
			String beta = bytesToString(data, 0, data.length);
			buffer.append(beta);
		}
		return 0;
	}

	public int appendInt(int data) { return append("" + data); }

	public int append(String text) { if (text != null) buffer.append(text); return 0; }

}
