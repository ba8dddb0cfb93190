/*
 * Runs a UDP endpoint whose settings live in fields while inactive and are applied when setActive
 * opens a DatagramSocket and starts a ReceiveThread. state is 2 while active and 1 otherwise; most
 * setters either apply a change to the live socket or packet, or refuse it while active. Received
 * datagrams are copied and passed to onReceive under lock, but only while ready is true, and I/O
 * errors go to notify. send reuses one outgoing packet that openSocket addresses. runCommand maps
 * text key/value entries onto the same getters and setters.
 */
package app.format;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UdpConnection extends Environment2 {

	/**
	 * 1 means inactive and 2 means active; setActive sets 2 only after the socket opens and the
	 * thread starts, and closeSocket resets it to 1.
	 */
	public int state;

	public DatagramSocket socket;

	public String remoteHost;

	public int remotePort;

	public String localHost;

	public int localPort;

	/**
	 * The receive thread rereads this on every loop, so a change takes effect at the next
	 * datagram.
	 */
	public int receiveBufferSize;

	public int sendBufferSize;

	/**
	 * While this is false, the receive thread holds each received datagram and polls every 100 ms
	 * before delivering it.
	 */
	public boolean ready;

	public boolean broadcast;

	public int trafficClass;

	public int ttl;

	public boolean reuseAddress;

	public boolean reconnectOnTimeout;

	/**
	 * Created by openSocket with the remote address and port, reused by every send, and cleared by
	 * closeSocket.
	 */
	public DatagramPacket packet;

	public ReceiveThread receiveThread;

	public class ReceiveThread extends Thread {

		public boolean running = true;

		public ReceiveThread(boolean daemon) {
			setDaemon(daemon);
		}

		@Override
		public void run() {
			byte[] data;
			int receivePacketSize;
			DatagramPacket incoming;
			DatagramSocket sock;
			// Takes a snapshot of the socket and buffer size under lock; a thread stopped before
			// it ran exits at once.
			synchronized (lock) {
				if (running == false)
					return;
				receivePacketSize = receiveBufferSize;
				incoming = new DatagramPacket(new byte[receiveBufferSize],
						receiveBufferSize);
				sock = socket;
			}

			while (true) {
				try {
					synchronized (lock) {
						// A smaller size only limits the length, while a larger one replaces the
						// array. For example, going from 2048 to 4096 allocates a 4096-byte array,
						// and going from 4096 to 1024 keeps the array but receives at most 1024
						// bytes.
						if (receiveBufferSize < receivePacketSize) {
							incoming.setLength(receiveBufferSize);
						} else if (receiveBufferSize > receivePacketSize) {
							receivePacketSize = receiveBufferSize;
							incoming.setData(new byte[receivePacketSize]);
						}
					}
					// Blocks for at most the 100 ms timeout set in openSocket; a timeout is an
					// InterruptedIOException, which is caught below, and the loop continues.
					sock.receive(incoming);

					int n = incoming.getLength();
					data = new byte[n];
					// The data is copied because the incoming buffer is reused on the next pass.
					System.arraycopy(incoming.getData(), 0, data, 0, n);

					markActivity();

					// receive shrinks the length to the size of the datagram, so it is restored
					// before the next receive.
					incoming.setLength(receiveBufferSize);
					synchronized (lock) {
						while (running == true && ready == false) {
							try {
								lock.wait(100);
							} catch (InterruptedException e) {
							}
						}
						// The handler runs on this thread while holding lock, so other threads
						// calling the synchronized setters wait until it returns.
						onReceive(data, incoming.getAddress().getHostAddress(),
								incoming.getPort());
						if (running == false)
							return;
					}

				} catch (InterruptedIOException e) {
				} catch (IOException e) {
					synchronized (lock) {
						if (running == false)
							return;

						int code;
						String message;
						{
							// The IOException is converted into the numeric code and message that
							// are reported through notify.
							CryptoException ex = new CryptoException(e);
							code = ex.errorCode;
							message = ex.getMessage();
						}
						UdpConnection.this.notify(code, message);

						// The thread reconnects only when reconnectOnTimeout is set and the
						// converted error has code 700 and matches that table message; otherwise
						// it keeps looping on the same socket.
						boolean reconnect = reconnectOnTimeout && code == 700
								&& message.equalsIgnoreCase(StringTable.get(768, 27, 62));
						if (reconnect == true) {
							try {
								// Reopening replaces socket, so the loop continues on the new one;
								// if reopening fails, the connection is closed and the thread
								// ends.
								openSocket();
								sock = socket;
							} catch (IOException ignored) {
								closeSocket();
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Calls lock.notifyAll when a thread exists, so the caller must hold lock. Closing the socket
	 * makes a blocked receive fail, and the thread then sees running false and returns.
	 */
	public final void closeSocket() {
		state = 1;
		if (receiveThread != null) {
			receiveThread.running = false;
			lock.notifyAll();
			receiveThread = null;
		}
		if (socket != null) {
			socket.close();
		}
		socket = null;
		packet = null;
	}

	/**
	 * Any old socket is closed first. An empty localHost passes a null local address, and the
	 * remote host is resolved even when not broadcasting, because the packet needs it.
	 */
	public final void openSocket() throws SocketException, UnknownHostException {
		if (socket != null) {
			socket.close();
			socket = null;
		}

		InetAddress host = null;
		InetAddress remote = null;

		host = (localHost.length() == 0) ? null : InetAddress
				.getByName(localHost);

		remote = InetAddress.getByName(remoteHost);

		socket = logger.createDatagramSocket(host, localPort, reuseAddress);

		// The field is overwritten with whatever logger.isBound reports for the new socket.
		reuseAddress = logger.isBound(socket);

		socket.setSoTimeout(100);

		// Broadcast mode needs a nonzero remotePort; otherwise it throws code 116 before any
		// buffer is set.
		if (broadcast) {
			if (remotePort != 0)
				logger.connectSocket(socket, remote, remotePort);
			else
				throw new CryptoException(116,
						StringTable.get(273, 69, 68));
		}

		logger.setDatagramOption(socket, sendBufferSize);
		logger.setReceiveBuffer(socket, receiveBufferSize);
		// The packet starts with no data, and send fills it in on each call.
		packet = new DatagramPacket(Environment2.EMPTY_BYTES, 
				0, remote, remotePort);
	}

	public UdpConnection(Object owner, Object target) {
		super(target);
		// Defaults: inactive, 2048-byte buffers, ready for delivery, not broadcasting, with empty
		// host names.
		state = 1;
		socket = null;
		remoteHost = "";
		remotePort = 0;
		localHost = "";
		localPort = 0;
		receiveBufferSize = 2048;
		sendBufferSize = 2048;
		ready = true;
		broadcast = false;
		trafficClass = 2048;
		ttl = 1;
		reuseAddress = false;
		reconnectOnTimeout = false;
		if (owner instanceof MarkerInterface) {
			MarkerInterface marker = (MarkerInterface) owner;
		}
	}

	// Event hooks: errors and received datagrams, for a subclass.
	@Override
	public void notify(int code, String msg) {
	}

	/**
	 * Called on the receive thread with lock held.
	 */
	public void onReceive(byte[] data, String host, int port) {
	}

	@Override
	public void cancel() {
		synchronized (lock) {
			super.cancel();
			try {
				setActive(false);
			} catch (CryptoException e) {
			}
		}
	}

	public int getLevel() {
		return ttl;
	}

	public void setLevel(int level) {
		ttl = level;
	}

	/**
	 * While active, the size is also applied to the live socket; a SocketException is rethrown
	 * wrapped and leaves the field unchanged.
	 */
	public void setReceiveBufferSize(int size) {
		synchronized (lock) {
			if (state == 2) {
				try {
					logger.setReceiveBuffer(socket, size);
				} catch (SocketException e) {
					throw new CryptoException(e);
				}
			}
			receiveBufferSize = size;
		}
	}

	public void setReuseAddress(boolean reuseAddr) {
		synchronized (lock) {
			if (state == 2) {
				throw new CryptoException(113,
						StringTable.get(492, 64, 57));
			}
			reuseAddress = reuseAddr;
		}
	}

	/**
	 * While active, this retargets the shared packet, except in broadcast mode, where the change
	 * is refused with code 115.
	 */
	public void setRemotePort(int port) {
		synchronized (lock) {
			if (state == 2) {
				if (broadcast) {
					throw new CryptoException(115,
							StringTable.get(712, 56, 22));
				}
				packet.setPort(port);
			}
			remotePort = port;
		}
	}

	/**
	 * Activating twice throws code 104, and deactivating while inactive does nothing. The new
	 * thread blocks on lock until this method returns, so it sees the finished setup.
	 */
	public void setActive(boolean active) {
		synchronized (lock) {
			if (active == true) {
				if (state != 2) {
					try {
						openSocket();
						receiveThread = new ReceiveThread(daemon);
						receiveThread.start();
						state = 2;
					} catch (IOException e) {
						closeSocket();
						throw new CryptoException(e);
					}
				} else {
					throw new CryptoException(104, StringTable.get(247, 26, 29));
				}
			} else {
				if (state == 2) {
					closeSocket();
				}
			}
		}
	}

	/**
	 * Null or empty data returns silently without checking state; otherwise, sending while
	 * inactive throws code 109.
	 */
	public void send(byte[] data, int off, int len) {
		if (data == null || len == 0) {
			return;
		}
		synchronized (lock) {
			if (state != 2) {
				throw new CryptoException(109,
						StringTable.get(450, 42, 88));
			}
			try {
				// Holding lock keeps concurrent senders from overwriting the shared packet between
				// filling it and sending it.
				logger.setPacketData(packet, data, off, len);
				socket.send(packet);
				markActivity();
			} catch (IOException e) {
				throw new CryptoException(e);
			}
		}
	}

	public void setSendBufferSize(int size) {
		synchronized (lock) {
			if (state == 2) {
				try {
					logger.setDatagramOption(socket, size);
				} catch (SocketException e) {
					throw new CryptoException(e);
				}
			}
			sendBufferSize = size;
		}
	}

	public void setTrafficClass(int trafficClass) {
		synchronized (lock) {
			if (state == 2) {
				throw new CryptoException(112,
						StringTable.get(394, 56, 97));
			}
			this.trafficClass = trafficClass;
		}
	}

	/**
	 * Null becomes an empty string. When the host fails to resolve while active, the method throws
	 * and remoteHost keeps its old value.
	 */
	public void setRemoteHost(String host) {
		synchronized (lock) {
			if (host == null) {
				host = "";
			}

			if (state == 2) {
				if (broadcast) {
					throw new CryptoException(114,
							StringTable.get(660, 52, 24));
				}
				try {
					packet.setAddress(InetAddress.getByName(host));
				} catch (UnknownHostException e) {
					throw new CryptoException(e);
				}
			}
			remoteHost = host;
		}
	}

	public void setReady(boolean r) {
		synchronized (lock) {
			ready = r;
			// Wakes a receive thread that is waiting for ready.
			lock.notifyAll();
		}
	}

	public String getLocalHost() {
		synchronized (lock) {
			// While active, this reports the socket's actual bound address rather than the
			// configured one.
			if (state == 2) {
				return socket.getLocalAddress().getHostAddress();
			}
			return localHost;
		}
	}

	public int getLocalPort() {
		synchronized (lock) {
			// While active, this reports the bound port; for example, a configured port of 0
			// yields the port the system chose.
			if (state == 2) {
				return socket.getLocalPort();
			}
			return localPort;
		}
	}

	public void setLocalPort(int port) {
		synchronized (lock) {
			if (state == 2) {
				throw new CryptoException(106,
						StringTable.get(608, 52, 15));
			}
			localPort = port;
		}
	}

	public void setLocalHost(String host) {
		synchronized (lock) {
			if (state == 2) {
				throw new CryptoException(107,
						StringTable.get(556, 52, 111));
			}
			localHost = (host == null) ? "" : host;
		}
	}

	public void setBroadcast(boolean enable) {
		synchronized (lock) {
			if (state == 2) {
				throw new CryptoException(117,
						StringTable.get(342, 52, 125));
			}
			broadcast = enable;
		}
	}

	/**
	 * A bare entry reads a setting as text and a non-bare entry sets it; keys that match none of
	 * these go to the superclass.
	 */
	@Override
	public String runCommand(IniEntry entry) {
		if (entry.matchesKey(StringTable.get(0, 8, 7))) {
			if (entry.bare == false) {
				// The value is parsed first, so a bad number fails on parsing before the fixed
				// rejection.
				entry.asInt();
				throw new CryptoException(702, StringTable.get(215, 32, 25));
			}
			return "0";
		}
		if (entry.matchesKey(StringTable.get(22, 13, 50))) {
			if (entry.bare == false) {
				setBroadcast(entry.asBoolean());
				return "";
			}
			return "" + broadcast;
		}
		if (entry.matchesKey(StringTable.get(8, 14, 90))) {
			if (entry.bare == false) {
				setReuseAddress(entry.asBoolean());
				return "";
			}
			return "" + reuseAddress;
		}
		if (entry.matchesKey(StringTable.get(35, 13, 51))) {
			if (entry.bare == false) {
				setTrafficClass(entry.asInt());
				return "";
			}
			return "" + trafficClass;
		}
		if (entry.matchesKey(StringTable.get(48, 12, 57))) {
			if (entry.bare == false) {
				setReceiveBufferSize(entry.asInt());
				return "";
			}
			return "" + receiveBufferSize;
		}
		if (entry.matchesKey(StringTable.get(60, 13, 9))) {
			if (entry.bare == false) {
				setSendBufferSize(entry.asInt());
				return "";
			}
			return "" + sendBufferSize;
		}
		if (entry.matchesKey(StringTable.get(73, 15, 90))) {
			return "";
		}
		if (entry.matchesKey(StringTable.get(88, 12, 39))) {
			if (entry.bare == false) {
				throw new CryptoException(702, "a socket can't be set from text");
			}
			return "" + socket;
		}
		if (entry.matchesKey(StringTable.get(100, 10, 14))) {
			if (entry.bare == false) {
				entry.asInt();
				throw new CryptoException(702, StringTable.get(181, 34, 1));
			}
			return "0";
		}
		if (entry.matchesKey(StringTable.get(153, 8, 60))) {
			if (entry.bare == false) {
				// Set directly, without lock or a state check.
				ttl = entry.asInt();
				return "";
			}
			return "" + ttl;
		}
		if (entry.matchesKey(StringTable.get(110, 16, 55))) {
			if (entry.bare == false) {
				reconnectOnTimeout = entry.asBoolean();
				return "";
			}
			// Returns one of two table strings rather than the text of the boolean.
			return (reconnectOnTimeout) ? StringTable.get(126, 4, 121)
					: StringTable.get(130, 5, 78);
		}
		if (entry.matchesKey(StringTable.get(135, 9, 11))) {
			if (entry.bare == false) {
				setLocalHost(entry.value);
				return "";
			}
			return getLocalHost();
		}
		if (entry.matchesKey(StringTable.get(144, 9, 63))) {
			if (entry.bare == false) {
				setLocalPort(entry.asInt());
				return "";
			}
			return "" + getLocalPort();
		}
		if (entry.matchesKey(StringTable.get(161, 10, 110))) {
			if (entry.bare == false) {
				setReady(entry.asBoolean());
				return "";
			}
			return "" + ready;
		}
		if (entry.matchesKey(StringTable.get(171, 10, 68))) {
			if (entry.bare == false) {
				// A transform result that is null or empty sends nothing; a bare entry for this
				// key falls through to the superclass.
				byte[] b = ByteUtil.transformString(entry.value);
				if (b != null && b.length != 0)
					send(b, 0, b.length);
				return "";
			}
		}
		return super.runCommand(entry);
	}
}
