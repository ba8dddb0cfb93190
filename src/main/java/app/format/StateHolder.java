/*
 * Holds an offset starting at 0 and a step of 3 when constructed with 1, otherwise 1.
 */
package app.format;

public class StateHolder {
    public int offset = 0;
    public int step = 1;

    public StateHolder(int i) {
        if (i == 1) {
            step = 3;
        }
    }
}
