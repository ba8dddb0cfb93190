/*
 * Tests ConvertingList as a two-way view that shows an Integer list as "#"-prefixed strings. Reads
 * convert each inner value out and writes convert it back in. Every change made through the view,
 * its iterators or a sub-list lands in the inner list.
 */
package app.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import org.junit.Test;

public class ConvertingListTest {
    /**
     * fromInner prefixes "#" and toInner drops the first character, so "#20" becomes 20.
     */
    static ConvertingList<String, Integer> view(List<Integer> inner, boolean readOnly) {
        return new ConvertingList<String, Integer>(inner, readOnly) {
            public String fromInner(Integer value) {
                return "#" + value;
            }

            public Integer toInner(String value) {
                return Integer.valueOf(value.substring(1));
            }
        };
    }

    @Test
    public void readsAndWritesThroughTheInnerList() {
        List<Integer> inner = new ArrayList<Integer>(Arrays.asList(1, 2, 3));
        ConvertingList<String, Integer> list = view(inner, false);
        assertEquals(3, list.size());
        assertEquals("#2", list.get(1));
        assertEquals("#2", list.set(1, "#20"));
        list.add(0, "#0");
        list.add("#4");
        // get(1) returns null rather than "#null", so a null passes through without either
        // converter being called.
        list.add(1, null);
        // Starting from [1, 2, 3]: set gives [1, 20, 3], add(0) gives [0, 1, 20, 3], add gives [0,
        // 1, 20, 3, 4], and add(1, null) gives the list checked here.
        assertEquals(Arrays.asList(0, null, 1, 20, 3, 4), inner);
        assertEquals(null, list.get(1));
        assertEquals(3, list.indexOf("#20"));
        assertTrue(list.contains("#4"));
        assertEquals("#0", list.remove(0));
        assertTrue(list.remove("#4"));
        assertEquals(Arrays.asList(null, 1, 20, 3), inner);
    }

    @Test
    public void iteratorsConvertBothWays() {
        List<Integer> inner = new ArrayList<Integer>(Arrays.asList(1, 2));
        ConvertingList<String, Integer> list = view(inner, false);
        ListIterator<String> it = list.listIterator();
        assertEquals("#1", it.next());
        it.set("#10");
        // add inserts after the element just set and moves the cursor past it. So next returns
        // "#2", and previous then returns "#2" again.
        it.add("#15");
        assertEquals("#2", it.next());
        assertEquals("#2", it.previous());
        assertEquals(Arrays.asList(10, 15, 2), inner);
        StringBuilder seen = new StringBuilder();
        for (Iterator<String> all = list.iterator(); all.hasNext(); ) {
            seen.append(all.next());
        }
        assertEquals("#10#15#2", seen.toString());
        assertEquals(Arrays.asList("#10", "#15", "#2"), Arrays.asList(list.toArray()));
    }

    @Test
    public void readOnlyIteratorRefusesToAdd() {
        List<Integer> inner = new ArrayList<Integer>(Arrays.asList(1));
        try {
            // Because the view is read-only, the iterator's add is refused before it can reach the
            // inner list.
            view(inner, true).listIterator().add("#2");
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        assertEquals(Arrays.asList(1), inner);
    }

    @Test
    public void subListSharesTheInnerList() {
        List<Integer> inner = new ArrayList<Integer>(Arrays.asList(1, 2, 3, 4));
        List<String> sub = view(inner, false).subList(1, 3);
        assertEquals(Arrays.asList("#2", "#3"), new ArrayList<String>(sub));
        sub.set(0, "#7");
        // The sub-list covers inner indices 1 and 2, so clear removes 7 and 3 and leaves [1, 4].
        sub.clear();
        assertEquals(Arrays.asList(1, 4), inner);
    }
}
