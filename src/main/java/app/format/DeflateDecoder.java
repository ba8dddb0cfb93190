/*
 * Reads the header of a DEFLATE dynamic Huffman block and decodes the code lengths it carries,
 * stopping whenever the bit source runs out. Progress is kept in state, position, phase and
 * symbol, so a readHeader call that returned false can be repeated on the same object once more
 * bits arrive, and it continues where it stopped. On success window holds the literal/length code
 * lengths and output holds the distance code lengths.
 */
package app.format;

public class DeflateDecoder {
    /**
     * Order in which the 3-bit code-length-code lengths arrive; it is shared by all instances and
     * filled by the constructor.
     */
    public static int[] LENGTH_ORDER = new int[19];
    public HuffmanDecoder codeTable;
    public byte[] codeLengths;
    public byte[] literalLengths;
    public byte[] window;
    public byte[] output;
    public int position;
    public int state;
    public int literalLimit;
    public int distanceCount;
    public int codeLengthCount;
    public int phase;
    public int symbol;

    public boolean readHeader(BitReader stream) {
        try {
            // Each case falls through into the next on purpose, so one call runs every remaining
            // step the input allows.
            switch (this.state) {
                case 0:
                    int lit = stream.nextBits(5);
                    if (lit == -1) {
                        return false;
                    }
                    // The literal/length count is the 5-bit field plus 257; for example a field of
                    // 29 gives 286.
                    this.literalLimit = lit + 257;
                    this.state = 1;
                case 1:
                    int dist = stream.nextBits(5);
                    if (dist == -1) {
                        return false;
                    }
                    // The distance count is the 5-bit field plus one, so 29 gives 30; the array is
                    // sized now to hold both sets of lengths back to back.
                    this.distanceCount = dist + 1;
                    this.state = 2;
                    this.literalLengths = new byte[this.literalLimit + this.distanceCount];
                case 2:
                    int codesLen = stream.nextBits(4);
                    if (codesLen == -1) {
                        return false;
                    }
                    // The code-length-code count is the 4-bit field plus four, giving 4 to 19;
                    // entries that are not sent stay zero in the new 19-entry array.
                    this.codeLengthCount = codesLen + 4;
                    this.codeLengths = new byte[19];
                    this.position = 0;
                    this.state = 3;
                case 3:
                    while (this.position < this.codeLengthCount) {
                        int b = stream.readBits(3);
                        if (b == -1) {
                            return false;
                        }
                        // Values are stored through the permutation, so the first 3-bit value goes
                        // to code 16, the next to 17, then 18, then 0.
                        this.codeLengths[LENGTH_ORDER[this.position]] = (byte) b;
                        this.position++;
                    }
                    this.codeTable = new HuffmanDecoder(this.codeLengths);
                    this.position = 0;
                    this.state = 4;
                    // Phase 6 makes decodeSymbols begin by reading a fresh symbol.
                    this.phase = 6;
                case 4:
                    if (!this.decodeSymbols(stream, this.literalLengths, this.codeTable)) {
                        return false;
                    }
                    // The first literalLimit entries go to window and the rest to output. state
                    // stays 4, so a later call only finds position already at the end and repeats
                    // this split.
                    this.window = new byte[this.literalLimit];
                    this.output = new byte[this.distanceCount];
                    System.arraycopy(this.literalLengths, 0, this.window, 0, this.window.length);
                    System.arraycopy(this.literalLengths, this.window.length, this.output, 0, this.output.length);
                default:
                    return true;
            }
        } catch (Exception e) {
            // Other exceptions, such as an index error when a repeat runs past the end of the
            // array or code 16 comes first, are reported as CryptoException 101; CryptoExceptions
            // pass through unchanged.
            if (e instanceof CryptoException) {
                throw (CryptoException) e;
            } else {
                throw new CryptoException(101, app.format2.AddressUtils.decodeString("", 0, 20, 13));
            }
        }
    }

    // phase 6: the next symbol still has to be read; phase 7: a symbol was read but not yet applied
    public boolean decodeSymbols(BitReader stream, byte[] out, HuffmanDecoder tbl) {
        // Fills out up to its length; a false return keeps phase, symbol and position, so a retry
        // resumes at the same spot.
        while (this.position < out.length) {
            if (this.phase == 6) {
                this.symbol = tbl.decode(stream);
                // A result of -1 ends the call with phase still 6, so the next call reads this
                // symbol again.
                if (this.symbol == -1) {
                    return false;
                }
                this.phase = 7;
            }
            // Phase stays 7 until the repeat count has been read, so a retry after running out of
            // bits reads only the extra bits and not the symbol again.
            switch (this.symbol) {
                case 16:
                    byte lastSym = out[this.position - 1];
                    // Code 16 repeats the previous length 3 to 6 times from 2 extra bits; a
                    // readBits result of -1 shows up here as 2.
                    int rep16 = stream.readBits(2) + 3;
                    if (rep16 == 2) {
                        return false;
                    }
                    this.phase = 6;
                    for (int i = 0; i < rep16; i++) {
                        out[this.position++] = lastSym;
                    }
                    break;
                case 17:
                    // Code 17 writes 3 to 10 zeros from 3 extra bits; for example bits of 5 give 8
                    // zeros.
                    int rep17 = stream.readBits(3) + 3;
                    if (rep17 == 2) {
                        return false;
                    }
                    this.phase = 6;
                    for (int i = 0; i < rep17; i++) {
                        out[this.position++] = 0;
                    }
                    break;
                case 18:
                    int rep18;
                    // Code 18 writes 11 to 138 zeros from 7 extra bits; a readBits result of -1
                    // shows up here as 10.
                    rep18 = stream.readBits(7) + 11;
                    if (rep18 == 10) {
                        return false;
                    }
                    this.phase = 6;
                    for (int i = 0; i < rep18; i++) {
                        out[this.position++] = 0;
                    }
                    break;
                default:
                    // Codes 0 to 15 are lengths themselves and are stored as they are.
                    out[this.position++] = (byte) this.symbol;
                    this.phase = 6;
                    break;
            }
        }
        return true;
    }

    public DeflateDecoder() {
        LENGTH_ORDER = new int[]{16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
        this.state = 0;
    }
}
