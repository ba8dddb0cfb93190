/*
 * Presents an inner collection as a Collection of another element type, converting elements on
 * each access instead of copying them. Reads, iteration and writes all go to inner, so a change
 * made through either side shows in the other. Subclasses supply the two conversions and must keep
 * them inverse, because contains and remove convert their argument to inner form and rely on the
 * inner element's equals. readOnly is checked before every write and is also handed to the
 * iterator.
 */
package app.format;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Collection view over an inner collection, converting each element with fromInner on the way
 * out and toInner on the way in; null stays null. When read-only, every mutating call throws.
 */
public abstract class ConvertingCollection<OUT_T, IN_T> implements Collection<OUT_T>
{
  public Collection inner;
  public boolean readOnly;

  public ConvertingCollection(Collection inner, boolean readOnly)
  {
    this.inner = inner;
    this.readOnly = readOnly;
  }

  public abstract OUT_T fromInner(IN_T value);

  public abstract IN_T toInner(OUT_T value);

  public IN_T toInnerOrNull(OUT_T value)
  {
    return value == null ? null : toInner(value);
  }

  public OUT_T fromInnerOrNull(Object value)
  {
    return value == null ? null : fromInner((IN_T) value);
  }

  public void checkWritable()
  {
    if (readOnly)
      throw new UnsupportedOperationException();
  }

  public int size()
  {
    return inner.size();
  }

  public boolean isEmpty()
  {
    return inner.isEmpty();
  }

  public boolean contains(Object element)
  {
    // Matching is decided by the inner collection after toInner, so two outer values that convert
    // to equal inner values count as the same element.
    return inner.contains(toInnerOrNull((OUT_T) element));
  }

  public Iterator<OUT_T> iterator()
  {
    return new TransformingIterator<OUT_T, IN_T>(inner.iterator(), readOnly)
    {
      public OUT_T transform(IN_T value)
      {
        return fromInner(value);
      }
    };
  }

  public Object[] toArray()
  {
    // Builds a fresh list of converted elements, so the returned array shares no storage with
    // inner.
    ArrayList<OUT_T> out = new ArrayList<OUT_T>(inner.size());
    for (Object value : inner)
    {
      out.add(fromInnerOrNull(value));
    }
    return out.toArray();
  }

  public <T> T[] toArray(T[] target)
  {
    ArrayList<OUT_T> out = new ArrayList<OUT_T>(inner.size());
    for (Object value : inner)
    {
      out.add(fromInnerOrNull(value));
    }
    return out.toArray(target);
  }

  public boolean add(OUT_T element)
  {
    checkWritable();
    return inner.add(toInnerOrNull(element));
  }

  public boolean remove(Object element)
  {
    checkWritable();
    return inner.remove(toInnerOrNull((OUT_T) element));
  }

  public boolean containsAll(Collection<?> elements)
  {
    for (Object element : elements)
    {
      if (!contains(element))
        return false;
    }
    return true;
  }

  public boolean addAll(Collection<? extends OUT_T> elements)
  {
    checkWritable();
    boolean changed = false;
    for (OUT_T element : elements)
    {
      changed |= inner.add(toInnerOrNull(element));
    }
    return changed;
  }

  public boolean removeAll(Collection<?> elements)
  {
    checkWritable();
    boolean changed = false;
    for (Object element : elements)
    {
      // Repeats remove until nothing more is removed, so inner [a, a, b] with argument [a] loses
      // both a's and becomes [b].
      while (inner.remove(toInnerOrNull((OUT_T) element)))
        changed = true;
    }
    return changed;
  }

  public boolean retainAll(Collection<?> elements)
  {
    checkWritable();
    boolean changed = false;
    // Removal goes through the converting iterator's remove, which acts on inner, while membership
    // is tested on the converted values.
    for (Iterator<OUT_T> it = iterator(); it.hasNext(); )
    {
      if (!elements.contains(it.next()))
      {
        it.remove();
        changed = true;
      }
    }
    return changed;
  }

  public void clear()
  {
    checkWritable();
    inner.clear();
  }
}
