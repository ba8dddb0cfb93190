/*
 * Callback that receives a result's bytes with its name, type, detail and flags, and also receives
 * log messages.
 */
package app.format;

public interface ResultCallback {
   void handle(byte[] data, String name, String type, String detail, boolean[] flags);

   void logMessage(String message);
}
