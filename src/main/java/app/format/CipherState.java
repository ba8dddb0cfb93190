/*
 * Tracks one cipher's lifecycle: init builds a CipherKey, setKey installs a key into it, close
 * sets a closed flag, and a counter hands out values in increasing order. init must run before
 * setKey or getBuffer, because state starts out null.
 */
package app.format;

public class CipherState {
    public boolean closed;
    public boolean enabled;
    public long counter;
    public int slot;
    public CipherKey state;

    public boolean isClosed() {
        return this.closed;
    }

    public void close() {
        this.closed = true;
        this.counter = 0L;
    }

    public void init(int i) {
        this.state = CipherKey.create(i, this.enabled);
    }

    public void setKey(byte[] bArr) {
        CipherKey cipherKey = this.state;
        CryptoUtils.initWithKey(cipherKey.engine, bArr);
        cipherKey.key = bArr;
    }

    public byte[] getBuffer() {
        return this.state.buffer;
    }

    /**
     * Returns the current value and then increments it, so a fresh or just-closed state yields 0,
     * then 1, then 2.
     */
    public long nextCounter() {
        long j = this.counter;
        this.counter = 1 + j;
        return j;
    }

    public CipherState() {
        this.closed = false;
        this.counter = 0L;
        this.enabled = true;
    }
}
