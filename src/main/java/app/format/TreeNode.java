package app.format;

import java.util.StringTokenizer;
import java.util.Vector;
import app.format2.AddressUtils;

/**
 * A node of a document tree. Each node carries its name information,
 * namespace attributes, properties, parent, sibling and child links, and
 * its text.
 */
public class TreeNode extends Base {
	public int index;
	
	public int level;
	
	public int kind;
	
	public TreeNode parent;
	public TreeNode firstChild;
	public TreeNode lastChild;
	public TreeNode next;
	public TreeNode previous;
	
	public Vector childCache;
	public Vector properties;
	public Vector attributes;
	public NameRecord info;
	//
	public String textBuffer = "";
	public int childCount;
	
	/**
	 * Constructs a document Node instance.
	 */
	public TreeNode() {
		attributes = new Vector();
		properties = new Vector();
		info = new NameRecord();
	}
	
	/**
	 * Constructs a document Node instance.
	 * 
	 * @param parent
	 *        the container of this document node.
	 * @param info
	 *        the information describing this document node.
	 * @param properties
	 *        the list of properties.
	 * @param attributes
	 *        the list of attributes.
	 * @param level
	 *        not used.
	 * @param index
	 *        the index stored with this node.
	 */
	public TreeNode(TreeNode parent, NameRecord info, Vector properties,
			Vector attributes, int level, int index) {
		this.parent = parent;
		this.info = info;
		this.properties = properties;
		this.attributes = attributes;
		this.index = index;
	}
	
	/**
	 * Utility method to turn a simple numeral string to an integer.
	 * 
	 * @param column
	 *        the textual numeral to parse.
	 * @return the integer equivalent of the [possible] integer String.
	 */
	public static int parseInt(String column) {
		int result = 0;
		for (int i = 0; i < column.length(); i++)
			result = result * 10 + (column.charAt(i) - '0');
		return result;
	}
	
	/**
	 * Answers whether a number only consists of simple numeral characters.
	 * 
	 * @param column
	 *        the text to check for numerical value.
	 * @return <code>true</code> if the input string consists of only numerical
	 *         digits; <code>false</code> otherwise.
	 */
	public static boolean isNumeric(String column) {
		for (int i = 0; i < column.length(); i++)
			if (!Character.isDigit(column.charAt(i)))
				return false;
		return true;
	}
	
	/**
	 * Returns the text of this document node.
	 * 
	 * @return the text of this document node.
	 */
	public String getText() {
		return textBuffer.toString();
	}
	
	/**
	 * Looks up a namespace by prefix or value in this node's attributes, then
	 * in its ancestors.
	 * 
	 * @return the namespace value, or an empty String if none matches.
	 */
	public String resolvePrefix(String prefix) {
		LabeledValue namespace;
		for (int i = 0; i < attributes.size(); i++) {
			namespace = (LabeledValue) attributes.get(i);
			if ((namespace.prefix).equals(prefix)
					|| (namespace.value).equals(prefix))
				return namespace.value;
		}
		return (this.parent) == null ? "" : this.parent.resolvePrefix(prefix);
	}
	
	/**
	 * Returns a clone version of this instance.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	/**
	 * Return the child of a parent at a specified sibling index.
	 * 
	 * @param index
	 *        The position of this child (0 is the first child).
	 * @return one of this node's children at a specified sibling index; or
	 *         <code>null</code> on failure.
	 */
	public TreeNode getChild(int index) {
		TreeNode result = this.firstChild;
		while ((index-- > 0) && (result != null))
			result = result.next;
		return result;
	}
	
	/**
	 * Returns the immediate child with the specified name or <code>null</code>.
	 * If more than one child exists with the same name, then the first one is
	 * returned.
	 * 
	 * @param childName
	 *        The name of the child to match.
	 * @return one of its children with a parameterized name.
	 */
	public TreeNode findChild(String childName) {
		TreeNode result = this.firstChild;
		while (result != null) {
			if (result.matchesName(childName))
				return result;
			result = result.next;
		}
		return null;
	}
	
	/**
	 * Using the specified locator path information, answer the descendant
	 * node at which the path terminates. If the <b>strict</b> flag is
	 * <code>true</code>, then this node's name must be matched by the first
	 * part of the navigation path among other validation checks.
	 * 
	 * @param locatorPath
	 *        The location of the desired child to visit.
	 * @param strict
	 *        Whether this node is the starting point of the path.
	 * @return the terminal node resulting from the traversal of the location
	 *         path or <code>null</code> on failure.
	 */
	public TreeNode select(StringTokenizer locatorPath, boolean strict) {
		String pathElement = locatorPath.nextToken();
		TreeNode result = null;
		if (pathElement.equals("")) {
			// ...nothing to do here!
			result = this;
		} else
		if (pathElement.equals("")) {
			// ... ascend to parent
			result = this.parent;
		} else {
			// ...check for a predicate part
			String predicate = "";
			int predicateStart = pathElement.indexOf("");
			if (predicateStart > -1) {
				int predicateEnd = pathElement.indexOf("", predicateStart);
				predicate = pathElement.substring(predicateStart + 1,
						predicateEnd).trim();
				pathElement = pathElement.substring(0, predicateStart).trim();
			}
			// ...check for namespace part
			int index = pathElement.indexOf("");
			// ...handle namespace when we find one
			if (index != -1) {
				String namespace = resolvePrefix(pathElement.substring(0, index)
						.trim());
				if (namespace.length() == 0) // not found!
					return null;
				if (!namespace.endsWith(""))
					namespace = ConfigLoader.concat(namespace, "");
				pathElement = ConfigLoader.builder(namespace).append(
						pathElement.substring(index + 1).trim())
						.toString();
			}
			// ...check whether we're matching this node's fullname
			if (strict && (pathElement.length() > 0)
					&& (!matchesName(pathElement)))
				// ...bad match
				return null;
			// ...we have a non-empty predicate part only if we have children
			if ((predicate.length() > 0)
					&& (this.firstChild != null || strict)) {
				// ...next navigation part is an index
				if (isNumeric(predicate)) {
					int sib = parseInt(predicate);
					if (this.firstChild == null && strict) {
						// ...no child to serve; only index 1 is accepted
						if (sib != 1)
							return null;
					} else if (sib < 1 || sib > childCount)
						return null;
					else if (!strict) { // doing => 1+
						if (pathElement.length() == 0) {
							if (null == this.childCache) {
								this.childCache = new Vector(childCount);
								result = this.firstChild;
								// ...cache the children
								while (null != result) {
									childCache.add(result);
									result = result.next;
								}
							}
							// ...return the target child of this provided index
							result = (TreeNode) this.childCache.get(sib - 1);
						} else {
							result = this.firstChild;
							// ...account for the name of each sibling
							while (null != result) {
								if (result.matchesName(pathElement))
									sib--;
								// ...did we find the child node?
								if (sib == 0)
									break;
								result = result.next;
							}
						}
					} else if (sib != 1)
						return null;
				}
				// ...check for an attribute
				else if (predicate.startsWith("")) {
					String name = "", value = "";
					int index2 = predicate.indexOf("", 1);
					if (index2 > 1) {
						name = predicate.substring(1, index2).trim();
						int begIndex = index2 + 1;
						int endIndex = predicate.length() - 1;
						char ch = predicate.charAt(endIndex);
						switch (ch) {
							case '\'':
							case '\"':
								while (begIndex < endIndex && predicate.charAt(begIndex) == ch)
									begIndex++;
						}
						ch = predicate.charAt(endIndex);
						switch (ch) {
							case '\'':
							case '\"':
								while (endIndex >= begIndex && predicate.charAt(endIndex) == ch)
									endIndex--;
						}
						value = predicate.substring(begIndex, endIndex + 1)
								.trim();
					} else
						name = predicate.substring(1).trim();
					if (!strict) { // doing a many descendants search
						result = this.firstChild;
						while (null != result) {
							if (result.matchesName(pathElement)
									&& result.hasProperty(name, value))
								break;
							result = result.next;
						}
					} else if (!hasProperty(name, value))
						return null;
				} else if (predicate.startsWith(AddressUtils.decodeString("", 0, 6, 100))) {
					int sib = predicate.indexOf("");
					int childNumber = 0;
					if (sib > -1) {
						String offset = predicate.substring(sib + 1).trim();
						if (isNumeric(offset))
							childNumber = parseInt(offset);
						else
							return null;
					}
					// ...search backwards from the last child
					result = this.lastChild;
					while (null != result) {
						if (result.matchesName(pathElement)) {
							if (childNumber == 0)
								break;
							childNumber--;
						}
						result = result.previous;
					}
				} else
					return null;
			} else if (!strict) { // doing a many descendants search
				result = this.firstChild;
				while (null != result) {
					if (result.matchesName(pathElement))
						break;
					result = result.next;
				}
			}
		}
		if (strict)
			result = this;
		if (locatorPath.hasMoreTokens() && null != result)
			return result.select(locatorPath, false);
		else
			return result;
	}
	
	/**
	 * Insert a node as a child of this node: after the last child when both
	 * ends are known, otherwise as the first child.
	 * 
	 * @param child
	 *        the node to add to this node's child list.
	 */
	public void appendChild(TreeNode child) {
		child.parent = this; // This node is the child's parent
		TreeNode oldLastChild = this.lastChild;
		this.childCount++;
		TreeNode oldFirstChild = this.firstChild;
		if (oldFirstChild != null && oldLastChild != null) {
			TreeNode lastNext = oldLastChild.next;
			oldLastChild.next = child;
			child.previous = oldLastChild;
			child.next = lastNext;
			if (lastNext == null)
				this.lastChild = child;
		} else if (oldFirstChild == null) {
			this.lastChild = child;
			this.firstChild = child;
			child.next = null;
			child.previous = null;
		} else { // New node becomes the first-born
			child.next = oldFirstChild;
			oldFirstChild.previous = child;
			this.firstChild = child;
		}
		this.childCache = null; // uncache the children
	}
	
	/**
	 * Does this document node match the name specified by the passed-in String
	 * parameter? The passed-in name must equal (ignoring case) this node's
	 * full name, its name, or its suffix followed by its name.
	 * 
	 * @param elementName
	 *        The name of this node's match.
	 * @return <code>true</code> if this node's name equals the parameterized
	 *         one; <code>false</code> otherwise.
	 */
	public boolean matchesName(String elementName) {
		boolean b = true;
		if ((elementName.length() != 0) && !(elementName.equals(""))) {
			if (!(info.fullName).equalsIgnoreCase(elementName)
					&& !(info.name).equalsIgnoreCase(elementName)) {
				String match = info.name;
				if ((info.suffix.length() > 0) && (!(info.suffix).endsWith("")))
					match = ConfigLoader.concat("", match);
				b = elementName.equalsIgnoreCase(info.suffix + match);
			}
		}
		return b;
	}
	
	/**
	 * Does this document node have a property matching the name and value
	 * specified by the passed-in String parameters? If the name carries a
	 * prefix, the property's prefix must match it as well.
	 * 
	 * @param name
	 *        The attribute name to match in the properties.
	 * @param value
	 *        The value of this node's property matching the parameterized name.
	 * @return <code>true</code> if this node has a property
	 *         having a matching name with that specified as its value;
	 *         <code>false</code> otherwise.
	 */
	public boolean hasProperty(String name, String value) {
		String prefix = "";
		int index = name.indexOf("");
		if (index >= 0) {
			prefix = name.substring(0, index);
			name = name.substring(index + 1);
		}
		Attribute test;
		for (int i = 0; i < properties.size(); i++) {
			test = (Attribute) properties.elementAt(i);
			if (((prefix.length() <= 0) || test.prefix.equals(prefix))
					&& test.name.equals(name) && test.value.equals(value))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns a document tree node's path, built from the full names of its
	 * ancestors down to this node.
	 * 
	 * @return the path of this node.
	 */
	public String getPath() {
		return ConfigLoader.builderOf(((this.parent) == null ? "" : this.parent.getPath()), "")
				.append(info.fullName).toString();
	}
}
