/*
 * Builds a two-level lookup table from canonical Huffman code lengths, indexed by symbol with 0
 * meaning unused, and decodes symbols from a BitReader with it. The first 512 entries are indexed
 * by the next 9 bits: codes of up to 9 bits resolve there, while longer codes meet a negative
 * entry pointing to a subtable stored after them. Each entry keeps a bit count in its low 4 bits
 * and the symbol, or the negated subtable start, above them.
 */
package app.format;

import app.format2.AddressUtils;

public class HuffmanDecoder {

    public short[] lookupTable;

    public HuffmanDecoder(byte[] codeLengths) {
        int[] blCount = new int[16];
        for (int i = 0; i < 16; i++) {
            blCount[i] = 0;
        }

        int[] nextCode = new int[16];
        for (int i = 0; i < 16; i++) {
            nextCode[i] = 0;
        }

        // Count codes of each length
        for (int i = 0; i < codeLengths.length; i++) {
            if (codeLengths[i] > 0) {
                blCount[codeLengths[i]]++;
            }
        }

        int code = 0;
        int lookupSize = 512;
        for (int bits = 1; bits <= 15; bits++) {
            nextCode[bits] = code;
            // Codes are kept left-aligned in 16 bits, so a b-bit code takes 1 << (16 - b) of the
            // 65536 space. Example: lengths 1, 2, 2 bring code to 32768 and then 65536.
            code += blCount[bits] << (16 - bits);
            if (bits >= 10) {
                // Masking with 0x1FF80 keeps the 9-bit prefix; each new prefix first reached by
                // b-bit codes adds a subtable of 2^(b-9) entries.
                int count0 = nextCode[bits] & 0x1FF80;
                int count1 = code & 0x1FF80;
                lookupSize += (count1 - count0) >> (16 - bits);
            }
        }

        // The code lengths must fill the code space exactly
        if ((code & 0x7FFF) != 0) {
            String msg = AddressUtils.decodeString("", 0, 26, 58);
            throw new CryptoException(101, msg);
        }

        this.lookupTable = new short[lookupSize];
        int fillPointer = 512;

        // Walking down from length 15 gives each long-code prefix the longest length among its
        // codes, because a prefix shared with shorter codes is claimed by the longer length first.
        for (int n = 15; n >= 10; n--) {
            int p0 = code & 0x1FF80;
            code -= blCount[n] << (16 - n);
            int p1 = code & 0x1FF80;
            int i = p1;

            while (i < p0) {
                // Negative entry: the negated subtable start above the 4-bit length n that the
                // subtable resolves.
                short sub = (short)((-fillPointer << 4) | n);
                this.lookupTable[HuffmanCoder.reverseBits(i)] = sub;
                i += 128;
                fillPointer += 1 << (n - 9);
            }
        }

        for (int symbol = 0; symbol < codeLengths.length; symbol++) {
            int len = codeLengths[symbol];

            if (len != 0) {
                int codeBase = nextCode[len];
                int slot = HuffmanCoder.reverseBits(codeBase);

                if (len <= 9) {
                    // A code of len bits fills every slot whose low len bits match it, stepping by
                    // 2^len up to 512, because the higher bits of the 9-bit window belong to later
                    // codes.
                    do {
                        this.lookupTable[slot] = (short)((symbol << 4) | len);
                        slot += 1 << len;
                    } while (slot < 512);
                } else {
                    // The primary entry for the code's first 9 bits gives the subtable start and,
                    // through its bit count, the subtable's range.
                    int tablePtr = -(this.lookupTable[slot & 0x1FF] >> 4);
                    int rangeEnd = 1 << (this.lookupTable[slot & 0x1FF] & 15);

                    do {
                        this.lookupTable[tablePtr | slot >> 9] = (short)((symbol << 4) | len);
                        slot += 1 << len;
                    } while (slot < rangeEnd);
                }

                // Advances to the next code of this length for the following symbol that has it.
                nextCode[len] = codeBase + (1 << (16 - len));
            }
        }
    }

    public int decode(BitReader input) {
        // A negative peek result sends decoding to the else branch, which works only with the bits
        // the reader still holds.
        int prefixWindow = input.peekBits(9);
        int symbol;
        short entry;

        if (prefixWindow >= 0) {
            entry = this.lookupTable[prefixWindow];

            if (entry >= 0) {
                symbol = entry & 15;
                input.consumeBits(symbol);
                return entry >> 4;
            }

            int base = -(entry >> 4);
            int bits = entry & 15;
            prefixWindow = input.peekBits(bits);

            if (prefixWindow >= 0) {
                entry = this.lookupTable[prefixWindow >> 9 | base];
                symbol = entry & 15;
                input.consumeBits(symbol);
                return entry >> 4;
            }

            // Fewer bits remain than the subtable needs, so the code is accepted only if its
            // length fits in what remains.
            int availableBits = input.bitCount;
            prefixWindow = input.peekBits(availableBits);
            entry = this.lookupTable[prefixWindow >> 9 | base];
            symbol = entry & 15;

            if (symbol <= availableBits) {
                input.consumeBits(symbol);
                return entry >> 4;
            }
        } else {
            int availableBits = input.bitCount;
            prefixWindow = input.peekBits(availableBits);
            entry = this.lookupTable[prefixWindow];

            if (entry >= 0) {
                symbol = entry & 15;
                if (symbol <= availableBits) {
                    input.consumeBits(symbol);
                    return entry >> 4;
                }
            }
        }

        // -1 means no complete symbol could be read from the available bits.
        return -1;
    }
}
