package app.format;

import app.common.text.util.AddressUtils;

public class DefaultMessage extends HmacBase
{
    public DefaultMessage() {
        super(AddressUtils.decode("", 0, 9, 52), null);
    }
}
