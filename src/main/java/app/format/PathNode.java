package app.format;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Describes one node of the tree and provides basic operations.
 */
public class PathNode extends Base {

	/** Contains the node's content. */
	public StringBuffer content = new StringBuffer();

	public int order;

	/** Link to parent node. */
	public PathNode parent;

	/** Link to the node following this at the same hierarchical level */
	public PathNode next;

	/** Link to the node preceding this at the same hierarchical level */
	public PathNode prev;

	/** Link to the first child node. */
	public PathNode firstChild;

	/** Link to the last child node. */
	public PathNode lastChild;

	/** Total number of child nodes belonging to this. */
	public int childCount = 0;

	public boolean flagged = false;

	/** Name of the node. */
	public String name = "";

	/** Index of this node, set by indexed lookups and used in the paths of unnamed nodes. */
	public int index = 0;

	public int mark = 0;

	/** Position passed on creation. */
	public int startIndex;

	/** Copy of the position passed on creation. */
	public int pos;

	// Creates a new node for the tree.
	public PathNode() {
		// Nothing to do.
	}

	// Creates a new node for the tree populated with the provided data.
	public PathNode(PathNode parent, int startIndex) {
		this(parent, "", startIndex);
	}

	// Creates a new node for the tree populated with the provided data.
	public PathNode(PathNode parent, String name, int startIndex) {
		this.name = name;
		this.parent = parent;
		this.startIndex = startIndex;
		this.pos = startIndex;
	}

	/**
	 * Looks up the node addressed by the remaining tokens of the tokenizer.
	 * 
	 * @param path The path expression containing the token enumeration necessary to find the element.
	 * @param resolvedLast Indicates whether the first token is matched against this node instead of its children.
	 * @param transformed Indicates whether numeric indices in the path are zero-based.
	 * @return Returns the node found; otherwise <b>null</b>.
	 */
	public PathNode find(final StringTokenizer path, final boolean resolvedLast, final boolean transformed) {
		boolean numeric;
		String string0;
		String string1;
		int index;
		PathNode found0 = null;
		int equals;
		String token = path.nextToken();
		if (token.equals(".")) {
			found0 = this;
		}
		else if (token.equals("..")) {
			found0 = this.parent;
		}
		else {
			String[] tagsFound = { "" };
			token = splitBrackets(token, tagsFound);
			String text = tagsFound[0];
			if ((text.length() > 0) && (this.firstChild != null)) {
				if (isNumeric(text)) {
					numeric = true;
				}
				else {
					numeric = false;
				}
				if (numeric) {
					string0 = token;
					index = toNumber(text);
					equals = 1;
					if (transformed) {
						index = index + equals;
					}
					if ((index >= 1) && (index <= this.childCount)) {
						if (!resolvedLast) {
							for (found0 = this.firstChild; found0 != null; found0 = found0.next) {
								if (found0.matchesName(string0)) {
									index = index - 1;
								}
								if (index == 0) {
									break;
								}
							}
							if (found0 != null) {
								found0.index = toNumber(text);
							}
						}
						else if (index != 1) {
							return null;
						}
					}
					else {
						return null;
					}
				}
				else if (text.startsWith(StringPool.lookup(4, 6, 122))) {
					index = text.indexOf('-');
					if (index > -1) {
						string1 = text.substring(index + 1).trim();
						if (isNumeric(string1)) {
							index = toNumber(string1);
						}
						else {
							return null;
						}
					}
					else {
						index = 0;
					}
					found0 = this.lastChild;
					// Index counted from the end of the parent's children.
					int oldIndex0 = found0.parent.childCount - index;
					while (found0 != null) {
						if (found0.matchesName(token)) {
							if (index == 0) {
								break;
							}
							index = index - 1;
						}
						found0 = found0.prev;
					}
					if (found0 != null) {
						found0.index = oldIndex0;
					}
				}
				else {
					return null;
				}
			}
			else if (!resolvedLast) {
				for (found0 = this.firstChild; found0 != null; found0 = found0.next) {
					if (found0.matchesName(token)) {
						break;
					}
				}
			}
		}
		if (resolvedLast && (this.matchesName(token))) {
			found0 = this;
		}
		if (path.hasMoreTokens() && (found0 != null)) {
			return found0.find(path, false, transformed);
		}
		return found0;
	}

	/**
	 * Looks up the node addressed by the remaining names of the cursor.
	 * 
	 * @param path The cursor over the names to resolve.
	 * @return Returns the first matching path element; otherwise <b>null</b>.
	 */
	public PathNode resolve(final StringCursor path) {
		String token;
		if ((path.names != null) && path.hasMore()) {
			token = path.names.get(path.index++);
		}
		else {
			token = null;
		}
		PathNode found1;
		if (!token.equals("@") && !token.equals("$")) {
			if (token.equals("..")) {
				return null;
			}
			String[] tagsFound1 = { "" };
			token = splitBrackets(token, tagsFound1);
			int index1 = 0;
			String text1 = tagsFound1[0];
			if ((text1.length() > 0) && (this.firstChild != null)) {
				if (isNumeric(text1)) {
					int index0 = toNumber(text1);
					if ((index0 < 0) || (index0 >= this.childCount)) {
						return null;
					}
					for (found1 = this.firstChild; found1 != null; found1 = found1.next) {
						if (found1.matchesName(token)) {
							index0 -= 1;
						}
						if (index0 < 0) {
							break;
						}
					}
					if (found1 != null) {
						found1.index = toNumber(text1);
					}
				}
				else {
					if (!text1.startsWith(StringPool.lookup(10, 6, 70))) {
						return null;
					}
					int dash = text1.indexOf("-");
					if (dash > -1) {
						String string1 = text1.substring(dash + 1).trim();
						if (!isNumeric(string1)) {
							return null;
						}
						index1 = toNumber(string1);
					}
					found1 = this.lastChild;
					// Index counted from the end of the parent's children.
					int oldIndex1 = found1.parent.childCount - index1;
					while (found1 != null) {
						if (found1.matchesName(token)) {
							if (index1 == 0) {
								break;
							}
							index1 = index1 - 1;
						}
						found1 = found1.prev;
					}
					if (found1 != null) {
						found1.index = oldIndex1;
					}
				}
			}
			else {
				for (found1 = this.firstChild; (found1 != null) && !found1.matchesName(token); found1 = found1.next) {
					// Skips children with other names.
				}
			}
		}
		else {
			found1 = this;
		}
		if (path.hasMore() && (found1 != null)) {
			return found1.resolve(path);
		}
		return found1;
	}

	// Adds a child to this node.
	public void addChild(PathNode child) {
		child.parent = this;
		PathNode prevNode = this.lastChild;
		this.childCount = this.childCount + 1;
		PathNode firstChild = this.firstChild;
		if ((firstChild == null) || (prevNode == null) || (prevNode == null)) {
			if (firstChild != null) {
				child.next = firstChild;
				firstChild.prev = child;
				this.firstChild = child;
			}
			else {
				this.lastChild = child;
				this.firstChild = child;
				child.next = null;
				child.prev = null;
			}
		}
		else {
			PathNode next = prevNode.next;
			prevNode.next = child;
			child.prev = prevNode;
			child.next = next;
			if (next == null) {
				this.lastChild = child;
			}
		}
	}

	// Indicates whether the name of this node matches the provided name also considering wildcards.
	public boolean matchesName(String name) {
		if ((name.length() == 0) || name.equals("*")) {
			return true;
		}
		return this.name.equalsIgnoreCase(name);
	}

	/**
	 * Composes the slash-separated path of this node and its parents.
	 * 
	 * @return Returns the path from the top to this node.
	 */
	public String toXPath() {
		return ((this.parent != null) ? this.parent.toXPath() : "") + "/"
				+ ((this.name.length() > 0) ? this.name : ("[" + this.index + "]"));
	}

	public String toJsonPath() {
		return ((this.parent != null) ? this.parent.toJsonPath() : "")
				+ ((this.name.length() > 0)
						? (this.name.equals(StringPool.lookup(0, 4, 38)) ? "$" : ("['" + this.name + "']"))
						: ("[" + this.index + "]"));
	}

	/**
	 * Creates a vector of detached copies of the children of this node.
	 * 
	 * @return Returns all child nodes flat in a Vector.
	 */
	public Vector getChildren() {
		Vector<PathNode> flatElements = new Vector<>(this.childCount);
		for (PathNode node = this.firstChild; node != null; node = node.next) {
			var child = new PathNode(null, node.getName(), node.startIndex);
			String childContent = node.getText();
			child.content.setLength(0);
			child.content.append(childContent);
			flatElements.add(child);
		}
		return flatElements;
	}

	/**
	 * Returns the name of this node.
	 * 
	 * @return Returns the name of this node.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the text content of this node.
	 * 
	 * @return Returns the text content of this node.
	 */
	public String getText() {
		return content.toString();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	// Converts the given token into a numeric value.
	public static int toNumber(String token) {
		int number = 0;
		for (int i = 0; i < token.length(); i++) {
			number = (number * 10) + (token.charAt(i) - '0');
		}
		return number;
	}

	// Splits the given path token into its tag and the first bracketed specification.
	public static String splitBrackets(String token, String[] tagsFound) {
		while (true) {
			boolean matches = token.contains("\\");
			if (matches) {
				int start = 0;
				// Encountered a special char; we have to
				// construct the string differently (escape sequences)
				StringBuffer theTag = new StringBuffer();
				for (int index = 0; index < token.length(); index = index + 1) {
					char character = token.charAt(index);
					if (character == '\\') {
						if (((index + 1) < token.length())
								&& ((token.charAt(index + 1) == '[') || (token.charAt(index + 1) == ']')
										|| (token.charAt(index + 1) == '\\'))) {
							theTag.append(token.charAt(index + 1));
							index = index + 1;
							continue;
						}
					}
					if (character == '[') {
						int closingIndex = token.indexOf("]", index);
						if (closingIndex > index) {
							tagsFound[start] = token.substring(index + 1, closingIndex);
							break;
						}
					}
					theTag.append(character);
				}
				token = theTag.toString();
			}
			else {
				matches = token.contains("[");
				if (!matches) {
					break;
				}
				int start = 0;
				int index = token.indexOf("[");
				int closingIndex = token.indexOf("]", index);
				if (closingIndex > index) {
					tagsFound[start] = token.substring(index + 1, closingIndex);
					token = token.substring(0, index);
				}
			}
			break;
		}
		return token;
	}

	// Indicates whether the provided string contains a numerical representation.
	public static boolean isNumeric(String expression) {
		for (int i = 0; i < expression.length(); i++) {
			if (!Character.isDigit(expression.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
