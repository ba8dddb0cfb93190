/*
 * An int array of 16 words, with separate capacity and used-count fields.
 */
package app.format;

public class WordBuffer {
    public int[] words = new int[16];
    public int capacity = 16;
    public int size = 0;
}
