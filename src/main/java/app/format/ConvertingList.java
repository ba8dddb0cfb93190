/*
 * List view over another list that converts elements on the way out with fromInner and on the way
 * in with toInner, both supplied by subclasses. When readOnly, add, remove and set throw
 * UnsupportedOperationException, and addAll at an index throws in every case. Iterators and
 * sublists wrap the inner iterator or sublist, so they keep the same conversions and readOnly
 * flag.
 */
package app.format;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

public abstract class ConvertingList<OUT_T, IN_T> extends ConvertingCollection<OUT_T, IN_T> implements List<OUT_T>
{
  public List wrapped = null;

  public ConvertingList(List inner, boolean readOnly)
  {
    super(inner, readOnly);
    this.wrapped = inner;
  }

  public void add(int index, OUT_T element)
  {
    if (this.readOnly)
      throw new UnsupportedOperationException(TripleFormatter.appendTriple(0, 40, 68));
    // The element is converted before insertion, so the wrapped list only ever holds inner values.
    this.wrapped.add(index, toInnerOrNull(element));
  }

  public boolean addAll(int index, Collection<? extends OUT_T> collection)
  {
    // Throws whether or not the list is read-only.
    throw new RuntimeException(TripleFormatter.appendTriple(40, 30, 15));
  }

  public OUT_T get(int index)
  {
    return fromInnerOrNull(this.wrapped.get(index));
  }

  public int indexOf(Object element)
  {
    // The cast is unchecked, so the lookup compares the converted form of the argument against the
    // inner elements.
    return this.wrapped.indexOf(toInnerOrNull((OUT_T) element));
  }

  public int lastIndexOf(Object element)
  {
    return this.wrapped.lastIndexOf(toInnerOrNull((OUT_T) element));
  }

  public ListIterator<OUT_T> listIterator()
  {
    return listIterator(0);
  }

  public ListIterator<OUT_T> listIterator(int index)
  {
    // The index is passed through, so iteration starts at the same position in the wrapped list.
    return new Itr(this.wrapped.listIterator(index));
  }

  // The list's iterator; ConvertingListIterator reaches the list through outer.
  public class Itr extends ConvertingListIterator<OUT_T, IN_T>
  {
    public ConvertingList<OUT_T, IN_T> outer = ConvertingList.this;

    public Itr(ListIterator inner)
    {
      super(inner, ConvertingList.this.readOnly);
    }

    public OUT_T transform(IN_T param)
    {
      return outer.fromInner(param);
    }
  }

  public OUT_T remove(int index)
  {
    if (this.readOnly)
      throw new UnsupportedOperationException(TripleFormatter.appendTriple(70, 40, 100));
    return fromInnerOrNull(this.wrapped.remove(index));
  }

  public OUT_T set(int index, OUT_T element)
  {
    if (this.readOnly)
      throw new UnsupportedOperationException(TripleFormatter.appendTriple(110, 40, 35));
    // Returns the replaced element converted back to the outer type.
    return fromInnerOrNull(this.wrapped.set(index, toInnerOrNull(element)));
  }

  public List<OUT_T> subList(int fromIndex, int toIndex)
  {
    // The anonymous subclass forwards both conversions to this list, and the wrapped sublist is a
    // view, so changes made through it reach the wrapped list.
    return new ConvertingList<OUT_T, IN_T>(this.wrapped.subList(fromIndex, toIndex), this.readOnly)
    {
      public OUT_T fromInner(IN_T param)
      {
        return ConvertingList.this.fromInner(param);
      }

      public IN_T toInner(OUT_T param)
      {
        return ConvertingList.this.toInner(param);
      }
    };
  }
}
