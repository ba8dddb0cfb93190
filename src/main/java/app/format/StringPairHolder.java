/*
 * Holds two text buffers, primary and secondary, optionally filled from strings.
 */
package app.format;

public class StringPairHolder extends Base
{
  public TextBuffer primary = new TextBuffer();
  public TextBuffer secondary;

  public StringPairHolder()
  {
    this.secondary = new TextBuffer();
  }

  /**
   * Arguments come secondary first, then primary, the reverse of the field declarations.
   */
  public StringPairHolder(String secondary, String primary)
  {
    this.secondary = new TextBuffer();
    this.secondary.assign(secondary);
    this.primary.assign(primary);
  }
}
