/*
 * Buffers up to CAPACITY deflate symbols (each a literal byte or a length/distance pair) while
 * counting how often each literal/length code and distance code occurs. writeBlock turns those
 * counts into Huffman codes through HuffmanCoder. It then sends the code lengths through
 * CodeLengthEncoder with a 19-symbol code of their own. Finally it replays the buffer as codes
 * plus extra bits into one BitBuffer and resets for the next block. Callers must call writeBlock
 * as soon as an encode call returns true.
 */
package app.format;

/**
 * Collects the literals and matches of one deflate block and writes them as a dynamic-Huffman
 * block (RFC 1951 3.2.7). encodeLiteral and encodeMatch return true once the block is full.
 */
public class RangeCoder {
    /**
     * The number of symbols in one block. A single code's count can reach at most 16384, or 16385
     * for end-of-block, which still fits the short frequency arrays.
     */
    public static final int CAPACITY = 16384;
    /** Order in which the code-length code lengths are sent. */
    public static final int[] LENGTH_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
    public static final int[] LENGTH_BASE = new int[29];
    public static final int[] LENGTH_EXTRA = new int[29];
    public static final int[] DISTANCE_BASE = new int[30];
    public static final int[] DISTANCE_EXTRA = new int[30];

    static {
        // Builds the length table. Codes 0-7 take no extra bits and cover 3-10, and after that
        // every four codes add one extra bit, e.g. code 8 is base 11 with 1 bit and code 27 is
        // base 227 with 5 bits. Code 28 is then set to exactly 258 with no extra bits, instead of
        // the 259 the loop would give next.
        int base = 3;
        for (int i = 0; i < 28; i++) {
            LENGTH_EXTRA[i] = i < 8 ? 0 : (i - 4) / 4;
            LENGTH_BASE[i] = base;
            base += 1 << LENGTH_EXTRA[i];
        }
        LENGTH_BASE[28] = 258;
        // Builds the distance table. Codes 0-3 cover 1-4 exactly, and after that every two codes
        // add one extra bit, e.g. code 4 is base 5 with 1 bit.
        base = 1;
        for (int i = 0; i < 30; i++) {
            DISTANCE_EXTRA[i] = i < 4 ? 0 : (i - 2) / 2;
            DISTANCE_BASE[i] = base;
            base += 1 << DISTANCE_EXTRA[i];
        }
    }

    /**
     * Parallel arrays: a zero in distances marks symbols[i] as a literal byte, and any other value
     * makes symbols[i] the match length.
     */
    public short[] symbols = new short[CAPACITY];
    public short[] distances = new short[CAPACITY];
    public int count;
    public short[] literalFrequencies = new short[286];
    public short[] distanceFrequencies = new short[30];

    public void reset() {
        this.count = 0;
        for (int i = 0; i < this.literalFrequencies.length; i++) {
            this.literalFrequencies[i] = 0;
        }
        for (int i = 0; i < this.distanceFrequencies.length; i++) {
            this.distanceFrequencies[i] = 0;
        }
    }

    /**
     * The value must be 0-255 and count must be below CAPACITY. The caller must respond to a true
     * return by calling writeBlock, otherwise the next call indexes past the arrays.
     */
    public boolean encodeLiteral(int value) {
        this.symbols[this.count] = (short) value;
        this.distances[this.count++] = 0;
        this.literalFrequencies[value]++;
        return this.count == CAPACITY;
    }

    /**
     * The length must be 3-258 and the distance at least 1, because a stored distance of 0 would
     * be written as a literal. The match counts toward literal/length code 257+lengthCode(length)
     * and distance code distanceCode(distance).
     */
    public boolean encodeMatch(int length, int distance) {
        this.symbols[this.count] = (short) length;
        this.distances[this.count++] = (short) distance;
        this.literalFrequencies[257 + lengthCode(length)]++;
        this.distanceFrequencies[distanceCode(distance)]++;
        return this.count == CAPACITY;
    }

    /**
     * Finds the last code whose base is at most length. 258 is checked first because code 27 (base
     * 227 plus up to 31 from 5 extra bits) would also cover it. E.g. 13 gives code 9, and 14 also
     * gives code 9 with extra value 1.
     */
    public static int lengthCode(int length) {
        if (length == 258) {
            return 28;
        }
        int code = 0;
        while (code < 27 && LENGTH_BASE[code + 1] <= length) {
            code++;
        }
        return code;
    }

    /**
     * Runs the same search over DISTANCE_BASE, e.g. distance 6 stops at code 4 (base 5) because
     * code 5's base is 7.
     */
    public static int distanceCode(int distance) {
        int code = 0;
        while (code < 29 && DISTANCE_BASE[code + 1] <= distance) {
            code++;
        }
        return code;
    }

    /** Writes the collected symbols as one block, final when last is set, and starts a new one. */
    public void writeBlock(BitBuffer out, boolean last) {
        // Counts the end-of-block symbol that is always written last, so it gets a code even in a
        // block with no symbols.
        this.literalFrequencies[256]++;
        HuffmanCoder literals = new HuffmanCoder(286, 15);
        System.arraycopy(this.literalFrequencies, 0, literals.frequencies, 0, 286);
        literals.buildCodes();
        HuffmanCoder distanceCoder = new HuffmanCoder(30, 15);
        System.arraycopy(this.distanceFrequencies, 0, distanceCoder.frequencies, 0, 30);
        distanceCoder.buildCodes();
        // HLIT cannot describe fewer than 257 codes, so the literal table is never trimmed below
        // the end-of-block symbol.
        int literalCount = Math.max(257, literals.trimmedLength());
        int distanceCount = distanceCoder.trimmedLength();

        // The literal and distance code lengths are run-length coded as one sequence, so a run can
        // continue across the boundary between them.
        CodeLengthEncoder runs = new CodeLengthEncoder(literalCount + distanceCount, 7);
        System.arraycopy(literals.codeLengths, 0, runs.codeLengths, 0, literalCount);
        System.arraycopy(distanceCoder.codeLengths, 0, runs.codeLengths, literalCount, distanceCount);
        runs.encodeRuns();
        HuffmanCoder lengthCoder = new HuffmanCoder(19, 7);
        runs.countFrequencies(lengthCoder);
        lengthCoder.buildCodes();
        int lengthCount = 19;
        // Drops trailing zero lengths in transmission order, but keeps at least the 4 that the
        // HCLEN field requires.
        while (lengthCount > 4 && lengthCoder.codeLengths[LENGTH_ORDER[lengthCount - 1]] == 0) {
            lengthCount--;
        }

        // BFINAL, then BTYPE 2 (dynamic Huffman codes)
        out.writeBits((last ? 1 : 0) | 4, 3);
        // The 3 header bits above come to 5 for the last block and 4 otherwise, with BTYPE in bits
        // 1-2. The count fields are sent minus their minimums: HLIT-257, HDIST-1 and HCLEN-4.
        out.writeBits(literalCount - 257, 5);
        out.writeBits(distanceCount - 1, 5);
        out.writeBits(lengthCount - 4, 4);
        for (int i = 0; i < lengthCount; i++) {
            out.writeBits(lengthCoder.codeLengths[LENGTH_ORDER[i]], 3);
        }
        runs.writeSymbols(out, lengthCoder);

        // Both coders write directly into out, interleaved with the raw extra bits, so the order
        // of calls here is the bit order of the stream.
        literals.output = out;
        distanceCoder.output = out;
        for (int i = 0; i < this.count; i++) {
            // The mask is needed because distance 32768 was stored as the short -32768.
            int distance = this.distances[i] & 0xffff;
            if (distance == 0) {
                literals.writeSymbol(this.symbols[i]);
                continue;
            }
            int length = this.symbols[i];
            int code = lengthCode(length);
            literals.writeSymbol(257 + code);
            // The extra bits hold the offset from the code's base, e.g. length 14 sends symbol 266
            // followed by one bit of value 1.
            if (LENGTH_EXTRA[code] > 0) {
                out.writeBits(length - LENGTH_BASE[code], LENGTH_EXTRA[code]);
            }
            code = distanceCode(distance);
            distanceCoder.writeSymbol(code);
            if (DISTANCE_EXTRA[code] > 0) {
                out.writeBits(distance - DISTANCE_BASE[code], DISTANCE_EXTRA[code]);
            }
        }
        // Writes end-of-block, then reset clears count and all frequencies so the next block
        // starts empty.
        literals.writeSymbol(256);
        this.reset();
    }
}
