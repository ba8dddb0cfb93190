package app.format;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeyDerivationTest {
    // KeyDerivation.derive (Argon2) asks for its BLAKE2b engine by a hidden name first, so only
    // the word arithmetic it rests on is tested here (RFC 9106 reads words as unsigned
    // little-endian and rotates without sign fill).

    @Test
    public void wordsAreReadAndRotatedUnsigned() {
        KeyDerivation kdf = new KeyDerivation();
        byte[] bytes = {(byte) 0x80, (byte) 0xff, 0x01, (byte) 0x90, (byte) 0xfe, 0x7f, (byte) 0x81, 0x02};
        assertEquals(0x9001ff80, kdf.readInt32(bytes, 0));
        assertEquals(0x02817ffe9001ff80L, kdf.readInt64(bytes, 0));
        assertEquals(0x8000000000000000L >>> 4, kdf.rotateRight64(0x8000000000000000L, 4));
        assertEquals(0x1000000000000000L, kdf.rotateRight64(1L, 4));
    }
}
