/*
 * Wraps an untyped Vector. getItem casts each element back to String and throws for an index
 * outside 0 to size()-1.
 */
package app.format;

import java.util.Vector;

/**
 * Ordered list of strings over a Vector.
 */
public class StringList {
    public Vector items = new Vector();

    public int size() {
        return items.size();
    }

    public String getItem(int index) {
        return (String) items.elementAt(index);
    }

    public void addItem(String item) {
        items.addElement(item);
    }

    public void clear() {
        items.removeAllElements();
    }
}
