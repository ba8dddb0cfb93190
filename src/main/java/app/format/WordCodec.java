package app.format;

public class WordCodec extends WordStream {
    @Override
    public long readWord(byte[] buf, int off, int maxLen) {
        return ByteUtil.readLongBounded(buf, off, maxLen);
    }

    @Override
    public void writeWord(long value, byte[] buf, int off, int maxLen) {
        ByteUtil.writeLongBE(value, buf, off, maxLen);
    }
}
