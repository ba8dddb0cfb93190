package app.format;

import lombok.SneakyThrows;

/**
 * Base class for block ciphers.
 */
public abstract class BlockCipherEngine {

    public int keySize;
    public int ivBits;
    public int blockSize;
    public byte[] iv = null;
    public byte[] key = null;
    public int mode;

    /*
     * Supported key and block sizes; each entry gives start, end and step.
     */
    public CipherParams[] keyRanges;
    public CipherParams[] blockRanges;

    public int direction;


    /* Creates an encryption transform for the given key and IV */
    public abstract Transform newEncryptor(byte[] key, byte[] iv);


    /* Creates a decryption transform for the given key and IV */
    public abstract Transform newDecryptor(byte[] key, byte[] iv);


    /**
     * Generates a missing key or IV, then creates a decryptor.
     */
    public Transform createDecryptor() {

        // A missing key or IV is generated before decryption; createEncryptor does no such step.
        if (key == null) {
            generateKey();
        }

        if (iv == null) {
            generateIv();
        }

        return newDecryptor(key, iv);
    }

    /**
     * Creates an encryptor from the current key and IV.
     */
    public Transform createEncryptor() {
        return newEncryptor(key, iv);
    }


    public abstract void generateKey();

    public abstract void generateIv();

    @SneakyThrows
    public void setKeySize(int bits) {

        int i = 0;
        boolean found = false;

        while ((i < keyRanges.length) && !found) {

            CipherParams o = keyRanges[i];

            int j = o.start;
            // Steps from start by step until bits is hit; reaching end marks this range as
            // missing. A step that jumps past end never stops.
            while (j != bits) {
                if (j == o.end) {
                    j = -1;
                    break;
                }
                j += o.step;
            }

            if (j == -1) {
                i++;
                continue;
            }

            found = true;
        }

        if (!found)
            throw new LicenseException(TripleFormatter.packTriple(0, 41, 1)
            );

        keySize = bits;
    }

    public void setBlockSize(int bits) throws LicenseException {

        int i = 0;
        boolean found = false;

        // The loop is bounded by keyRanges.length while indexing blockRanges, so the two arrays
        // must be the same length.
        while ((i < keyRanges.length) && !found) {
            CipherParams o = blockRanges[i];

            if (o.step > 0) {

                for (int j = o.start; j <= o.end; j += o.step) {
                    if (j == bits)
                        found = true;
                }

            } else {
                // A range with no positive step accepts only its two endpoints.
                if ((bits == o.start) || (bits == o.end))
                    found = true;
            }

            i++;
        }

        if (!found)
            throw new LicenseException(TripleFormatter.packTriple(41, 43, 18)
            );

        blockSize = bits;
    }

    public void setIvBits(int bits) {
        this.ivBits = bits;
    }

    public void setIv(byte[] iv) {
        ivBits = iv.length * 8;
        // The IV and key are cloned, so later changes to the caller's arrays do not reach the
        // cipher.
        this.iv = (byte[]) iv.clone();
    }

    public void setKey(byte[] key) {
        setKeySize(key.length * 8);
        this.key = (byte[]) key.clone();
    }
}
