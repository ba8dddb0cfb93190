/*
 * Builds length-limited canonical Huffman codes for a fixed number of symbols and writes them to a
 * BitBuffer. buildCodes runs the steps in order. buildTree merges the two least frequent nodes
 * until one root remains, the root's writeCode fills codeLengths, limitLengths caps the lengths at
 * maxCodeLength and rebalances the counts per length, and assignCodes turns those counts into
 * codes. Codes are stored bit-reversed and passed with their lengths to output.writeBits, so
 * output must be set before writeSymbol.
 */
package app.format;

public class HuffmanCoder
{
    /**
     * Each of the sixteen entries is its index with the four bits reversed; entries 4 to 15 add 2,
     * 1 or 3 to entries 0 to 3, e.g. index 5 (0101) gets 8 + 2 = 10 (1010).
     */
    public static byte[] reverseTable = new byte[64 / 4];

    static {
        reverseTable[0] = 0;
        reverseTable[1] = 8;
        reverseTable[2] = 4;
        reverseTable[3] = 12;
        for (int i = 0; i < 4; i++) {
            reverseTable[i + 4] = (byte) ((reverseTable[i] + 2) & 0x0f);
            reverseTable[i + 8] = (byte) ((reverseTable[i] + 1) & 0x0f);
            reverseTable[i + 12] = (byte) ((reverseTable[i] + 3) & 0x0f);
        }
    }

    public byte maxCodeLength = 15;

    public short[] frequencies;
    public byte[] codeLengths;
    public short[] codes;

    public BitBuffer output = null;

    public HuffmanCoder(int numCodes, int maxCodeLength) {
        this.maxCodeLength = (byte) maxCodeLength;
        frequencies = new short[numCodes];
        codes = new short[numCodes];
        codeLengths = new byte[numCodes];

        for (int i = 0; i < numCodes; i++) {
            frequencies[i] = codes[i] = codeLengths[i] = 0;
        }

    }

    /**
     * Reverses all 16 bits by reversing each nibble and swapping the nibble order, so 0x8000
     * becomes 0x0001; forward must fit in 16 bits because the top nibble is not masked.
     */
    public static short reverseBits(int forward) {
        return (short) (reverseTable[forward & 0x0f] << 12 |
                        reverseTable[(forward >> 4) & 0x0f] << 8 | reverseTable[(forward >> 8) & 0x0f] << 4 | reverseTable[(forward >> 12)]);
    }

    public final CodeTreeNode buildTree(short[] frequencies) {
        MinHeap minHeap = new MinHeap(frequencies, frequencies.length);
        while (minHeap.size > 1) {
            CodeTreeNode left = minHeap.poll();
            CodeTreeNode right = minHeap.poll();
            CodeTreeNode newNode = new CodeTreeNode(left, right);

            // Insert the merged node and sift it up to its place in the heap
            if (minHeap.size == minHeap.nodes.length) {
                throw new CryptoException(199, IntTripleFormatter.codingError(54, 14, 48));
            }
            minHeap.size++;
            int pos = minHeap.size - 1;
            while (pos > 0) {
                int parent = (pos - 1) / 2;
                if (minHeap.nodes[parent].frequency <= newNode.frequency) {
                    break;
                }
                minHeap.nodes[pos] = minHeap.nodes[parent];
                pos = parent;
            }
            minHeap.nodes[pos] = newNode;
        }
        return minHeap.poll();
    }

    public void buildCodes() {
        try {
            CodeTreeNode root = buildTree(frequencies);
            root.writeCode(codeLengths, 0);
            short blCount[] = limitLengths(codeLengths);
            assignCodes(codeLengths, blCount);

        }
        catch (CryptoException e) {
            // On error 132, the first symbol with a nonzero frequency gets length 1, or symbol 0
            // if every frequency is zero; any other error propagates.
            if (e.errorCode == 132) {
                int i;

                for (i = 0; i < frequencies.length; i++) {
                    if (frequencies[i] != 0) {
                        break;
                    }
                }

                if (i != frequencies.length) {
                    codeLengths[i] = 1;
                }
                else {
                    codeLengths[0] = 1;
                }
            }
            else {
                throw e;
            }
        }
    }

    public void writeSymbol(int code) {
        output.writeBits(codes[code], codeLengths[code]);
    }

    public final void assignCodes(byte[] bitLengths, short[] blCount) {
        blCount[0] = 0;

        int[] nextCode = new int[maxCodeLength + 1];

        int code = 0;
        int bits;
        // nextCode[bits] is the first code of that length, left-aligned to 16 bits: for lengths
        // {1,2,2}, nextCode[1] = 0, nextCode[2] = 0x8000, and code ends at 0x10000.
        for (bits = 1; bits <= maxCodeLength; bits++) {
            nextCode[bits] = code;
            code += blCount[bits] << (16 - bits);
        }

        // The lengths must fill the code space exactly, so a lone symbol of length 1 stops at
        // 0x8000 and throws here.
        if (code != (1 << 16)) {
            throw new CryptoException(199, IntTripleFormatter.codingError(108, 19, 48));
        }

        for (int i = 0; i < bitLengths.length; i++) {
            int len = bitLengths[i];
            if (len != 0) {
                // In the {1,2,2} example, the second length-2 symbol gets 0xC000 and is stored
                // reversed as 0x0003, which puts the first code bit in bit 0.
                codes[i] = reverseBits(nextCode[len]);
                nextCode[len] += 1 << (16 - len);
            }
        }
    }

    public final short[] limitLengths(byte[] bitLengths) {

        // Indexed by the original length, so lengths up to maxCodeLength + 99 can be counted.
        byte[] overflowedCounts = new byte[maxCodeLength + 100];
        for (int i = 0; i < overflowedCounts.length; i++) {
            overflowedCounts[i] = 0;
        }

        short[] blCount = new short[maxCodeLength + 1];
        for (int i = 0; i <= maxCodeLength; i++) {
            blCount[i] = 0;
        }

        boolean hasOverflow = false;
        for (int i = 0; i < bitLengths.length; i++) {
            if (bitLengths[i] > maxCodeLength) {
                overflowedCounts[bitLengths[i]]++;
                bitLengths[i] = maxCodeLength;
                hasOverflow = true;
            }
            blCount[bitLengths[i]]++;
        }

        if (!hasOverflow) {
            return blCount;
        }

        int totalOverflow = 0;
        int firstOverflow = 0;

        // Example with maxCodeLength 15 and lengths 17, 17, 16: totalOverflow is 2 after 17 and 4
        // after 16. Lengths 17 and 16 alone leave firstOverflow at 1 when 16 is reached, and that
        // throws.
        for (int bits = overflowedCounts.length - 1; bits >= maxCodeLength + 1; bits--) {
            if (firstOverflow % 2 != 0) {
                throw new CryptoException(199, IntTripleFormatter.codingError(92, 16, 101));
            }

            firstOverflow = firstOverflow / 2;
            totalOverflow += overflowedCounts[bits] + firstOverflow;
            firstOverflow += overflowedCounts[bits];
        }

        int bits = maxCodeLength;
        // Each move of one code from length bits to bits + 1 subtracts 1 << (maxCodeLength -
        // bits), so the 4 above is used up by two moves from length 14 to 15 when at least two
        // codes have length 14.
        while (true) {
            bits--;
            if (blCount[bits] == 0) {
                continue;
            }
            int target;
            while (true) {
                // Move one code word from frequency of "bits" to "target"

                blCount[bits]--;
                target = bits + 1;
                blCount[target]++;

                totalOverflow -= 1 << (maxCodeLength - bits);

                if (totalOverflow <= 0 || target >= maxCodeLength) {
                    break;
                }

                bits = target;
            }
            if (totalOverflow <= 0) {
                break;
            }
            bits = target;
        }

        // A negative remainder is returned by moving totalOverflow / 2 codes from length
        // maxCodeLength to maxCodeLength - 1.
        if (totalOverflow < 0) {
            blCount[maxCodeLength] += totalOverflow / 2;
            blCount[maxCodeLength - 1] -= totalOverflow / 2;
        }

        try {
            // Reinitialize symbols to assign the actual code lengths to their symbols
            MinHeap minHeap = new MinHeap(frequencies, frequencies.length);
            // Lengths are handed out from longest to shortest in heap order, taken from the
            // frequencies field, which must hold the counts that produced bitLengths.
            for (int len = maxCodeLength; len >= 1; len--) {
                for (int j = 0; j < blCount[len]; j++) {
                    int nextIndex = minHeap.poll().index;
                    bitLengths[nextIndex] = (byte) len;
                }
            }
            return blCount;
        }
        catch (CryptoException e) {
            // A 132 error from the heap at this step is reported as error 199.
            if (e.errorCode == 132) {
                throw new CryptoException(199, IntTripleFormatter.codingError(68, 24, 104));
            }
            else {
                throw e;
            }
        }

    }

    public int trimmedLength() {
        // Example: lengths {3, 0, 2, 0, 0} give 3, and all zeros still give 1.
        int numCodes = codeLengths.length - 1;
        while (codeLengths[numCodes] == 0 && numCodes > 0) {
            numCodes--;
        }
        numCodes++; // Make the count include the last used code
        return numCodes;
    }
}
