/*
 * Groups the mutable state of one AES-GCM operation as public fields with no logic, so the code
 * driving the operation reads and writes them between calls. Every array starts null and every
 * number starts at zero until that code fills them.
 */
package app.format;

/**
 * State of one AES-GCM operation (see GcmCipher2).
 */
public class StreamState {
    // GHASH accumulator, counter block, first counter block (J0), keystream or staging block, tag
    public byte[] keyA;
    public byte[] keyB;
    public byte[] iv;
    public byte[] tag;
    public byte[] buffer;
    // Bytes staged in the current block; phase 0 (IV), 1 (AAD), 2 (data)
    public int offset;
    public int length;
    // Whether the IV is still a 96-bit one
    public boolean open;
    // Bits of AAD and of data
    public long bytesIn;
    public long bytesOut;
    // Shoup's 4-bit multiples of H, low and high halves
    public long[] blockIndexes;
    public long[] counters;
    // Blocks left before the counter runs out; -1 is unlimited
    public long mark;
    // AES key schedule and round count
    public int[] table;
    public int position;
}
