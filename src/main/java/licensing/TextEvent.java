/*
 * Event object carrying a text payload, null until set.
 */
package licensing;

import java.util.EventObject;

public class TextEvent extends EventObject {

  public String text = null;

  public TextEvent(Object source) {
    super(source);
  }
}
