/*
 * Finds the first CipherContext in entries whose marker equals the target. It copies that entry's
 * engine bytes into valueBuffer and its buffer into scope, and joins its first limit digest parts
 * with "/" into result. Nothing is searched while nameBuffer is empty.
 */
package app.format;

import java.util.Vector;

public class CertificatePathBuilder
{
  public Vector entries = new Vector();
  public TextBuffer nameBuffer = new TextBuffer();
  public int matchCount;
  public TextBuffer scope = new TextBuffer();
  public TextBuffer result = new TextBuffer();
  public TextBuffer valueBuffer = new TextBuffer();

  public boolean buildPath(int target)
  {
    int length = this.nameBuffer.length();
    if (length > 0)
      for (int i = 0; i < this.entries.size(); i++)
      {
        CipherContext entry = (CipherContext) this.entries.get(i);
        if (target != entry.marker)
          continue;
        this.valueBuffer.setFromBytes(entry.engine.bytes(), entry.engine.length());
        this.scope.copyFrom(entry.buffer);
        this.result.reset();
        // The "/" goes only between parts: limit 3 with parts a, b, c gives a/b/c, and limit 0
        // leaves result empty.
        for (int j = 0; j < entry.limit; j++)
        {
          if (j != 0)
            this.result.append("/");
          this.result.append(entry.digest.partAt(j));
        }
        // Only the first matching entry is used; later entries with the same marker are ignored.
        return true;
      }
    return false;
  }
}
