/*
 * Holds two byte arrays, input and output, both null until assigned.
 */
package app.format;

public class KeyIvPair
{
    public byte[] input;
    public byte[] output;
}
