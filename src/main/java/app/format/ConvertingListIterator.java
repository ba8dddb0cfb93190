/*
 * Adapts a ListIterator so that values read from it pass through transform and values written to
 * it are mapped back by the owning list's toInner. Position queries go straight to the delegate,
 * and a read-only flag rejects add and set.
 */
package app.format;

import java.util.ListIterator;

public abstract class ConvertingListIterator<OUT_T, IN_T> extends
		TransformingIterator<OUT_T, IN_T> implements ListIterator<OUT_T> {
	public ListIterator delegate = null;
	
	public ConvertingListIterator(ListIterator delegate, boolean readOnly) {
		super(delegate, readOnly);
		this.delegate = delegate;
	}
	
	/** {@inheritDoc} */
	@Override
	public void add(OUT_T newObject) {
		if (readOnly)
			throw new UnsupportedOperationException();
		// The cast means add and set only work on a ConvertingList.Itr instance. A null value
		// reaches the delegate unconverted.
		delegate.add(newObject == null ? null : ((ConvertingList.Itr) this).outer.toInner(newObject));
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean hasPrevious() {
		return delegate.hasPrevious();
	}
	
	/** {@inheritDoc} */
	@Override
	public int nextIndex() {
		return delegate.nextIndex();
	}
	
	/** {@inheritDoc} */
	@Override
	public OUT_T previous() {
		final Object previous = delegate.previous();
		// A null element comes back as null without calling transform.
		return previous == null ? null : transform((IN_T) previous);
	}
	
	/** {@inheritDoc} */
	@Override
	public int previousIndex() {
		return delegate.previousIndex();
	}
	
	/** {@inheritDoc} */
	@Override
	public void set(OUT_T replacement) {
		if (readOnly)
			throw new UnsupportedOperationException(
					TripleFormatter.appendTriple(150, 46, 57));
		delegate.set(replacement == null ? null : ((ConvertingList.Itr) this).outer.toInner(replacement));
	}
}
