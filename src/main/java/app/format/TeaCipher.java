/*
 * Describes a block cipher with a 128-bit key and a 64-bit block and IV. It generates random keys
 * and IVs of those sizes and returns encryptor and decryptor transforms built from its mode,
 * direction and IV size. Static helpers convert big-endian words and run the block algorithm in
 * place over a byte array, using a four-word key loaded by loadKey.
 */
package app.format;

public class TeaCipher extends AbstractBuffer {
    public static int readInt(byte[] bArr, int i) {
        // Big-endian: the byte at i is the most significant, and the masks strip the sign
        // extension of the other bytes.
        return ((bArr[i + 3] & 255) << 0) | ((bArr[i] << 24) & -16777216) | ((bArr[i + 1] << 16) & 16711680) | ((bArr[i + 2] << 8) & 65280);
    }

    public static void writeInt(int i, byte[] bArr, int i2) {
        bArr[i2 + 0] = (byte) (i >>> 24);
        bArr[i2 + 1] = (byte) (i >>> 16);
        bArr[i2 + 2] = (byte) (i >>> 8);
        bArr[i2 + 3] = (byte) i;
    }

    @Override
    public void generateIv() {
        // Sizes are in bits, so the default blockSize 64 gives an 8-byte IV and keySize 128 gives
        // a 16-byte key.
        setIv(CryptoUtils.newRandomBytes(this.blockSize / 8));
    }

    @Override
    public void generateKey() {
        setKey(CryptoUtils.newRandomBytes(this.keySize / 8));
    }

    @Override
    public Transform newEncryptor(byte[] bArr, byte[] bArr2) {
        return new TeaCipher2(bArr, bArr2, this.mode, this.direction, this.ivBits);
    }

    @Override
    public Transform newDecryptor(byte[] bArr, byte[] bArr2) {
        return new BlockState(bArr, bArr2, this.mode, this.direction, this.ivBits);
    }

    public TeaCipher() {
        this.keyRanges = new CipherParams[]{new CipherParams(128, 128, 0)};
        this.blockRanges = new CipherParams[]{new CipherParams(64, 2147483615, 32)};
        this.blockSize = 64;
        this.ivBits = 64;
        this.keySize = 128;
        this.mode = 1;
        this.direction = 1;
    }

    // Encrypts the data in place with the XXTEA block algorithm.
    public static void encrypt(byte[] bArr, int[] iArr) {
        // Works on whole 4-byte words, and trailing bytes past a multiple of 4 are neither read
        // nor written. The round count is 6 + 52 / words, so 8 bytes get 32 rounds and 16 bytes
        // get 19; fewer than 4 bytes divides by zero.
        int length = bArr.length >>> 2;
        int i = (52 / length) + 6;
        int[] iArr2 = new int[length];
        for (int i2 = 0; i2 < length; i2++) {
            iArr2[i2] = readInt(bArr, i2 * 4);
        }
        int i3 = length - 1;
        int i4 = iArr2[i3];
        int i5 = 0;
        for (int i6 = i; i6 > 0; i6--) {
            // Subtracting 1640531527 equals adding 0x9E3779B9 modulo 2^32.
            i5 -= 1640531527;
            int i7 = (i5 >>> 2) & 3;
            int i8 = 0;
            while (i8 < i3) {
                int i9 = i8 + 1;
                int i10 = iArr2[i9];
                int i11 = i4 >>> 5;
                int i12 = i5 ^ i10;
                iArr2[i8] = iArr2[i8] + ((i12 + (i4 ^ iArr[(i8 & 3) ^ i7])) ^ ((i11 ^ (i10 << 2)) + ((i10 >>> 3) ^ (i4 << 4))));
                i4 = iArr2[i8];
                i8 = i9;
            }
            int i13 = iArr2[0];
            // The last word wraps around to use word 0 as its right neighbour, and i8 now equals
            // i3, which selects its key word.
            iArr2[i3] = iArr2[i3] + ((((i4 >>> 5) ^ (i13 << 2)) + ((i13 >>> 3) ^ (i4 << 4))) ^ ((i13 ^ i5) + (i4 ^ iArr[(i8 & 3) ^ i7])));
            i4 = iArr2[i3];
        }
        for (int i14 = 0; i14 < length; i14++) {
            writeInt(iArr2[i14], bArr, i14 * 4);
        }
    }

    public static void loadKey(byte[] bArr, int[] iArr) {
        // Expects at least 16 bytes and fills the four key words in big-endian order.
        for (int i = 0; i < 4; i++) {
            iArr[i] = readInt(bArr, i * 4);
        }
    }
}
