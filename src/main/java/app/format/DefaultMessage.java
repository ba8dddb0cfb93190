/*
 * An HmacBase built from a decoded string and a null second argument.
 */
package app.format;

import app.format2.AddressUtils;

public class DefaultMessage extends HmacBase
{
    public DefaultMessage() {
        super(AddressUtils.decodeString("", 0, 9, 52), null);
    }
}
