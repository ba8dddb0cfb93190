/*
 * Adds static helpers for encrypting 64-bit blocks: big-endian int packing, loading a 16-byte key
 * into four ints, and an in-place round loop over an 8-byte block.
 */
package app.format;

public class XteaCipher4 extends Cbc64Spec
{
    public static int readInt(byte[] bytes, int offset) {
        // The masks remove the sign extension that comes from promoting the bytes, so bytes 80 00
        // 00 01 give 0x80000001.
        return (bytes[offset] << 24) & 0xff000000 | (bytes[offset + 1] << 16) & 0xff0000 |
                (bytes[offset + 2] << 8) & 0xff00 | bytes[offset + 3] & 0xff;
    }

    public static void writeInt(int value, byte[] bytes, int offset) {
        bytes[offset + 0] = (byte) (value >>> 24);
        bytes[offset + 1] = (byte) (value >>> 16);
        bytes[offset + 2] = (byte) (value >>> 8);
        bytes[offset + 3] = (byte) value;
    }

    /**
     * key needs at least 16 bytes and k at least four slots.
     */
    public static void loadKey(byte[] key, int[] k) {
        for (int i = 0; i < 4; i++) {
            k[i] = readInt(key, i << 2);
        }
    }

    public static void encryptBlock(byte[] buffer, int[] key, int rounds) {
        int delta = 0x9E3779B9;
        int sum = 0;
        int v0 = readInt(buffer, 0);
        int v1 = readInt(buffer, 4);

        for (int r = 0; r < rounds; r++) {
            sum += delta;
            // + binds tighter than ^, so this XORs ((v1 << 4) + key[0]), (v1 + sum) and ((v1 >>>
            // 5) + key[1]), with int overflow wrapping modulo 2^32.
            v0 += (v1 << 4) + key[0] ^ v1 + sum ^ (v1 >>> 5) + key[1];
            v1 += (v0 << 4) + key[2] ^ v0 + sum ^ (v0 >>> 5) + key[3];
        }

        writeInt(v0, buffer, 0);
        writeInt(v1, buffer, 4);
    }
}
