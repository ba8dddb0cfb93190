/*
 * Sends length-prefixed payloads over a ProxyConnection, reading the target host and port from a
 * UdpConnection on each send. writeData connects on first use and reconnects through applyMode
 * when the configured target changes. The callback methods are empty.
 */
package app.format;

import java.util.Hashtable;

public class ProtocolSession implements ResultCallback {
	public UdpConnection settings = null;
	public LogSink transport = null;
	public ProxyConnection channel = null;
	public Hashtable attributes = new Hashtable();
	public boolean connected = false;

	/**
	 * transport stays null unless the first argument is a LogSink; the channel is built with this
	 * session as its first argument.
	 */
	public ProtocolSession(Object transportCandidate, Object channelArgument, UdpConnection settings) {
		this.settings = settings;
		if(transportCandidate instanceof LogSink) {
			this.transport = (LogSink)transportCandidate;
		}

		this.channel = new ProxyConnection(this, null, channelArgument);
	}

	public void onStart() {
	}

	public void onError(int code, String message) {
	}

	public void onStatus(int code, String message) {
	}

	public void onNotify(String name, int code, String value) {
	}

	@Override
	public void handle(byte[] data, String first, String second, String third, boolean[] flags) {
	}

	@Override
	public void logMessage(String message) {
	}

	/**
	 * The interval is set to 60 around the connect or disconnect, then set back to
	 * settings.timeout.
	 */
	public final void applyMode(boolean enable) {
		this.channel.applyInterval(60);
		this.channel.setConnected(enable);
		this.channel.applyInterval(this.settings.timeout);
	}

	/**
	 * Does nothing for null data or a zero length. For a length of 10, the payload gains a 4-byte
	 * prefix and 14 bytes are sent.
	 */
	public void writeData(byte[] data, int length) {
		if(data != null && length != 0) {
			// Prefix the payload with its 4-byte length
			byte[] lengthPrefix = ByteUtil.intToBytes4(length);
			data = ByteUtil.concatBytes(lengthPrefix, data);
			length += 4;
			String remoteHost = this.settings.remoteHost;
			int remotePort = this.settings.remotePort;
			this.channel.waitFor(0);
			if(this.channel.isConnected()) {
				// Reconnect only when the target has changed
				if(!this.channel.remoteHost.equals(remoteHost) || this.channel.remotePort != remotePort) {
					this.applyMode(false);
					this.channel.setRemoteHost(remoteHost);
					this.channel.setRemotePort(remotePort);
					this.applyMode(true);
				}
			} else {
				// Local host and port are applied only before the first connect; a later change of
				// target keeps them as they are.
				this.channel.setLocalHost(this.settings.getLocalHost());
				this.channel.setLocalPort(this.settings.getLocalPort());
				this.channel.setRemoteHost(remoteHost);
				this.channel.setRemotePort(remotePort);
				this.applyMode(true);
			}

			this.channel.sendBytes(data, 0, length);
		}
	}
}
