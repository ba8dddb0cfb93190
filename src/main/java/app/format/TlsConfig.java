/*
 * Bundles an SSL socket factory, a credential and a trust-all flag, all unset by default.
 */
package app.format;

import javax.net.ssl.SSLSocketFactory;

/**
 * Holds the TLS settings of a connection.
 */
public class TlsConfig
{
	public SSLSocketFactory socketFactory = null;

	public Credential tlsParams = null;

	public boolean trustAll = false;
}
