/*
 * Expands a source byte array to any requested length by running it through the engine named by
 * algorithm, producing one output block per counter value.
 */
package app.format;

public class KeyStreamGenerator {

    public String algorithm = IntTripleFormatter.formatTriple02(0, 4, 0x72);

    public void setAlgorithm(String alg) {
        if (alg == null) throw new MessageException(IntTripleFormatter.formatTriple02(0x4, 0x5, 0x46));
        algorithm = alg;
    }

    /**
     * Each block is engine(source followed by a 4-byte big-endian counter) for counters 0, 1, 2
     * and so on, and the engine is reset between blocks. Example: an engine tag of 256 gives
     * 32-byte blocks, so length 70 uses counters 0 to 2 and keeps 6 bytes of the last block.
     * Length 0 returns an empty array; a negative length throws.
     */
    public byte[] transform(byte[] source, int length) {
        if (source == null) throw new MessageException(IntTripleFormatter.formatTriple02(0x9, 0x7, 0x30));
        if (length < 0)
            throw new IndexOutOfBoundsException(IntTripleFormatter.formatTriple02(0x10, 0x27, 0x4c));

        byte[] result = new byte[length];
        TransformBase engine = CryptoUtils.getEngine(algorithm);
        byte[] counter = new byte[4];
        int blockLen = engine.tag / 8;
        int idx = 0;
        for (int i = 0; i < length; i += blockLen) {
            counter[0] = (byte) (idx >> 24);
            counter[1] = (byte) (idx >> 16);
            counter[2] = (byte) (idx >> 8);
            counter[3] = (byte) idx;
            byte[] mixed = new byte[source.length];
            int srcLen = source.length;
            engine.update(source, 0, srcLen);
            System.arraycopy(source, 0, mixed, 0, srcLen);
            engine.finish(counter, 0, 4);
            byte[] block = engine.result;
            int remaining = length - i;
            if (blockLen <= remaining) {
                System.arraycopy(block, 0, result, i, blockLen);
            } else {
                System.arraycopy(block, 0, result, i, remaining);
            }
            engine.reset();
            idx++;
        }

        return result;
    }
}
