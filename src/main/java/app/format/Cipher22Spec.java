/*
 * Int32Node whose expectedTag is set to 22.
 */
package app.format;

public class Cipher22Spec extends Int32Node
{
  public Cipher22Spec()
  {
    this.expectedTag = 22;
  }
}
