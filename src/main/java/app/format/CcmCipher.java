/*
 * Runs CCM authenticated encryption in place over input[ofs, ofs+len), using the key, nonce, tag
 * and associated data held in a GcmState. ccmProcess builds an initial counter block for a
 * counter-mode AES engine and a CBC-MAC writer that computeMac drives over a B0 block, the
 * length-prefixed padded AAD, and the message. Encryption MACs the plaintext, masks the MAC with
 * the first counter block into state.tag, then encrypts the data. Decryption unmasks the received
 * tag, decrypts, recomputes the MAC over the plaintext and compares.
 */
package app.format;

import lombok.SneakyThrows;

/**
 * Counter with CBC-MAC (CCM) processing.
 */
public class CcmCipher extends AesGcmEngine {

    @SneakyThrows
    public static void ccmProcess(GcmState state, byte[] input,
            int ofs, int len, boolean encrypt) {

        // The nonce must be 7 to 13 bytes, and state.tag must already be allocated at tagLength,
        // because both the produced tag and the received tag live there.
        if ((state.iv == null) || (state.iv.length < 7) || (state.iv.length
                > 13))
            throw new LicenseException(TripleTextDecoder.formatTriple(0, 14, 18)
            );

        if ((state.tag == null) || (state.tag.length != state.tagLength))
            throw new LicenseException(TripleTextDecoder.formatTriple(14, 23, 65)
            );

        // N is the size of the length field: a 13-byte nonce leaves 2 bytes, so len must stay
        // below 65536. The check runs only for N under 4, since a 4-byte field holds any int
        // length and an int shift by 32 would wrap to 1.
        int N = 15 - state.iv.length;
        if ((N < 4) && (len >= (1 << (N * 8))))
            throw new LicenseException(TripleTextDecoder.formatTriple(37, 22, 91)
            );

        // The counter block is the flags byte N - 1, then the nonce, then zero counter bytes, so
        // the first block it produces is the one that masks the MAC.
        byte[] ctr = new byte[16];
        ctr[0] = (byte) ((N - 1) & 0x7);

        System.arraycopy(state.iv, 0, ctr, 1, state.iv.length);

        BlockCipherEngine c = new AesEngine();
        c.setKey(state.key);
        c.setIv(ctr);
        c.mode = 6;

        c.direction = 1;

        AesEngine aes = new AesEngine();
        BlockCipherWriter h = new BlockCipherWriter(aes, state.key);
        h.reset();

        // Converts the block size from bits to bytes.
        int blockSize = c.blockSize / 8;

        if (encrypt) {

            Transform dec = c.createDecryptor();

            byte[] mac = computeMac(state, h, input, ofs, len);

            /*
             * transform the auth code field
             */
            try {
                dec.process(mac, 0, mac.length, mac, 0);
            } catch (Exception e) {
                throw new LicenseException(e.toString());
            }

            System.arraycopy(mac, 0, state.tag, 0, state.tagLength);

            /*
             * transform the message
             */
            int i;
            // Processes whole blocks but stops while more than one block remains, so the last full
            // or partial block goes through finish: with len 40 and 16-byte blocks, two blocks are
            // processed and 8 bytes are left.
            for (i = ofs; i < (ofs + len) - blockSize; i += blockSize) {
                try {
                    dec.process(input, i, mac.length, input, i);
                } catch (Exception e) {
                    throw new LicenseException(e.toString());
                }
            }

            len -= (i - ofs);

            byte[] last;

            // The tail is copied into a zero-padded block; when no data is left, an empty array is
            // passed instead.
            if (len > 0) {
                last = new byte[blockSize];
                System.arraycopy(input, i, last, 0, len);
            } else
                last = new byte[0]; // no data left

            try {
                last = dec.finish(last, 0, last.length);
            } catch (Exception e) {
                throw new LicenseException(e.toString());
            }

            System.arraycopy(last, 0, input, i, len);

        } else {

            /*
             * transform the message
             */

            Transform enc = c.createEncryptor();

            // The received tag is zero-padded to a full block and run through the first counter
            // block to recover the plain MAC before any data is processed.
            byte[] finalMac = new byte[blockSize];
            try {

                // first transform the received tag
                System.arraycopy(state.tag, 0, finalMac, 0, state.tagLength);
                enc.process(finalMac, 0, blockSize, finalMac, 0);

                int i;
                // process returns how many bytes it handled; the remainder goes through a padded
                // final block, and only rest bytes are copied back.
                i = enc.process(input, ofs, len, input, ofs);
                i += ofs; // offset

                int rest = len - (i - ofs); // bytes left for the final block

                byte[] last = new byte[blockSize];
                System.arraycopy(input, i, last, 0, rest);

                last = enc.finish(last, 0, last.length);

                System.arraycopy(last, 0, input, i, rest);

            } catch (Exception e) {
                throw new LicenseException(e.toString());
            }

            /*
             * now verify the auth tag
             */

            byte[] mac = computeMac(state, h, input, ofs, len);

            // The MAC recomputed over the decrypted data is compared over tagLength bytes with no
            // early exit; on mismatch an exception is thrown after input has already been
            // overwritten.
            boolean ok = true;
            for (int i = 0; i < state.tagLength; i++) {
                if (mac[i] != finalMac[i])
                    ok = false;
            }

            if (!ok)
                throw new LicenseException(TripleTextDecoder.formatTriple(59, 31, 112)
                );
        }

    }

    public static byte[] computeMac(GcmState state, BlockCipherWriter h, byte[] input,
            int ofs, int len)
            throws LicenseException {
        byte[] B0 = new byte[16];

        // B0 flags are 0x40 when AAD exists, (tagLength - 2) / 2 in bits 3-5 and N - 1 in bits
        // 0-2, so a 16-byte tag with AAD and a 12-byte nonce gives 0x40 | 0x38 | 0x02 = 0x7A.
        boolean hasAad = (state.aad != null) && (state.aad.length > 0);

        if (hasAad)
            B0[0] = (byte) 0x40;
        B0[0] |= (byte) (((((state.tagLength - 2) / 2) & 0x7) << 3));

        int N = 15 - state.iv.length;

        B0[0] |= (byte) (((N - 1) & 0x7));

        System.arraycopy(state.iv, 0, B0, 1, state.iv.length);

        /*
         * end B0
         */

        int i = 1;
        // The loop consumes len while writing the message length big-endian into the tail of B0
        // (300 gives 0x01 0x2C in the last two bytes), so the original length is kept for finish.
        int orig_len = len;
        while (len > 0) {
            B0[B0.length - i] = (byte) (len & 0xff);
            i++;
            len = len >>> 8;
        }

        h.update(B0, 0, B0.length);

        /*
         * process the aad if present
         */

        int aadLen = 0;

        if (hasAad) {

            // AAD shorter than 0xFF00 bytes gets a 2-byte length prefix; longer AAD gets 0xFF 0xFE
            // followed by a 4-byte length.
            if (state.aad.length < (1 << 16) - (1 << 8)) {
                h.writeByte((byte) (state.aad.length >> 8));
                h.writeByte((byte) state.aad.length);
                aadLen = 2;
            } else {
                h.writeByte((byte) 0xff);
                h.writeByte((byte) 0xfe);

                h.writeByte((byte) (state.aad.length >> 24));
                h.writeByte((byte) (state.aad.length >> 16));
                h.writeByte((byte) (state.aad.length >> 8));
                h.writeByte((byte) state.aad.length);

                aadLen = 6;
            }

            h.process(state.aad, 0, state.aad.length, null, 0);

            // The length prefix plus the AAD is zero-padded to a 16-byte boundary before the
            // message is MACed.
            if (((aadLen + state.aad.length) % 16) != 0) {
                for (int r = (aadLen + state.aad.length) % 16; r != 16; r++)
                    h.writeByte((byte) 0);
            }
        }
        /*
         * finished processing the aad
         */

        h.finish(input, ofs, orig_len);

        return h.result;
    }
}
