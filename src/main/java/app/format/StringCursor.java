/*
 * Tracks progress through names. hasMore turns false once index reaches the list size, and a null
 * list throws NullPointerException.
 */
package app.format;

import java.util.List;

/**
 * Position in a list of path names; names.get(index) is the next name to take.
 */
public class StringCursor {
    public List<String> names;
    public int index;

    public boolean hasMore() {
        return index < names.size();
    }
}
