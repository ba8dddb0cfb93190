/*
 * Run-length encodes the inherited codeLengths array into symbols, using 16, 17 and 18 for runs
 * and storing each run's extra-bit value and width at the same index in parallel arrays. After
 * encodeRuns, countFrequencies tallies the symbols into a second HuffmanCoder and writeSymbols
 * emits each one through it, followed by any extra bits.
 */
package app.format;

/**
 * Splits the flat set of literal/length + distance code lengths into
 * Huffman-coded "command" symbols. Implements the repeat codes
 * 16 (repeat previous), 17 (short zero run), and 18 (long zero run).
 */
public class CodeLengthEncoder extends HuffmanCoder {

	public byte[] symbols;
	public int[]  distances;
	public int[]  extras;
	public int    count = 0;
	
	public CodeLengthEncoder(int maxSymbols, int maxBits) {
		super(maxSymbols, maxBits);
		count = 0;
	}

	public void encodeRuns() {
		symbols = new byte[codeLengths.length];
		distances = new int[codeLengths.length];
		extras = new int[codeLengths.length];
		int i = 0;
		final int MAX_ZERO_RUN_SHORT = 137;
		final int MAX_REPEAT = 6;
		final int ZERO_RUN_SHORT_BASE = 3;
		final int ZERO_RUN_LONG_BASE = 11;
		final int ZERO_SHORT_EXTRA = 3;
		final int ZERO_LONG_EXTRA = 7;
		final int REPEAT_BASE = 4;
		final int REPEAT_EXTRA = 2;
		
		while (i < codeLengths.length) {
			if (codeLengths[i] != 0) {
				byte value = codeLengths[i];
				int j = i + 1;
				int runLength = 1 + countRun(value, j, MAX_REPEAT);
				symbols[count++] = value;
				// Short runs emit the value once and advance by one position only.
				if (runLength >= REPEAT_BASE) {
					distances[count] = (byte) (runLength - REPEAT_BASE);
					extras[count] = REPEAT_EXTRA;
					symbols[count++] = 16;
					j += runLength - 1;
				}
				i = j;
			} else {
				int j = i + 1;
				int runLength = 1 + countRun(0, j, MAX_ZERO_RUN_SHORT);
				i += runLength;
				// Trailing zeros produce no symbols; a single 0 is emitted only when nothing was
				// emitted at all, so the stream is never empty.
				if (i == codeLengths.length) {
					if (count == 0) {
						symbols[count++] = 0;
					}
					return;
				}
				// Example: 20 zeros become symbol 18 with 9 in 7 bits; 5 zeros become 17 with 2 in
				// 3 bits.
				if (runLength >= ZERO_RUN_LONG_BASE) {
					extras[count] = ZERO_LONG_EXTRA;
					distances[count] = runLength - ZERO_RUN_LONG_BASE;
					symbols[count++] = 18;
				} else if (runLength >= ZERO_RUN_SHORT_BASE) {
					extras[count] = ZERO_SHORT_EXTRA;
					distances[count] = runLength - ZERO_RUN_SHORT_BASE;
					symbols[count++] = 17;
				} else {
					symbols[count++] = 0;
					// One or two zeros emit a single 0 and step back to one past the start, so a
					// second zero is handled on the next pass.
					i = j;
				}
			}
		}
	}

	public final int countRun(int value, int start, int maxRun) {
		int count = 0;
		int i = start;
		while (i < codeLengths.length && count < maxRun && codeLengths[i++] == value) {
			count++;
		}
		return count;
	}

	public void countFrequencies(HuffmanCoder coder) {
		for (int i = 0; i < count; i++) {
			coder.frequencies[symbols[i]]++;
		}
	}

	public void writeSymbols(BitBuffer output, HuffmanCoder coder) {
		coder.output = output;
		for (int i = 0; i < count; i++) {
			int symbol = symbols[i];
			coder.writeSymbol(symbol);
			if (symbol > 15) {
				output.writeBits(distances[i], extras[i]);
			}
		}
	}
}
