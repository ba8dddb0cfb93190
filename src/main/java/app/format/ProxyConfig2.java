/*
 * Holds one proxy's settings and keeps the authorization value in step with user, password and
 * mode. Setting either credential rebuilds it, a real mode change clears it, and setting it
 * directly forces mode 2. Static helpers read environment-level values through
 * AddressUtils.computeHash once Environment2 reports a matching property. Another helper matches a
 * host, port or scheme against a semicolon-separated bypass list that accepts * wildcards.
 * Instances start with port 80, mode 0, auth scheme 0 and an empty string in every text field.
 */
package app.format;

import app.format2.AddressUtils;

public class ProxyConfig2 extends Base
{

	/**
	 * Display names for modes 0 to 6, looked up by getModeName.
	 */
	public static final String MODE_NAME_0 = StringDecoder3.decode(0, 5, 40);
	public static final String MODE_NAME_1 = StringDecoder3.decode(5, 6, 97);
	public static final String MODE_NAME_2 = StringDecoder3.decode(11, 11, 55);
	public static final String MODE_NAME_3 = StringDecoder3.decode(22, 4, 1);
	public static final String MODE_NAME_4 = StringDecoder3.decode(26, 4, 86);
	public static final String MODE_NAME_5 = StringDecoder3.decode(30, 9, 97);
	public static final String MODE_NAME_6 = StringDecoder3.decode(39, 9, 75);

	public String serverAddress;
	public int port;
	public String user;
	public String pass;
	public String authorization;
	public String realm;
	public int mode;
	public String label;
	public String rawHeader;
	public boolean enabled = false;
	public boolean secure;
	public String nonProxy;
	public int authScheme;

	public ProxyConfig2() {
		authorization = "";
		pass = "";
		port = 80;
		nonProxy = "";
		authScheme = 0;
		user = "";
		mode = 0;
		realm = "";
		serverAddress = "";
		rawHeader = "";
		label = "";
	}

	/**
	 * Returns true only when the value read is exactly "1", and returns false without reading when
	 * the property check fails. A failed read becomes a CryptoException when strict is set;
	 * otherwise the method returns false.
	 */
	public static boolean readBooleanProperty(boolean strict) {
		if (!Environment2.propertyMatches(StringDecoder3.decode(116, 7, 65))) {
			return false;
		}
		boolean result = false;
		try {
			String value = AddressUtils.computeHash(
					StringDecoder3.decode(123, 59, 107),
					StringDecoder3.decode(182, 11, 101)
			);
			result = value.equals("1");
		} catch (Exception e) {
			if (strict) {
				throw new CryptoException(0, CryptoException.describeCause(e));
			}
		}
		return result;
	}

	/**
	 * Follows the same pattern as readBooleanProperty but returns the text that was read. It
	 * returns an empty string when the check fails, or when the read fails while raw is unset.
	 */
	public static String readStringProperty(boolean raw) {
		if (!Environment2.propertyMatches(StringDecoder3.decode(193 ,7, 35))) {
			return "";
		}
		String result = "";
		try {
			result = AddressUtils.computeHash(
					StringDecoder3.decode(200 ,59, 68),
					StringDecoder3.decode(259 ,11, 49)
			);
		} catch (Exception e) {
			if (raw) {
				throw new CryptoException(0, CryptoException.describeCause(e));
			}
		}
		return result;
	}

	/**
	 * Every failure is swallowed here, so a list that cannot be read counts as no match.
	 */
	public static boolean matchesNoProxyRule(String host, int port, String scheme) {
		if (!Environment2.propertyMatches(StringDecoder3.decode(270 ,7, 21))) {
			return false;
		}
		boolean result = false;
		try {
			String list = AddressUtils.computeHash(
					StringDecoder3.decode(277 ,59, 61),
					StringDecoder3.decode(336 ,13, 66)
			);
			return matchesNoProxyList(list, host, port, scheme);
		} catch (Exception e) {
			//nothing to do
		}
		return result;
	}

	/**
	 * Entries are tried as scheme, then port, then host. The first hit returns true, and any
	 * exception yields false.
	 */
	public static boolean matchesNoProxyList(String nonProxyList, String host, int port, String scheme) {
		try {
			if ((nonProxyList == null) || (nonProxyList.trim().length() == 0)) return false;
			String[] entries = nonProxyList.split(";");
			for (int k = 0; k < entries.length; k++) {
				entries[k] = entries[k].trim().toLowerCase();
			}
			if (entries.length == 0) {
				return false;
			}
			if ((scheme != null) && (scheme.trim().length() > 0)) {
				String suffixed = scheme.trim().toLowerCase();
				// Unless the scheme already ends with the text checked here, a fixed suffix is
				// appended before it is compared with the entries.
				if (!suffixed.endsWith(StringDecoder3.decode(349 ,3, 3))) {
					suffixed = suffixed + StringDecoder3.decode(352 ,3, 110);
				}
				for (int k = 0; k < entries.length; k++) {
					if (entries[k].equals(suffixed)) {
						return true;
					}
				}
			}
			if (port > 0) {
				for (int k = 0; k < entries.length; k++) {
					// A port matches an entry that is its decimal text, such as "8080".
					if (entries[k].equals("" + port)) {
						return true;
					}
				}
			}
			String literal;
			if ((host != null) && (host.trim().length() > 0)) {
				String target = host.trim().toLowerCase();
				for (int k = 0; k < entries.length; k++) {
					if (entries[k].toLowerCase().equals(target)) {
						return true;
					}
					if (entries[k].contains("*")) {
						String pattern = entries[k];
						String text = target;
						boolean matched = false;
						// Literal text before a star must match the start of the host. Each run of
						// stars skips ahead to the next literal, and the final literal must close
						// the host. Example: "a*c" on "abc" matches "a", leaving "*c" and "bc"; it
						// then finds "c" at index 1 and compares "c" with "c".
						for (;;) {
							// An empty host remainder or an empty pattern ends the loop without a
							// match.
							if (text.length() <= 0 || pattern.length() <= 0) {
								matched = false;
								break;
							}
							if (pattern == "*") {
								matched = true;
								break;
							}
							if (pattern.charAt(0) != '*') {
								int star = pattern.indexOf("*");
								if (star < 0) {
									matched = pattern.equals(text);
									break;
								}
								// A literal prefix that does not match breaks out of the loop with
								// matched still false.
								if (!text.substring(0, star).equals(pattern.substring(0, star))) {
									break;
								}
								text = text.substring(star);
								pattern = pattern.substring(star);
							} else {
								while (pattern.length() > 0 && pattern.charAt(0) == '*') {
									pattern = pattern.substring(1);
								}
								// Trailing stars match whatever host text remains.
								if (pattern.length() == 0) {
									matched = true;
									break;
								}
								int star = pattern.indexOf("*");
								literal = (star < 0 ? pattern : pattern.substring(0, star));
								// the last literal has to end the host, so it is looked for from the end
								int found = star < 0 ? text.lastIndexOf(literal) : text.indexOf(literal);
								if (found < 0) {
									break;
								}
								text = text.substring(found);
							}
						}
						if (matched) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			//nothing to do
		}
		return false;
	}

	/**
	 * Any mode outside 0 to 6 gives an empty name.
	 */
	public String getModeName() {
		String a;
		switch (mode) {
			default:
				a = "";
				break;
			case 0:
				a = MODE_NAME_0;
				break;
			case 1:
				a = MODE_NAME_1;
				break;
			case 2:
				a = MODE_NAME_2;
				break;
			case 3:
				a = MODE_NAME_3;
				break;
			case 4:
				a = MODE_NAME_4;
				break;
			case 5:
				a = MODE_NAME_5;
				break;
			case 6:
				a = MODE_NAME_6;
				break;
		}
		return a;
	}

	public void setRawHeader(String rawHeader) {
		this.rawHeader = rawHeader;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	/**
	 * Stores the normalised user and rebuilds the authorization value from the current
	 * credentials.
	 */
	public void setUser(String user) {
		this.user = ByteUtil.nullToEmptyString(user);
		updateAuthorization();
	}

	public int getAuthScheme() {
		return authScheme;
	}

	public String getLabel() {
		return label;
	}

	public void setNonProxy(String nonProxy) {
		this.nonProxy = (nonProxy == null ? "" : nonProxy);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public int getPort() {
		return port;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = ByteUtil.nullToEmptyString(pass);
		updateAuthorization();
	}

	public boolean isSecure() {
		return secure;
	}

	public String getUser() {
		return user;
	}

	public int getMode() {
		return mode;
	}

	public void setAuthScheme(int authScheme) {
		this.authScheme = authScheme;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	/**
	 * An unset scheme 0 is reported as 3 when the caller asks for a default. Any other value is
	 * returned as is.
	 */
	public int getAuthSchemeOrDefault(boolean b) {
		int j = authScheme;
		if (j == 0 && b) {
			j = 3;
		}
		return j;
	}

	/**
	 * Setting the same mode again keeps everything. A real change clears authorization, and
	 * switching to mode 3 also wipes user and password.
	 */
	public void setMode(int mode) {
		if (this.mode != mode) {
			authorization = "";
			if (mode == 3) {
				pass = "";
				user = "";
			}
		}
		this.mode = mode;
	}

	/**
	 * Null is stored as an empty string. The mode becomes 2 without the clearing that setMode
	 * performs.
	 */
	public void setAuthorization(String authorization) {
		this.authorization = (authorization == null ? "" : authorization);
		mode = 2;
	}

	public String getRealm() {
		return realm;
	}

	public String getRawHeader() {
		return rawHeader;
	}

	public String getAuthorization() {
		return authorization;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public String getNonProxy() {
		return nonProxy;
	}

	/**
	 * If either credential is empty, the value is cleared. With both present it is built only in
	 * mode 0, from a fixed prefix plus user:pass passed through transformToText; other modes keep
	 * the existing value.
	 */
	public final void updateAuthorization() {
		if (user.length() == 0 || pass.length() == 0) {
			authorization = "";
		} else if (mode == 0) {
			authorization = StringDecoder3.decode(355 ,6, 46) + ByteUtil.transformToText(1, user + ":" + pass);
		}
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

}
