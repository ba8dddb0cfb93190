/*
 * Runs a finite-field Diffie-Hellman exchange with generator 2 and a modulus chosen by key size
 * from hex prime tables. configure must run first: it picks the modulus and keySize and then
 * generates a key pair. The peer's value is then supplied through setPeerValueBytes, and
 * getSharedSecret computes and caches the shared secret. Subclasses decide which BigInteger fields
 * hold the local public value and the peer value. The padded getters size their output to keySize
 * / 8 bytes.
 */
package app.format;

import java.math.BigInteger;

public abstract class DiffieHellman {
    /**
     * Each prime is built by joining StringTable pieces and is parsed later as a base-16
     * BigInteger.
     */
    public static String prime1024Hex = StringTable.decode(0, 32, 68) + StringTable.decode(32, 32, 90)
            + StringTable.decode(64, 32, 68) + StringTable.decode(96, 32, 24) + StringTable.decode(128, 32, 118)
            + StringTable.decode(160, 32, 86) + StringTable.decode(192, 32, 108) + StringTable.decode(224, 32, 115);
    public static final String prime2048Hex = StringTable.decode(256, 32, 108) + StringTable.decode(288, 32, 43)
            + StringTable.decode(320, 32, 64) + StringTable.decode(352, 32, 95) + StringTable.decode(384, 32, 105)
            + StringTable.decode(416, 32, 4) + StringTable.decode(448, 32, 40) + StringTable.decode(480, 32, 118)
            + StringTable.decode(512, 32, 113) + StringTable.decode(544, 32, 66) + StringTable.decode(576, 32, 83)
            + StringTable.decode(608, 32, 13) + StringTable.decode(640, 32, 118) + StringTable.decode(672, 32, 88)
            + StringTable.decode(704, 32, 13) + StringTable.decode(736, 32, 2);
    public static final String prime512Hex = StringTable.decode(768, 32, 50) + StringTable.decode(800, 32, 62)
            + StringTable.decode(832, 32, 104) + StringTable.decode(864, 32, 117);
    public static final String prime1536Hex = StringTable.decode(896, 110, 104) + StringTable.decode(1006, 110, 112)
            + StringTable.decode(1116, 110, 107) + StringTable.decode(1226, 54, 89);
    public static final String prime3072Hex = StringTable.decode(1280, 110, 91) + StringTable.decode(1390, 110, 45)
            + StringTable.decode(1500, 110, 105) + StringTable.decode(1610, 110, 90)
            + StringTable.decode(1720, 110, 10) + StringTable.decode(1830, 110, 76)
            + StringTable.decode(1940, 108, 24);
    public static final String prime4096Hex = StringTable.decode(2048, 110, 45) + StringTable.decode(2158, 110, 50)
            + StringTable.decode(2268, 110, 23) + StringTable.decode(2378, 110, 56)
            + StringTable.decode(2488, 110, 114) + StringTable.decode(2598, 110, 74)
            + StringTable.decode(2708, 110, 119) + StringTable.decode(2818, 110, 77)
            + StringTable.decode(2928, 110, 81) + StringTable.decode(3038, 34, 27);
    public static final String prime6144Hex = StringTable.decode(3072, 110, 82) + StringTable.decode(3182, 110, 11)
            + StringTable.decode(3292, 110, 86) + StringTable.decode(3402, 110, 39)
            + StringTable.decode(3512, 110, 107) + StringTable.decode(3622, 110, 84)
            + StringTable.decode(3732, 110, 62) + StringTable.decode(3842, 110, 23)
            + StringTable.decode(3952, 110, 116) + StringTable.decode(4062, 110, 120)
            + StringTable.decode(4172, 110, 114) + StringTable.decode(4282, 110, 76)
            + StringTable.decode(4392, 110, 80) + StringTable.decode(4502, 106, 71);
    public static final String prime8192Hex = StringTable.decode(4608, 110, 19) + StringTable.decode(4718, 110, 85)
            + StringTable.decode(4828, 110, 89) + StringTable.decode(4938, 110, 102)
            + StringTable.decode(5048, 110, 76) + StringTable.decode(5158, 110, 53)
            + StringTable.decode(5268, 110, 24) + StringTable.decode(5378, 110, 105)
            + StringTable.decode(5488, 110, 45) + StringTable.decode(5598, 110, 47)
            + StringTable.decode(5708, 110, 2) + StringTable.decode(5818, 110, 27)
            + StringTable.decode(5928, 110, 84) + StringTable.decode(6038, 110, 105)
            + StringTable.decode(6148, 110, 39) + StringTable.decode(6258, 110, 46)
            + StringTable.decode(6368, 110, 63) + StringTable.decode(6478, 110, 56)
            + StringTable.decode(6588, 68, 98);
    public static String prime2048AltHex = StringTable.decode(6656, 48, 124) + StringTable.decode(6704, 48, 82)
            + StringTable.decode(6752, 48, 17) + StringTable.decode(6800, 48, 46) + StringTable.decode(6848, 48, 48)
            + StringTable.decode(6896, 48, 9) + StringTable.decode(6944, 48, 24) + StringTable.decode(6992, 48, 79)
            + StringTable.decode(7040, 48, 100) + StringTable.decode(7088, 48, 82) + StringTable.decode(7136, 32, 12);
    public static String prime3072AltHex = StringTable.decode(7168, 48, 58) + StringTable.decode(7216, 48, 104)
            + StringTable.decode(7264, 48, 117) + StringTable.decode(7312, 48, 121)
            + StringTable.decode(7360, 48, 49) + StringTable.decode(7408, 48, 48) + StringTable.decode(7456, 48, 44)
            + StringTable.decode(7504, 48, 23) + StringTable.decode(7552, 48, 33) + StringTable.decode(7600, 48, 10)
            + StringTable.decode(7648, 48, 67) + StringTable.decode(7696, 48, 117) + StringTable.decode(7744, 48, 53)
            + StringTable.decode(7792, 48, 63) + StringTable.decode(7840, 48, 31) + StringTable.decode(7888, 48, 38);
    public static String prime4096AltHex = StringTable.decode(7936, 48, 99) + StringTable.decode(7984, 48, 92)
            + StringTable.decode(8032, 48, 2) + StringTable.decode(8080, 48, 81) + StringTable.decode(8128, 48, 44)
            + StringTable.decode(8176, 48, 91) + StringTable.decode(8224, 48, 103) + StringTable.decode(8272, 48, 49)
            + StringTable.decode(8320, 48, 55) + StringTable.decode(8368, 48, 120) + StringTable.decode(8416, 48, 5)
            + StringTable.decode(8464, 48, 46) + StringTable.decode(8512, 48, 14) + StringTable.decode(8560, 48, 52)
            + StringTable.decode(8608, 48, 57) + StringTable.decode(8656, 48, 48) + StringTable.decode(8704, 48, 21)
            + StringTable.decode(8752, 48, 86) + StringTable.decode(8800, 48, 88) + StringTable.decode(8848, 48, 4)
            + StringTable.decode(8896, 48, 76) + StringTable.decode(8944, 16, 60);
    public static String prime6144AltHex = StringTable.decode(8960, 48, 36) + StringTable.decode(9008, 48, 84)
            + StringTable.decode(9056, 48, 31) + StringTable.decode(9104, 48, 64) + StringTable.decode(9152, 48, 33)
            + StringTable.decode(9200, 48, 59) + StringTable.decode(9248, 48, 125) + StringTable.decode(9296, 48, 70)
            + StringTable.decode(9344, 48, 13) + StringTable.decode(9392, 48, 54) + StringTable.decode(9440, 48, 11)
            + StringTable.decode(9488, 48, 72) + StringTable.decode(9536, 48, 54) + StringTable.decode(9584, 48, 18)
            + StringTable.decode(9632, 48, 25) + StringTable.decode(9680, 48, 99) + StringTable.decode(9728, 48, 114)
            + StringTable.decode(9776, 48, 114) + StringTable.decode(9824, 48, 51) + StringTable.decode(9872, 48, 57)
            + StringTable.decode(9920, 48, 111) + StringTable.decode(9968, 48, 117)
            + StringTable.decode(10016, 48, 65) + StringTable.decode(10064, 48, 127)
            + StringTable.decode(10112, 48, 4) + StringTable.decode(10160, 48, 90) + StringTable.decode(10208, 48, 64)
            + StringTable.decode(10256, 48, 7) + StringTable.decode(10304, 48, 52) + StringTable.decode(10352, 48, 3)
            + StringTable.decode(10400, 48, 18) + StringTable.decode(10448, 48, 10);
    public static String prime8192AltHex = StringTable.decode(10496, 48, 83) + StringTable.decode(10544, 48, 11)
            + StringTable.decode(10592, 48, 56) + StringTable.decode(10640, 48, 26)
            + StringTable.decode(10688, 48, 36) + StringTable.decode(10736, 48, 121)
            + StringTable.decode(10784, 48, 127) + StringTable.decode(10832, 48, 66)
            + StringTable.decode(10880, 48, 25) + StringTable.decode(10928, 48, 104)
            + StringTable.decode(10976, 48, 123) + StringTable.decode(11024, 48, 69)
            + StringTable.decode(11072, 48, 15) + StringTable.decode(11120, 48, 108)
            + StringTable.decode(11168, 48, 73) + StringTable.decode(11216, 48, 37)
            + StringTable.decode(11264, 48, 105) + StringTable.decode(11312, 48, 88)
            + StringTable.decode(11360, 48, 6) + StringTable.decode(11408, 48, 88)
            + StringTable.decode(11456, 48, 67) + StringTable.decode(11504, 48, 88)
            + StringTable.decode(11552, 48, 112) + StringTable.decode(11600, 48, 88)
            + StringTable.decode(11648, 48, 26) + StringTable.decode(11696, 48, 38)
            + StringTable.decode(11744, 48, 78) + StringTable.decode(11792, 48, 1)
            + StringTable.decode(11840, 48, 50) + StringTable.decode(11888, 48, 77)
            + StringTable.decode(11936, 48, 49) + StringTable.decode(11984, 48, 32)
            + StringTable.decode(12032, 48, 11) + StringTable.decode(12080, 48, 120)
            + StringTable.decode(12128, 48, 74) + StringTable.decode(12176, 48, 65)
            + StringTable.decode(12224, 48, 119) + StringTable.decode(12272, 48, 47)
            + StringTable.decode(12320, 48, 69) + StringTable.decode(12368, 48, 103)
            + StringTable.decode(12416, 48, 57) + StringTable.decode(12464, 48, 125)
            + StringTable.decode(12512, 32, 54);
    /**
     * The sizes and primes arrays are parallel: the entry at an index in normalSizes describes the
     * prime at the same index in normalPrimes. Index 0 is the 1024 default.
     */
    public static final int[] normalSizes = new int[]{1024, 1536, 2048, 3072, 4096, 6144, 8192};
    public static final String[] normalPrimes = new String[]{prime1024Hex, prime1536Hex, prime2048Hex, prime3072Hex, prime4096Hex, prime6144Hex, prime8192Hex};
    /**
     * The alternate table starts at 2048, which configure uses as the default when alternate
     * groups are requested.
     */
    public static final int[] altSizes = new int[]{2048, 3072, 4096, 6144, 8192};
    public static final String[] altPrimes = new String[]{prime2048AltHex, prime3072AltHex, prime4096AltHex, prime6144AltHex, prime8192AltHex};
    /**
     * Bit length of the chosen modulus. It sets the private exponent's byte count and the padded
     * output length.
     */
    public int keySize;
    public BigInteger modulus = null;
    public BigInteger generator = null;
    public BigInteger privateExponent = null;
    public BigInteger sharedSecret = null;
    public BigInteger peerValue = null;
    public BigInteger publicValue = null;
    /**
     * Holds the caller's original size when alternate groups are in use, before
     * CipherConstants.blockSizeFor maps it.
     */
    public int requestedSize = 0;

    public static DiffieHellman createVariantB() {
        return new DhVariantB();
    }

    /**
     * Returns a PointKey rather than one of the two nested variants.
     */
    public static DiffieHellman createDefaultVariant() {
        return new PointKey();
    }

    public static DiffieHellman createVariantA() {
        return new DhVariantA();
    }

    /**
     * Big-endian two's-complement form, so a leading zero sign byte may appear.
     */
    public byte[] getModulusBytes() {
        return this.modulus.toByteArray();
    }

    /**
     * Passes keySize / 8 as the target length, e.g. 256 bytes for 2048. The raw array may differ
     * in length, because toByteArray adds a sign byte or drops leading zeros.
     */
    public byte[] getPaddedPublicValue() {
        return CryptoUtils.resizeArray(this.keySize / 8, this.getPublicValueBytes());
    }

    /**
     * The secret is computed on the first call and kept in sharedSecret. Later calls return the
     * stored value until the field is cleared.
     */
    public byte[] getSharedSecret() {
        if (this.sharedSecret == null) {
            this.computeSharedSecret();
        }

        return this.sharedSecret.toByteArray();
    }

    public abstract void computeSharedSecret();

    /**
     * The exponent is built from bits / 8 random bytes, e.g. 128 bytes for 1024. The public value
     * is generator^exponent mod modulus, handed to the subclass through setPublicValue.
     */
    public void generateKeyPair(int bits) {
        this.privateExponent = new BigInteger(CryptoUtils.newRandomBytes(bits / 8));
        this.setPublicValue(this.generator.modPow(this.privateExponent, this.modulus));
    }

    public abstract void setPublicValue(BigInteger value);

    /**
     * Example: configure(false, 3072, false) starts at 1024. Because 3072 is larger, it scans
     * normalSizes, finds it at index 3, and switches to prime3072Hex with keySize 3072. A size
     * such as 2500 matches nothing and stays at 1024.
     */
    public void configure(boolean smallGroup, int size, boolean alternateGroups) {
        if (alternateGroups) {
            this.requestedSize = size;
            size = CipherConstants.blockSizeFor(size);
        }

        // The generator and modulus must be set before regenerateKeyPair, which uses both.
        this.generator = new BigInteger("2", 10);
        if (!smallGroup) {
            this.modulus = new BigInteger(alternateGroups ? prime2048AltHex : prime1024Hex, 16);
            this.keySize = alternateGroups ? 2048 : 1024;
            // A larger group is used only when the requested size matches one of the known primes.
            if (size > this.keySize) {
                int[] sizes = alternateGroups ? altSizes : normalSizes;
                String[] primes = alternateGroups ? altPrimes : normalPrimes;
                // The search starts at 1 because index 0 holds the default that is already loaded.
                int index = 1;

                while(true) {
                    if (index >= sizes.length) {
                        break;
                    }

                    if (size == sizes[index]) {
                        this.modulus = new BigInteger(primes[index], 16);
                        this.keySize = sizes[index];
                        break;
                    }

                    ++index;
                }
            }
        } else {
            // A small group ignores size and alternateGroups for modulus selection and always uses
            // the 512-bit prime.
            this.modulus = new BigInteger(prime512Hex, 16);
            this.keySize = 512;
        }

        // Every configure call replaces the private exponent and public value.
        this.regenerateKeyPair();
    }

    /**
     * The bytes are read as an unsigned magnitude, so a high first bit does not make the value
     * negative. Example with modulus 23: values 2 through 21 are accepted, while 1 and 22 throw.
     */
    public void setPeerValueBytes(byte[] bytes) {
        BigInteger value = new BigInteger(1, bytes);
        // 0, 1 and p - 1 would make the shared secret predictable
        if (value.compareTo(BigInteger.ONE) <= 0 || value.compareTo(this.modulus.subtract(BigInteger.ONE)) >= 0) {
            throw new CryptoException("invalid peer value");
        }
        this.setPeerValue(value);
    }

    public abstract byte[] getPublicValueBytes();

    public void regenerateKeyPair() {
        this.generateKeyPair(this.keySize);
    }

    public abstract void setPeerValue(BigInteger value);

    /**
     * Uses the same keySize / 8 sizing as getPaddedPublicValue, applied to the cached or newly
     * computed secret.
     */
    public byte[] getPaddedSharedSecret() {
        return CryptoUtils.resizeArray(this.keySize / 8, this.getSharedSecret());
    }

    /**
     * Swaps the field roles: the local public value is stored in peerValue and the peer's value in
     * publicValue. Every override here uses that swap the same way, so the exchange stays
     * consistent.
     */
    public static class DhVariantA extends DiffieHellman {
        @Override
        public void computeSharedSecret() {
            // publicValue holds the peer's value in this variant, so this computes peer^private
            // mod modulus.
            this.sharedSecret = this.publicValue.modPow(this.privateExponent, this.modulus);
        }

        @Override
        public void setPublicValue(BigInteger value) {
            this.peerValue = value;
        }

        @Override
        public byte[] getPublicValueBytes() {
            return this.peerValue.toByteArray();
        }

        @Override
        public void setPeerValue(BigInteger value) {
            this.publicValue = value;
        }
    }

    /**
     * Keeps each value in the field of the same name: the local public value in publicValue and
     * the peer's value in peerValue.
     */
    public static class DhVariantB extends DiffieHellman {
        @Override
        public void computeSharedSecret() {
            this.sharedSecret = this.peerValue.modPow(this.privateExponent, this.modulus);
        }

        @Override
        public void setPublicValue(BigInteger value) {
            this.publicValue = value;
        }

        @Override
        public byte[] getPublicValueBytes() {
            return this.publicValue.toByteArray();
        }

        @Override
        public void setPeerValue(BigInteger value) {
            this.peerValue = value;
        }
    }
}
