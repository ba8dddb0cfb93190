/*
 * Wraps an Iterator so callers test advance() and then read current.
 */
package app.format;

import java.util.Iterator;

/**
 * Cursor over a key set: advance() moves to the next key and stores it in current.
 */
public class KeyIterator {
    public Iterator source;
    public Object current;

    public KeyIterator(Iterator source) {
        this.source = source;
    }

    /**
     * When exhausted, current is set to null as well, so a stale key is never left in it.
     */
    public boolean advance() {
        if (!source.hasNext()) {
            current = null;
            return false;
        }
        current = source.next();
        return true;
    }
}
