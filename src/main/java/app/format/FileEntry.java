/*
 * Holds one file pairing: a source and a target path, each kept as a TextBuffer, plus an integer
 * kind and size code. The getters return both paths as plain strings.
 */
package app.format;

public class FileEntry extends Base {

  public TextBuffer source;
  public TextBuffer target;
  public int sizeCode;
  public int kind;

  /**
   * The no-argument form starts with empty paths, size code 0 and kind 2.
   */
  public FileEntry() {
    this.source = new TextBuffer();
    this.target = new TextBuffer();
    this.sizeCode = 0;
    this.kind = 2;
  }

  public FileEntry(String source, String target, int kind, int sizeCode) {
    this.source = new TextBuffer();
    this.target = new TextBuffer();
    this.source.assign(source);
    this.target.assign(target);
    this.sizeCode = sizeCode;
    this.kind = kind;
  }

  public String getTarget() {
    return this.target.asString();
  }

  public String getSource() {
    return this.source.asString();
  }
}
