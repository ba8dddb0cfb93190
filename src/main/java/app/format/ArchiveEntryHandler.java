/*
 * Callback contract for reporting archive entries, in a short form or a detailed form with every
 * metadata value passed as a string.
 */
package app.format;

public interface ArchiveEntryHandler extends ResultCallback {

   void addEntry(String name, String path, String type, boolean directory, boolean[] result);

   void addDetailedEntry(String name, String path, String type, String size, String modified, String created, String owner, String group, String attributes, boolean[] result);
}
