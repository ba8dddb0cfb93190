/*
 * Parses text into a tree of Node objects and walks it. parse reads source into root with a
 * recursive descent over the private text and pos cursor. select moves current through the tree,
 * and the current* accessors read from current. The writer side is independent: it builds one flat
 * object in output and uses memberCount to place commas. Every syntax error is a CryptoException
 * with code 101 that carries the failing position.
 */
package app.format;

import java.util.Vector;

/**
 * JSON reader and writer component. Reading: set source, parse(), then select(path) a node and
 * read currentKey/currentValue/currentType. A path is a list of '/'-separated steps: the first
 * step names the root ("json" or "*"), a later step is a member name or "[n]", the n-th child
 * (from 1). Writing: beginObject(), nameValue(...), endObject(), getOutput().
 */
public class JsonWriter {
	public static final int TYPE_OBJECT = 0;
	/** Value types; a type other than TYPE_STRING is written unquoted by nameValue. */
	public static final int TYPE_RAW = 1;
	public static final int TYPE_STRING = 2;
	public static final int TYPE_NUMBER = 3;
	public static final int TYPE_ARRAY = 4;
	public static final int TYPE_BOOLEAN = 5;
	public static final int TYPE_NULL = 6;

	public Object listener;
	public Object lock;
	public String source = "";
	/**
	 * When true, parse rejects a document whose top-level value is neither an object nor an array.
	 */
	public boolean strict = false;
	public int level = 0;
	public boolean flatten = false;

	/**
	 * Set by parse; current starts there and is moved only by select.
	 */
	public Node root = null;
	public Node current = null;

	public StringBuilder output = new StringBuilder();
	/**
	 * Counts members written since beginObject so that nameValue puts a comma before every member
	 * but the first.
	 */
	public int memberCount = 0;

	/**
	 * One parsed value. For a string, value is unescaped and raw keeps the source text with its
	 * quotes; for every other type, value equals raw. children holds the members or elements in
	 * source order.
	 */
	public static class Node {
		public String key = "";
		public int type;
		public String value = "";
		public String raw = "";
		public Vector children = new Vector();
	}

	public JsonWriter(Object listener, Object lock) {
		this.listener = listener;
		this.lock = lock;
	}

	public void setStrict(boolean strict) {
		this.strict = strict;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setFlatten(boolean flatten) {
		this.flatten = flatten;
	}

	public void parse() {
		// The cursor restarts, and a null source is read as empty text, which fails with "value
		// expected".
		pos = 0;
		text = source == null ? "" : source;
		root = readValue("");
		skipSpace();
		// Anything other than whitespace after the first complete value makes the whole document
		// invalid.
		if (pos < text.length())
			throw new CryptoException(101, "Unexpected text after JSON value at " + pos);
		if (strict && root.type != TYPE_OBJECT && root.type != TYPE_ARRAY)
			throw new CryptoException(101, "JSON document is not an object or array");
		current = root;
	}

	public boolean select(String path) {
		if (root == null)
			return false;
		// E.g. "json/items/[2]/name" gives root, member items, its second child, then that child's
		// member name.
		String[] steps = path.split("/");
		Node node = null;
		for (int i = 0; i < steps.length; i++) {
			String step = steps[i].trim();
			// Empty steps are skipped, so leading, trailing or doubled slashes do not matter.
			if (step.length() == 0)
				continue;
			// The first real step starts at root; if it is not "json" or "*", it is resolved as a
			// child of root, so the root prefix is optional.
			if (node == null) {
				node = root;
				if (step.equals("json") || step.equals("*"))
					continue;
			}
			node = child(node, step);
			// On a failed step current is left unchanged and false is returned.
			if (node == null)
				return false;
		}
		// A path with no real steps selects root.
		current = node == null ? root : node;
		return true;
	}

	public String currentKey() {
		return current == null ? "" : current.key;
	}

	public String currentValue() {
		if (current == null)
			return "";
		// A string gives its unescaped text; any other node gives its source text, so an object
		// returns its whole JSON text.
		return current.type == TYPE_STRING ? current.value : current.raw;
	}

	public int currentType() {
		return current == null ? TYPE_NULL : current.type;
	}

	public void beginObject() {
		// Clears earlier output, so only one object can be built at a time, and getOutput must be
		// read before the next beginObject.
		output.setLength(0);
		output.append('{');
		memberCount = 0;
	}

	public void nameValue(String name, String value, int type) {
		if (memberCount++ > 0)
			output.append(',');
		appendQuoted(name);
		output.append(':');
		if (type == TYPE_STRING)
			appendQuoted(value);
		else
			output.append(value);
	}

	public void endObject() {
		output.append('}');
	}

	public String getOutput() {
		return output.toString();
	}

	static Node child(Node node, String step) {
		// "[n]" counts children from 1 and applies to objects and arrays alike; "[0]",
		// out-of-range or non-numeric indexes give null.
		if (step.startsWith("[") && step.endsWith("]")) {
			int index;
			try {
				index = Integer.parseInt(step.substring(1, step.length() - 1).trim());
			} catch (NumberFormatException e) {
				return null;
			}
			return index >= 1 && index <= node.children.size() ? (Node) node.children.get(index - 1) : null;
		}
		if (node.type != TYPE_OBJECT)
			return null;
		// Name lookup only applies to objects and returns the first match when a key repeats.
		for (int i = 0; i < node.children.size(); i++) {
			Node c = (Node) node.children.get(i);
			if (c.key.equals(step))
				return c;
		}
		return null;
	}

	void appendQuoted(String s) {
		output.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': output.append("\\\""); break;
				case '\\': output.append("\\\\"); break;
				case '\n': output.append("\\n"); break;
				case '\r': output.append("\\r"); break;
				case '\t': output.append("\\t"); break;
				case '\b': output.append("\\b"); break;
				case '\f': output.append("\\f"); break;
				default:
					if (c < 0x20)
						output.append(String.format("\\u%04x", (int) c));
					else
						output.append(c);
			}
		}
		output.append('"');
	}

	private String text = "";
	private int pos = 0;

	private CryptoException error(String what) {
		return new CryptoException(101, "Malformed JSON at " + pos + ": " + what);
	}

	private void skipSpace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	private Node readValue(String key) {
		// Each nesting level is one recursive call, so nesting depth is limited by the Java stack.
		skipSpace();
		if (pos >= text.length())
			throw error("value expected");
		int start = pos;
		Node node = new Node();
		node.key = key;
		char c = text.charAt(pos);
		if (c == '{') {
			node.type = TYPE_OBJECT;
			pos++;
			skipSpace();
			if (peek() == '}') {
				pos++;
			} else {
				while (true) {
					skipSpace();
					if (peek() != '"')
						throw error("member name expected");
					String name = readString();
					skipSpace();
					if (peek() != ':')
						throw error("':' expected");
					pos++;
					node.children.add(readValue(name));
					skipSpace();
					// pos moves past the character even when it is wrong; at the end of text peek
					// yields '\0', which leads to the error below.
					char d = peek();
					pos++;
					if (d == '}')
						break;
					if (d != ',')
						throw error("',' or '}' expected");
				}
			}
		} else if (c == '[') {
			node.type = TYPE_ARRAY;
			pos++;
			skipSpace();
			if (peek() == ']') {
				pos++;
			} else {
				while (true) {
					// Array elements receive the array's own key, so currentKey on an element
					// returns the array's member name.
					node.children.add(readValue(key));
					skipSpace();
					char d = peek();
					pos++;
					if (d == ']')
						break;
					if (d != ',')
						throw error("',' or ']' expected");
				}
			}
		} else if (c == '"') {
			node.type = TYPE_STRING;
			node.value = readString();
		} else if (text.startsWith("true", pos) || text.startsWith("false", pos)) {
			node.type = TYPE_BOOLEAN;
			pos += text.startsWith("true", pos) ? 4 : 5;
		} else if (text.startsWith("null", pos)) {
			node.type = TYPE_NULL;
			pos += 4;
		} else if (c == '-' || (c >= '0' && c <= '9')) {
			node.type = TYPE_NUMBER;
			pos++;
			// Scans the characters a number may contain, then lets Double.parseDouble decide if
			// they form one; e.g. a lone "-" is rejected.
			while (pos < text.length() && "0123456789.eE+-".indexOf(text.charAt(pos)) >= 0)
				pos++;
			try {
				Double.parseDouble(text.substring(start, pos));
			} catch (NumberFormatException e) {
				throw error("bad number");
			}
		} else {
			throw error("unexpected character '" + c + "'");
		}
		// raw spans the whole value from its first character, including quotes, brackets and
		// nested content.
		node.raw = text.substring(start, pos);
		if (node.type != TYPE_STRING)
			node.value = node.raw;
		return node;
	}

	private char peek() {
		// '\0' at the end of text matches none of the characters callers expect, so it turns
		// running out of input into their normal error.
		return pos < text.length() ? text.charAt(pos) : '\0';
	}

	private String readString() {
		// Skips the opening quote; the caller has already checked it.
		pos++;
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (pos >= text.length())
				throw error("unterminated string");
			char c = text.charAt(pos++);
			if (c == '"')
				break;
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			if (pos >= text.length())
				throw error("unterminated escape");
			char e = text.charAt(pos++);
			switch (e) {
				case '"': case '\\': case '/': sb.append(e); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'u':
					if (pos + 4 > text.length())
						throw error("bad \\u escape");
					try {
						// Exactly four hex digits form one UTF-16 unit, so a surrogate pair
						// arrives as two separate escapes appended in turn.
						sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
					} catch (NumberFormatException ex) {
						throw error("bad \\u escape");
					}
					pos += 4;
					break;
				default:
					throw error("bad escape");
			}
		}
		return sb.toString();
	}
}
