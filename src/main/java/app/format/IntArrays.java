/*
 * Holds two int arrays named keys and values, each with 16 zeroed slots.
 */
package app.format;

public class IntArrays
{
    public int[] keys = new int[16];
    public int[] values = new int[16];
}
