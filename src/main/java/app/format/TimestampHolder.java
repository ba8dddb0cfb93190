/*
 * Mutable holder for a single long timestamp.
 */
package app.format;

public class TimestampHolder {
   public long timestamp;
}
