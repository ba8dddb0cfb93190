/*
 * Plain value holder; CipherConfig, for example, describes its keys as 128 to 256 bits in steps of
 * 128.
 */
package app.format;

/**
 * A range of sizes in bits: from start to end in steps of step (a step of 0 gives the two ends).
 */
public class CipherParams {
    public int start;
    public int end;
    public int step;

    public CipherParams(int start, int end, int step) {
        this.start = start;
        this.end = end;
        this.step = step;
    }
}
