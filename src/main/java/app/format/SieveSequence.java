/*
 * Walks the values start, start+step, start+2·step, and so on up to limit, yielding those not
 * divisible by any table prime except the prime itself. The prime table is built once in the
 * constructor. Candidates are sieved in windows of at most 32768 positions. next scans the current
 * window and, at its end, moves start past the window and sieves again, so start and index act as
 * a shared cursor. next returns null once start passes limit.
 */
package app.format;

import java.math.BigInteger;

import app.format2.AddressUtils;

public class SieveSequence
{
	public BigInteger start, limit, step;
	public int[] primes = new int[3511];
	public boolean[] excluded;
	public int index;

	public SieveSequence(BigInteger startValue, BigInteger limitValue, BigInteger stepValue) throws LicenseException {
		this.start = startValue;
		this.limit = limitValue;
		this.step = stepValue;
		this.index = 0;
		// Builds odd primes up to 32719 by trial division against earlier table entries, capped at
		// the first 53; slot 0 holds 1.
		int limit = 1;
		int n = 1;
		this.primes[0] = 1;
		int k = 3;
		while (k <= 32719)
		{
			int j;
			for (j = 1; j < n && k % this.primes[j] != 0; j++) ;
			if (j == n)
			{
				this.primes[limit] = k;
				n = (limit > 54 ? 54 : limit);
				limit++;
			}
			k += 2;
		}
		markExcluded();
	}

	public void markExcluded() throws LicenseException {
		if (this.step.equals(BigInteger.ZERO)) {
			throw new LicenseException(AddressUtils.decodeString("", 0, 26, 78));
		}
		// The window holds (limit-start)/step+1 positions, capped at 32768. A step of 0 is
		// rejected first because it would divide by zero.
		int t = this.limit.subtract(this.start).divide(this.step).add(BigInteger.ONE).intValue();
		this.excluded = new boolean[(t >= 32768 ? 32768 : t)];
		for (int i = 0; i < 3511; i++) {
			// The inverse of step modulo p gives the first index k at which start+k·step is
			// divisible by p. For p=1 the inverse is 0, so that entry is skipped, and a step
			// sharing the factor p makes modInverse throw. Example: start 11, step 2, p 3 gives
			// inverse 2 and k=(3-2)·2%3=2, which is the value 15.
			BigInteger gmpInv = this.step.modInverse(BigInteger.valueOf(this.primes[i]));
			boolean[] markExcluded = this.excluded;
			int n = this.primes[i];
			BigInteger g = this.start;
			BigInteger s = this.step;
			int j = gmpInv.intValue();
			if (j > 0) {
				int k = (n - g.mod(BigInteger.valueOf(n)).intValue()) * j % n;
				// When the first hit is p itself, that index is stepped over so the prime is kept.
				// After that, every p-th index is marked.
				boolean a = ((g.bitLength() + 31) / 32 <= 1 && g.add(s.multiply(BigInteger.valueOf(k))).intValue() == n);
				for (;;) {
					if (a) {
						k += n;
						a = false;
					} else if (k < markExcluded.length) {
						markExcluded[k] = true;
						a = true;
					} else break;
				}
			}
		}
	}

	public BigInteger next() throws LicenseException {
		int i;
		for (i = this.index; i < this.excluded.length && this.excluded[i]; i++) ;
		this.index = i;
		if (this.index == this.excluded.length) {
			// Advances start past the whole window and sieves again from index 0 while start is
			// still within limit.
			this.start = this.start.add(this.step.multiply(BigInteger.valueOf(this.excluded.length)));
			if (this.start.compareTo(this.limit) <= 0) {
				this.index = 0;
				markExcluded();
				return next();
			} else {
				return null;
			}
		}
		return this.start.add(this.step.multiply(BigInteger.valueOf(this.index++)));
	}
}
