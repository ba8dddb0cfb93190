/*
 * Contract for a running checksum that is fed byte ranges and read as a long.
 */
package app.format;

public interface Checksum2 {
   long getValue();

   void update(byte[] data, int offset, int length);
}
