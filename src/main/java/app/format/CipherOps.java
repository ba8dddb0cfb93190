/*
 * Runs CAST-128 encryption on top of BouncyCastle's CAST5Engine. The engine builds the key
 * schedule, and its protected subkey arrays are copied into caller-owned arrays. The caller then
 * keeps those km and kr arrays and the returned round count, and passes them to encryptBlock for
 * each 8-byte block. The round functions are borrowed through one shared instance, whose key is
 * never set.
 */
package app.format;

import org.bouncycastle.crypto.engines.CAST5Engine;

/**
 * CAST-128 (RFC 2144) over 64-bit big-endian blocks: 12 rounds for keys up to 80 bits, else 16.
 * The S-boxes, key schedule and round functions are BouncyCastle's CAST5Engine's; the Feistel
 * rounds run here on the masking (Km) and rotation (Kr) subkeys.
 */
public class CipherOps extends CAST5Engine {

    public static final CipherOps SHARED = new CipherOps();

    /** Fills the 16 masking and rotation subkeys; returns the round count. */
    public static int expandKey(byte[] key, int[] km, byte[] kr) {
        CipherOps ops = new CipherOps();
        ops.setKey(key);
        for (int i = 0; i < 16; i++) {
            // CAST5Engine fills its arrays from index 1, so entry i+1 becomes entry i. Only the
            // low five bits of a rotation are kept, because rotations run from 0 to 31.
            km[i] = ops._Km[i + 1];
            kr[i] = (byte) (ops._Kr[i + 1] & 0x1F);
        }
        // For example, a 10-byte (80-bit) key gets 12 rounds and a 16-byte key gets 16.
        return key.length <= 10 ? 12 : 16;
    }

    /** Round function of type 0, 1 or 2 (f1, f2, f3 of RFC 2144). */
    public static int roundFunction(int type, int data, int km, byte kr) {
        int rotation = kr & 0x1F;
        if (type == 0) {
            return SHARED.F1(data, km, rotation);
        }
        if (type == 1) {
            return SHARED.F2(data, km, rotation);
        }
        return SHARED.F3(data, km, rotation);
    }

    public static void encryptBlock(byte[] block, int[] km, byte[] kr, int rounds) {
        int l = readInt(block, 0);
        int r = readInt(block, 4);
        for (int i = 0; i < rounds; i++) {
            int t = r;
            // Round i uses f1, f2 and f3 in turn, chosen by i mod 3, with the halves swapped after
            // every round.
            r = l ^ roundFunction(i % 3, r, km[i], kr[i]);
            l = t;
        }
        // Writing r before l cancels the swap made by the last round.
        writeInt(r, block, 0);
        writeInt(l, block, 4);
    }

    // Big-endian words, as BlowfishEngine reads and writes them
    public static int readInt(byte[] b, int off) {
        return BlowfishEngine.readInt(b, off);
    }

    public static void writeInt(int v, byte[] b, int off) {
        BlowfishEngine.writeInt(v, b, off);
    }
}
