/*
 * Adapts a raw Iterator by passing each non-null item through transform; a null item comes back as
 * null without being transformed. remove is passed to the source unless readOnly is set, in which
 * case it throws UnsupportedOperationException.
 */
package app.format;

import java.util.Iterator;

public abstract class TransformingIterator<OUT_T, IN_T> implements Iterator<OUT_T>
{
    public Iterator source = null;
    public boolean readOnly = false;

    public TransformingIterator(Iterator source, boolean readOnly) {
        this.source = source;
        this.readOnly = readOnly;
    }

    public abstract OUT_T transform(IN_T input);

    @Override
    public boolean hasNext() {
        return source.hasNext();
    }

    @Override
    public OUT_T next() {
        IN_T item = (IN_T) source.next();
        if (item == null) {
            return null;
        }
        return transform(item);
    }

    @Override
    public void remove() {
        if (readOnly) {
            throw new UnsupportedOperationException(TripleFormatter.format(196, 46, 79));
        }
        source.remove();
    }
}
