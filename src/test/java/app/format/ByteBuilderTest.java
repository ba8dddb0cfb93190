/*
 * Checks that ByteBuilder.writeRange on a fresh builder treats its third argument as an exclusive
 * end index, so indices 1 to 3 copy two bytes.
 */
package app.format;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ByteBuilderTest {

    @Test
    public void writeRangeOnAnEmptyBuilderTakesTheEndIndex() {
        byte[] data = {1, 2, 3, 4, 5};
        assertArrayEquals(new byte[] {2, 3}, new ByteBuilder(16).writeRange(data, 1, 3).toByteArray());
    }
}
