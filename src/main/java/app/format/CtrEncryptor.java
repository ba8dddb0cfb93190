/*
 * advanceBlock XORs the whole inputBuffer in place with bytes from a single RC4 keyStream, keyed
 * once in the constructor and reused for every block.
 */
package app.format;

public class CtrEncryptor extends BlockCipherMode4
{
    public RC4 keyStream;

    public CtrEncryptor(byte[] key, byte[] iv, int mode, int direction) {
        super(iv, 8, 8, mode, direction, 8);
        keyStream = new RC4();
        keyStream.setKey(key);
        bypass = true;
        finished = true;
    }

    @Override
    public void advanceBlock() {
        CipherAlgorithm.xorKeyStream(inputBuffer, keyStream);
    }
}
