/*
 * Holds proxy connection settings. Every setter rejects changes with error code 211 while locked
 * is true. String setters turn null into an empty string. Setting the user or password rebuilds
 * the authorization value from both. equals compares every setting field but not locked.
 */
package app.format;

public class ProxyConfig extends Base {
    public boolean locked = false;
    public String authorization = "";
    public String host = "";
    public String password = "";
    public int port = 0;
    public int proxyType = 0;
    public String user = "";
    public boolean secure = false;
    public String extraText = "";
    public String extraData = "";
    public boolean enabled = true;

    public void setPassword(String value) {
        if (this.locked) {
            throw new CryptoException(211, MessageTable.decode(97, 48, 18));
        } else {
            this.password = value == null ? "" : value;
            this.updateAuthorization();
        }
    }

    /**
     * A type of 0 leaves the port alone, and a port that is already nonzero is kept whatever the
     * type.
     */
    public void setProxyType(int value) {
        if (this.locked) {
            throw new CryptoException(211, MessageTable.decode(189, 44, 46));
        } else {
            this.proxyType = value;
            // Without an explicit port, type 1 defaults to 80 and any other type to 1080.
            if (this.port == 0 && this.proxyType != 0) {
                this.port = this.proxyType == 1 ? 80 : 1080;
            }

        }
    }

    /**
     * A value set here is replaced the next time setUser or setPassword rebuilds it.
     */
    public void setAuthorization(String value) {
        if (this.locked) {
            throw new CryptoException(211, MessageTable.decode(0, 53, 46));
        } else {
            this.authorization = value == null ? "" : value;
        }
    }

    /**
     * The runtime check runs before the lock check. Turning secure on where the runtime is
     * unsupported throws code 702 even when the config is locked. Turning it off skips that check.
     */
    public void setSecure(boolean value) {
        if (value && !ByteUtil.supports(Environment2.runtimeVersion)) {
            throw new CryptoException(702, MessageTable.decode(277, 71, 50));
        } else if (this.locked) {
            throw new CryptoException(211, MessageTable.decode(348, 50, 127));
        } else {
            this.secure = value;
        }
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (!(object instanceof ProxyConfig)) {
            return false;
        } else {
            ProxyConfig other = (ProxyConfig)object;
            return this.authorization.equals(other.authorization) && this.host.equals(other.host) && this.password.equals(other.password) && this.user.equals(other.user) && this.extraText.equals(other.extraText) && this.extraData.equals(other.extraData) && this.secure == other.secure && this.port == other.port && this.proxyType == other.proxyType && this.enabled == other.enabled;
        }
    }

    // Rebuilds the authorization value from "user:password", or clears it when both are empty.
    public final void updateAuthorization() {
        if (this.user.length() == 0 && this.password.length() == 0) {
            this.authorization = "";
        } else {
            byte[] bytes = (this.user + ":" + this.password).getBytes();
            bytes = ByteUtil.nullToEmpty(bytes);
            this.authorization = ByteUtil.bytesToString(ByteUtil.base64Encode(bytes, 0, bytes.length, false));
        }
    }

    public void setUser(String value) {
        if (this.locked) {
            throw new CryptoException(211, MessageTable.decode(233, 44, 105));
        } else {
            this.user = value == null ? "" : value;
            this.updateAuthorization();
        }
    }

    public void setPort(int value) {
        if (this.locked) {
            throw new CryptoException(211, MessageTable.decode(145, 44, 28));
        } else {
            this.port = value;
        }
    }

    public void setHost(String value) {
        if (this.locked) {
            throw new CryptoException(211, MessageTable.decode(53, 44, 92));
        } else {
            this.host = value == null ? "" : value;
        }
    }
}
