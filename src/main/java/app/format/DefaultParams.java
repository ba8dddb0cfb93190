package app.format;

import lib.strings.codec.util.StringDecoder;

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
		super(StringDecoder.decode("", 0, 6, 47), null);
    }
}
