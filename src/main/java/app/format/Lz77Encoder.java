/*
 * Compresses inputBuffer with LZ77, passing each literal or (length, distance) pair to rangeCoder.
 * hashHead holds the latest position for each 14-bit hash of three bytes, and hashChain links each
 * position to the previous one with the same hash. findLongestMatch and insertHash share those
 * tables and the fields matchLength, bestLength and matchPos, so encodeBlock sets matchLength and
 * clears bestLength before each search. A true return from the coder stops encoding with
 * inputOffset at the resume point.
 */
package app.format;

/**
 * LZ77 stage with a 3-byte hash match finder (16K heads, chains up to 32K back)
 * and lazy matching; literals and matches are handed to the coder.
 */
public class Lz77Encoder extends BufferedFilter {
    /**
     * Start of the best match from the last search; the distance sent is inputOffset - matchPos.
     */
    public int matchPos;
    public int matchLength;
    /**
     * Reset to 0 before each search and only ever raised within it; it is also the offset of the
     * quick first-byte test.
     */
    public int bestLength;
    /**
     * Positions are stored as short and read back with & 0xffff, so 0 to 65534 are positions and
     * -1 (0xffff) marks an empty slot.
     */
    public short[] hashHead;
    public short[] hashChain;
    public int[] levelThresholds;
    /**
     * Chain-search budget: it drops by two per candidate, so about 40 candidates are tried.
     */
    public int niceLength;
    public RangeCoder rangeCoder;
    /** 0 while writing, 1 finish requested, 2 final block written, 3 flush requested. */
    public int flushMode;

    /**
     * Leaves an empty window with inputOffset and inputLength both 1, every hash slot at -1 and
     * the coder reset.
     */
    public Lz77Encoder() {
        levelThresholds = new int[6];
        niceLength = 80;
        levelThresholds[0] = 6;
        levelThresholds[1] = 20;
        levelThresholds[2] = 45;
        levelThresholds[3] = 80;
        levelThresholds[4] = 200;
        levelThresholds[5] = 1000;
        rangeCoder = new RangeCoder();
        source = new BitBuffer();
        pending = 0;
        totalRead = 0L;
        inputBuffer = new byte[65535];
        inputOffset = 0;
        inputLength = 0;
        hashHead = new short[16384];
        for (int i = 0; i < 16384; i++) {
            hashHead[i] = -1;
        }
        hashChain = new short[65535];
        for (int i = 0; i < 65535; i++) {
            hashChain[i] = -1;
        }
        pending = 0;
        totalRead = 0L;
        source.readPos = 0;
        source.writePos = 0;
        source.bitCount = 0;
        inputOffset = 1;
        inputLength = 1;
        rangeCoder.reset();
        for (int j = 0; j < 16384; j++) {
            hashHead[j] = -1;
        }
        for (int k = 0; k < 65535; k++) {
            hashChain[k] = -1;
        }
    }

    /**
     * Masks to 14 bits, a bucket from 0 to 16383. Bytes arrive sign-extended, but the mask still
     * keeps the result in range; hash3(1,2,3) = 64 ^ 16 ^ 3 = 83.
     */
    public final int hash3(int i, int j, int k) {
        return (i << 6 ^ j << 3 ^ k) & 0x3fff;
    }

    /**
     * Walks the chain from the head of bucket i, looking for the longest match for the position
     * inputOffset + j. The search stops at the first full-length match, at 32K back, or when the
     * budget runs out.
     */
    public final void findLongestMatch(int i, int j) {
        int k = niceLength;
        int l = (hashHead[i]) & 0xffff;
        int i1 = inputOffset + j;
        // Candidates more than 32768 back are out of range, and 0xffff ends the chain.
        for (; l != 0xffff && l >= i1 - 32768; l = (hashChain[l]) & 0xffff) {
            int k1 = k - 1;
            if (k <= 0) {
                break;
            }
            // A candidate can only beat bestLength if it matches at that offset, so most
            // candidates are rejected with one comparison.
            if (inputBuffer[l + bestLength] == inputBuffer[i1 + bestLength]) {
                int j1 = 0;
                for (; j1 < matchLength && inputBuffer[l + j1] == inputBuffer[i1 + j1]; j1++) {
                }
                if (j1 > bestLength) {
                    bestLength = j1;
                    matchPos = l;
                    if (j1 == matchLength) {
                        return;
                    }
                }
            }
            // the search budget drops by two per step; once spent, the chain is cut here
            k = k1 - 1;
            if (k == 0) {
                hashChain[l] = -1;
                return;
            }
        }
    }

    /**
     * Computes the same hash as hash3 and pushes position l to the front of its bucket, linking
     * the old head behind it.
     */
    public final void insertHash(int i, int j, int k, int l) {
        int i1 = (i << 6 ^ j << 3 ^ k) & 0x3fff;
        short previous = hashHead[i1];
        hashHead[i1] = (short) l;
        hashChain[l] = previous;
    }

    /**
     * Returns true when the coder reports it is full, and in that case inputOffset stays where
     * encoding stopped. When flag is true and more input is coming, encoding stops 259 bytes
     * before the end, so a 258-byte match and its lookahead never read past the data.
     */
    public final boolean encodeBlock(boolean flag) {
        // Stopping 259 bytes short keeps a 258-byte match plus the three-byte lookahead inside the
        // data.
        int i = inputLength - 257 - 2;
        matchLength = 258;
        for (; inputOffset < i; ) {
            byte first = inputBuffer[inputOffset];
            byte second = inputBuffer[inputOffset + 1];
            int l = hash3(first, second, inputBuffer[inputOffset + 2]);
            bestLength = 0;
            if (hashHead[l] != -1) {
                findLongestMatch(l, 0);
            }
            int prevLength = bestLength;
            if (prevLength > 2) {
                // lazy matching: a longer match one byte on wins, the current byte goes out as a literal
                byte next1 = inputBuffer[inputOffset + 1];
                byte next2 = inputBuffer[inputOffset + 2];
                byte next3 = inputBuffer[inputOffset + 3];
                int l1 = hash3(next1, next2, next3);
                if (hashHead[l1] != -1) {
                    findLongestMatch(l1, 1);
                    // findLongestMatch only replaces a shorter match, so when the lookahead finds
                    // nothing longer, the first match and its matchPos stay.
                    if (prevLength < bestLength) {
                        byte lit1 = inputBuffer[inputOffset];
                        byte lit2 = inputBuffer[inputOffset + 1];
                        byte lit3 = inputBuffer[inputOffset + 2];
                        insertHash(lit1, lit2, lit3, inputOffset);
                        if (rangeCoder.encodeLiteral(inputBuffer[inputOffset++] & 0xff)) {
                            return true;
                        }
                    }
                }
                byte match1 = inputBuffer[inputOffset];
                byte match2 = inputBuffer[inputOffset + 1];
                byte match3 = inputBuffer[inputOffset + 2];
                insertHash(match1, match2, match3, inputOffset);
                boolean flag1 = rangeCoder.encodeMatch(bestLength, inputOffset - matchPos);
                int l2 = inputOffset + bestLength;
                // Positions inside the match are hashed too, so later data can refer back to them.
                for (inputOffset++; !flag1 && inputOffset < l2; ) {
                    byte skip1 = inputBuffer[inputOffset];
                    byte skip2 = inputBuffer[inputOffset + 1];
                    byte skip3 = inputBuffer[inputOffset + 2];
                    int j3 = hash3(skip1, skip2, skip3);
                    int k3 = hashHead[j3];
                    hashHead[j3] = (short) inputOffset;
                    hashChain[inputOffset] = (short) k3;
                    inputOffset++;
                }

                if (flag1) {
                    // Jumping past the match keeps it from being sent again on resume; the
                    // positions skipped are then not hashed.
                    inputOffset = l2;
                    return true;
                }
            } else {
                byte lit1 = inputBuffer[inputOffset];
                byte lit2 = inputBuffer[inputOffset + 1];
                insertHash(lit1, lit2, inputBuffer[inputOffset + 2], inputOffset);
                if (rangeCoder.encodeLiteral(inputBuffer[inputOffset++] & 0xff)) {
                    return true;
                }
            }
        }

        // With more input to come, false means the safe region was used up without the coder
        // filling, and the caller refills.
        if (flag) {
            return false;
        }
        boolean flag2;
        do {
            // Fewer than three bytes cannot be hashed, so the last bytes go out as literals.
            if (inputOffset >= inputLength - 2) {
                for (; inputOffset < inputLength; ) {
                    if (rangeCoder.encodeLiteral(inputBuffer[inputOffset++] & 0xff)) {
                        return true;
                    }
                }
                return true;
            }
            byte head1 = inputBuffer[inputOffset];
            byte head2 = inputBuffer[inputOffset + 1];
            byte head3 = inputBuffer[inputOffset + 2];
            int i2 = hash3(head1, head2, head3);
            bestLength = 0;
            if (hashHead[i2] != -1) {
                // Near the end, matchLength is capped by the bytes left, so comparisons stay
                // inside the data.
                int k1 = inputLength - inputOffset;
                if (k1 >= 258) {
                    k1 = 258;
                }
                matchLength = k1;
                findLongestMatch(i2, 0);
            }
            byte cur1 = inputBuffer[inputOffset];
            byte cur2 = inputBuffer[inputOffset + 1];
            byte cur3 = inputBuffer[inputOffset + 2];
            insertHash(cur1, cur2, cur3, inputOffset);
            if (bestLength >= 3) {
                flag2 = rangeCoder.encodeMatch(bestLength, inputOffset - matchPos);
                int j2 = inputOffset + bestLength;
                while (++inputOffset < j2) {
                    // Only positions with three bytes after them are hashed.
                    if (inputOffset < inputLength - 2) {
                        byte skip1 = inputBuffer[inputOffset];
                        byte skip2 = inputBuffer[inputOffset + 1];
                        byte skip3 = inputBuffer[inputOffset + 2];
                        insertHash(skip1, skip2, skip3, inputOffset);
                    }
                }
            } else {
                flag2 = rangeCoder.encodeLiteral(inputBuffer[inputOffset++] & 0xff);
            }
        } while (!flag2);

        return true;
    }
}
