/*
 * Event object carrying a byte array payload, null until set.
 */
package licensing;

import java.util.EventObject;

public class BytesEvent extends EventObject {

  public byte[] bytes = null;

  public BytesEvent(Object source) {
    super(source);
  }
}
