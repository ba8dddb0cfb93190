/*
 * Compares every value SieveSequence yields, in order, with a plain probable-prime scan over the
 * same odd range, including the null that ends the sequence.
 */
package app.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SieveSequenceTest {

    /**
     * Steps by 2 from the first bound, so from must be odd; isProbablePrime(40) errs with a
     * probability below 2^-80.
     */
    static List<BigInteger> primes(long from, long to) {
        List<BigInteger> out = new ArrayList<>();
        for (long v = from; v <= to; v += 2)
            if (BigInteger.valueOf(v).isProbablePrime(40))
                out.add(BigInteger.valueOf(v));
        return out;
    }

    // Odd candidates that survive the sieve are the primes; the small primes themselves are kept.
    @Test
    public void yieldsThePrimesUpToTheLimit() throws LicenseException {
        SieveSequence seq = new SieveSequence(BigInteger.valueOf(3), BigInteger.valueOf(1001), BigInteger.valueOf(2));
        List<BigInteger> got = new ArrayList<>();
        for (BigInteger v = seq.next(); v != null; v = seq.next())
            got.add(v);
        assertEquals(primes(3, 1001), got);
    }

    // More than 32768 candidates: the sieve moves on to a second window.
    @Test
    public void continuesIntoTheNextWindow() throws LicenseException {
        long start = 1000001;
        // The range holds 80000 / 2 + 1 = 40001 odd candidates, so the window has to be refilled
        // once; the second null after exhaustion shows that next() stays at the end.
        SieveSequence seq = new SieveSequence(BigInteger.valueOf(start), BigInteger.valueOf(start + 2 * 40000), BigInteger.valueOf(2));
        List<BigInteger> got = new ArrayList<>();
        for (BigInteger v = seq.next(); v != null; v = seq.next())
            got.add(v);
        assertEquals(primes(start, start + 2 * 40000), got);
        assertNull(seq.next());
    }
}
