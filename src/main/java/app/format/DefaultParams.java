package app.format;

import app.format2.AddressUtils;

/**
 * <h2>HMAC Parameters Class.</h2>
 */
public class DefaultParams extends HmacBase
{
	 /**
     * Instantiate this class
     */
    public DefaultParams()
    {
		super(AddressUtils.decodeString("", 0, 6, 47), null);
    }
}
