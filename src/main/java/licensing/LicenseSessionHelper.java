/*
 * Clears the source and target contents of a session's file entry.
 */
package licensing;

import app.format.FileEntry;

public class LicenseSessionHelper extends BaseSession {

   public static void releaseResources( BaseSession session )
   {
      FileEntry entry = session.entry;
      entry.source.clear();
      entry.target.clear();
   }
}
