/*
 * Runs one TCP connection on worker threads that share the inherited lock object and hand work to
 * each other through wait and notifyAll. changeState gives a socket, or a host and port, to a
 * ConnectThread. That thread opens and configures the socket and starts a WriteThread through
 * attachSocket. It then reads into a ring buffer and cuts the bytes into line, delimiter or
 * fixed-size chunks for onData. Outgoing bytes pass from receiveRange or sendData through
 * writeLoop and writeOut into the WriteThread's buffers, which it drains to the socket, throttled
 * when maxBytesPerSec is positive. When setSession installs a TlsProtocolHandler, a ReadThread
 * feeds socket input to it and the ConnectThread's own reading is paused.
 */
package app.format;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;
import app.format2.AddressUtils;

public class SocketConnection extends Environment2 implements Tagged {

  /**
   * changeState sets this to 1, ConnectThread.connect to 2 once the socket is configured,
   * resetConnection and a user disconnect to 3, and failConnection and disconnectSocket to 0. The
   * host and port setters accept changes only at 0 or 3.
   */
  public int connState = 0;
  /**
   * 3 while writeLoop is pushing bytes, 2 while it waits for the WriteThread to drain a full
   * buffer, 4 when changeState asks it to stop, 1 after receiveRange's non-blocking path, and 0
   * when no write is active.
   */
  public int writeState = 0;
  /**
   * 0 when changeState was called with notify set: errors then go to owner.setError and the caller
   * blocks until connState changes. 1 sends connect failures to onFailure instead.
   */
  public int closing = 0;
  public Socket socket = null;
  public ConnectThread inputThread = null;
  public WriteThread outputThread = null;
  public String remoteHost = "";
  public int remotePort = 0;
  public String localHost = "";
  public int localPort = 0;
  /**
   * Also sizes the ConnectThread ring buffer as max(readChunkSize, min(65536, receiveBufferSize))
   * + 1, which is 65537 bytes with these defaults.
   */
  public int receiveBufferSize = 1048576;
  public int sendBufferSize = 262144;
  public boolean lineMode = false;
  /**
   * Empty means no delimiter scanning; setDelimiter stores a copy of the caller's array.
   */
  public byte[] delimiter = EMPTY_BYTES;
  public int readChunkSize = 2048;
  /**
   * setReadLimit caps this at readChunkSize; when positive it lowers the chunk size used by the
   * delimiter and fixed-size modes.
   */
  public int readLimit = 0;
  public boolean autoRead = true;
  public boolean lingerEnabled = true;
  public int lingerTime = 0;
  public boolean noDelay = false;
  public boolean keepAlive = false;
  public int trafficClass = 0;
  public int sendDelay = 0;
  public boolean overflowed = false;
  /**
   * Byte count left by writeLoop (bytes it handed to the WriteThread) or the intent passed to
   * sendData; flushPending(true) removes this many bytes from pendingBuffer.
   */
  public int lastCount = 0;
  /**
   * How long the ConnectThread and WriteThread wait for a new job before they end, and the poll
   * interval of the ReadThread.
   */
  public int timeoutMillis = 1;
  public ProxyConnection owner = null;

  // RATE LIMITING
  public long bytesSent = 0L;
  /**
   * Zero or less turns throttling off, because currentRate then returns -1.
   */
  public long maxBytesPerSec = 0L;
  public long rateWindowStart = 0L;
  public long lastWriteTime = 0L;

  public boolean randomPort = false;
  public TlsProtocolHandler session3 = null;
  public ReadThread reader = null;
  /**
   * Collects bytes that sendData receives while inDataCallback is set, so they are sent by
   * flushPending rather than by a blocking writeLoop.
   */
  public ByteBuilder pendingBuffer = null;
  /**
   * True only while receiveRange has session.writeData running.
   */
  public boolean inDataCallback = false;
  public boolean reuseBound = false;
  public boolean preferIPv4 = false;
  public Hashtable savedProperties = null;
  public int keepAliveInterval = 0;
  // False selects the built-in TLS engine instead of the platform's SSL sockets.
  public static boolean usePlatformProvider = true;

  /**
   * Polls the socket while a TLS session is attached: about every timeoutMillis it reads whatever
   * is available and feeds it to session3.feedInput. When stopped is set or session3 becomes null,
   * the loop ends and the thread calls releaseReader on its owner so the ConnectThread can read
   * again.
   */
  public class ReadThread extends Thread {
    public volatile java.io.InputStream input;
    public boolean stopped = false;
    public byte[] readBuffer = new byte[16384];
    public SocketConnection owner = null;

    public ReadThread(boolean isDaemon, java.net.Socket socket, SocketConnection f) {
      setDaemon(isDaemon);
      owner = f;
      try {
        input = socket.getInputStream();
      } catch (IOException e) {
      }
    }

    @Override
    public void run() {
      Thread.currentThread().setName(SocketConnection.this.owner.getClass() +
          IntFormatter.decode(809, 14, 93));
      // disconnect and evictSession clear session3, which ends this loop.
      while (!stopped && session3 != null) {
        waitInterval();
        readAvailable();
      }
      SocketConnection h = owner;
      if (h != null) h.releaseReader();
    }

    public final void readAvailable() {
      synchronized (lock) {
        if (!stopped) {
          try {
            // Checking available() first means read does not block while the lock is held, so
            // other threads can take the lock between polls.
            if (input.available() != 0) {
              int n = input.read(readBuffer, 0, readBuffer.length);
              if (n > 0) session3.feedInput(readBuffer, 0, n);
            }
          } catch (Exception e) {
          }
        }
      }
    }

    public final void waitInterval() {
      synchronized (lock) {
        long t1 = System.currentTimeMillis();
        if (!stopped) {
          // t1 is taken just before, so waitMs is about timeoutMillis; with the default of 1 the
          // thread polls roughly every millisecond unless a notifyAll wakes it sooner.
          long waitMs = t1 + timeoutMillis - System.currentTimeMillis();
          if (waitMs > 0) {
            try {
              lock.wait(waitMs);
            } catch (InterruptedException e) {
            }
          }
        }
      }
    }
  }

  public SocketConnection(ProxyConnection owner1, java.net.Socket socket1, Object o) {
    super(o);
    owner = owner1;
    socket = socket1;
  }

  public void onError(CryptoException w) {
    throw null;
  }

  @Override
  public void notify(int tag, String msg) {
  }

  public void onData(byte[] d, boolean eol) {
    throw null;
  }

  public void onStart() {
  }

  public void onFailure(CryptoException w) {
    throw null;
  }

  public void onBufferOverflow() {
    // Hook for subclasses.
  }

  public void handleEof() {
    throw null;
  }

  public void onWritten(int amount, byte[] data) {
    throw null;
  }

  /**
   * Host and port may only change while connState is 0 (idle) or 3 (closed on request); otherwise
   * CryptoException 100 is thrown and the old value stays.
   */
  public void setRemotePort(int v) {
    synchronized (lock) {
      if (connState != 0 && connState != 3) {
        throw new CryptoException(100,
            IntFormatter.decode(378, 71, 118));
      }
      remotePort = v;
    }
  }

  public void setRemoteHost(String v) {
    synchronized (lock) {
      if (connState != 0 && connState != 3) {
        throw new CryptoException(101,
            IntFormatter.decode(307, 71, 81));
      }
      // Null is stored as an empty host, which connect rejects with error 102.
      remoteHost = (v == null) ? "" : v;
    }
  }

  public void setLocalPort(int v) {
    synchronized (lock) {
      if (connState != 0 && connState != 3) {
        throw new CryptoException(106,
            IntFormatter.decode(237, 70, 13));
      }
      localPort = v;
    }
  }

  public void setLocalHost(String v) {
    synchronized (lock) {
      if (connState != 0 && connState != 3) {
        throw new CryptoException(107,
            IntFormatter.decode(167, 70, 49));
      }
      localHost = (v == null) ? "" : v;
    }
  }

  /**
   * While connected the new size is applied to the live socket at once; otherwise configureSocket
   * applies it on the next connect.
   */
  public void setReceiveBufferSize(int v) {
    synchronized (lock) {
      receiveBufferSize = v;
      if (connState == 2) {
        try {
          Environment2.logger.setSocketBufferSize(socket, v);
        } catch (SocketException e) {
          throw new CryptoException(e);
        }
      }
    }
  }

  /**
   * While connected the size goes to the live socket through Environment2.logger. needResize makes
   * flushBuffers reallocate the three write buffers to max(sendBufferSize, filled) on its next
   * pass, keeping the bytes already buffered.
   */
  public void setSendBufferSize(int v) {
    synchronized (lock) {
      sendBufferSize = v;
      if (connState == 2) {
        try {
          Environment2.logger.setSocketTimeout(socket, v);
          outputThread.needResize = true;
        } catch (SocketException e) {
          throw new CryptoException(e);
        }
      }
    }
  }

  public void setLineMode(boolean v) {
    synchronized (lock) {
      lineMode = v;
    }
  }

  public void setDelimiter(byte[] d) {
    synchronized (lock) {
      // Clearing readable makes readLoop restart its scan at readPos, and makes a deliver waiting
      // for autoRead give up its chunk, so buffered data is cut again with the new delimiter.
      delimiter = ByteUtil.copyBytes(d);
      if (connState == 2) {
        boolean unused = ConnectThread.setReadable(inputThread, false);
        lock.notifyAll();
      }
    }
  }

  public void setReadChunkSize(int v) {
    synchronized (lock) {
      // Zero or negative sizes are ignored and the old size stays.
      if (v <= 0) return;
      readChunkSize = v;
      if (connState == 2) {
        lock.notifyAll();
      }
    }
  }

  public void setReadLimit(int v) {
    synchronized (lock) {
      // Example: with readChunkSize 2048, setReadLimit(4096) stores 2048 and setReadLimit(512)
      // stores 512.
      readLimit = (v > readChunkSize) ? readChunkSize : v;
      if (connState == 2) {
        boolean unused = ConnectThread.setReadable(inputThread, false);
        lock.notifyAll();
      }
    }
  }

  public void setAutoRead(boolean v) {
    synchronized (lock) {
      autoRead = v;
      // Only enabling needs a wake-up, because deliver waits on lock while autoRead is false.
      if (connState == 2 && v) {
        lock.notifyAll();
      }
    }
  }

  public void setLingerEnabled(boolean v) {
    synchronized (lock) {
      lingerEnabled = v;
      if (connState == 2) {
        try {
          // Enabled with lingerTime 0 turns SO_LINGER off, so close returns at once. Enabled with
          // a time makes close wait that many seconds for unsent data. Disabled sets linger on
          // with 0, which makes close reset the connection.
          if (v) {
            if (lingerTime == 0) {
              socket.setSoLinger(false, 0);
            } else {
              socket.setSoLinger(true, lingerTime);
            }
          } else {
            socket.setSoLinger(true, 0);
          }
        } catch (IOException e) {
          throw new CryptoException(700,
              IntFormatter.decode(91, 14, 6) + e.getMessage());
        }
      }
    }
  }

  /**
   * Takes the live session's debugInfo when one is attached; otherwise returns the copy saved when
   * the session was dropped.
   */
  public Hashtable getSavedProperties() {
    TlsProtocolHandler session = session3;
    if (session != null) {
      savedProperties = session.debugInfo;
    }
    return savedProperties;
  }

  /**
   * The value is always stored, but while connected the call throws error 212 and the live socket
   * is left as it is; configureSocket applies the value on the next connect.
   */
  public void setNoDelay(boolean v) {
    synchronized (lock) {
      noDelay = v;
      if (connState != 2) return;
      throw new CryptoException(212,
          IntFormatter.decode(127, 40, 123));
    }
  }

  public void setKeepAlive(boolean v) {
    synchronized (lock) {
      keepAlive = v;
      if (connState == 2) {
        try {
          socket.setKeepAlive(v);
        } catch (SocketException e) {
          throw new CryptoException(e);
        }
      }
    }
  }

  public void setTrafficClass(int v) {
    synchronized (lock) {
      trafficClass = v;
    }
  }

  public void setSendDelay(int v) {
    synchronized (lock) {
      sendDelay = v;
    }
  }

  /**
   * While connected these getters report the socket's real addresses and port; otherwise they
   * return the configured values.
   */
  public String getRemoteAddress() {
    synchronized (lock) {
      if (connState == 2) return socket.getInetAddress().getHostAddress();
      return remoteHost;
    }
  }

  public String getLocalAddress() {
    synchronized (lock) {
      if (connState == 2) return socket.getLocalAddress().getHostAddress();
      return localHost;
    }
  }

  public int getLocalPort() {
    synchronized (lock) {
      if (connState == 2) return socket.getLocalPort();
      return localPort;
    }
  }

  /**
   * Drops the TLS session but keeps its debugInfo, sends any bytes left in pendingBuffer through
   * writeLoop, then wakes every thread waiting on lock.
   */
  public void disconnect(boolean userRequested) {
    synchronized (lock) {
      if (userRequested) connState = 3;
      if (session3 != null) {
        savedProperties = session3.debugInfo;
        session3 = null;
      }
      flushPending(true);
      pendingBuffer = null;
      lock.notifyAll();
    }
  }

  /**
   * With fromWrite set, writeLoop waits until all pending bytes are buffered, and lastCount of
   * them are removed. Otherwise writeOut makes one attempt and only the bytes the WriteThread took
   * are removed. Example: 5000 bytes pending and room for 3000; writeOut throws 135, the finally
   * removes 3000 and 2000 stay for the next flush.
   */
  public void flushPending(boolean fromWrite) {
    if (pendingBuffer == null) return;
    int length = pendingBuffer.position;
    if (length <= 0) return;
    if (fromWrite) {
      try {
        writeLoop(pendingBuffer.buffer, 0, length, 1);
      } finally {
        pendingBuffer.removeRange(0, lastCount);
        lastCount = 0;
      }
    } else {
      try {
        writeOut(pendingBuffer.buffer, 0, length, 1);
      } finally {
        pendingBuffer.removeRange(0, outputThread.writeLen);
        lastCount = 0;
      }
    }
  }

  /**
   * connState is set before the lock is taken. The connect thread is told to stop (state 4) unless
   * it has already finished (5). The write thread goes through markIdle, which closes the socket
   * at once when lingering is disabled. Only then is the socket reference dropped.
   */
  public final void resetConnection() {
    connState = 3;
    synchronized (lock) {
      ConnectThread t = inputThread;
      if (t != null && t.state != 5) {
        t.state = 4;
        lock.notifyAll();
      }
      WriteThread w = outputThread;
      if (w != null) WriteThread.markIdle(w);
    }
    socket = null;
  }

  /**
   * Called by the ReadThread as it exits. If it was stopped on request, the owner drops SSL and is
   * given the plain socket back. setReading(false) then unpauses the ConnectThread, which runs
   * here because reader is already null.
   */
  public void releaseReader() {
    if (reader == null) return;
    boolean stopped = reader.stopped;
    reader = null;
    if (stopped) {
      synchronized (lock) {
        owner.stopSsl();
        owner.connection.setSocket(socket);
      }
    }
    setReading(false);
  }

  public void receive(byte[] d) {
    if (d == null) return;
    receiveRange(d, 0, d.length);
  }

  /**
   * A second write while one is running (writeState 2, 3 or 4) fails with error 135 after
   * onBufferOverflow. With owner.timeout 0 the data is written once without waiting and writeState
   * ends at 1. Otherwise writeLoop blocks, pumping owner.doEvents, until all bytes are buffered.
   */
  public void receiveRange(byte[] d, int start, int count) {
    synchronized (lock) {
      if (writeState == 3 || writeState == 2 || writeState == 4) {
        overflowed = true;
        onBufferOverflow();
        throw new CryptoException(135,
            IntFormatter.decode(31, 22, 83));
      }
      if (d == null) return;
      if (owner.timeout == 0) {
        try {
          // Bytes queued earlier go out before the new data, so the order on the wire is kept.
          flushPending(false);
          TlsProtocolHandler session = session3;
          if (session != null) {
            try {
              // Any sendData call made while session.writeData runs is queued in pendingBuffer and
              // flushed without blocking, instead of starting a nested writeLoop.
              inDataCallback = true;
              session.writeData(d, start, count, 1);
            } finally {
              inDataCallback = false;
            }
          } else {
            writeOut(d, start, count, 1);
          }
        } finally {
          writeState = 1;
        }
      } else {
        TlsProtocolHandler session2 = session3;
        if (session2 != null) {
          session2.writeData(d, start, count, 1);
        } else {
          writeLoop(d, start, count, 1);
        }
      }
    }
  }

  /**
   * In a data callback the bytes are appended to pendingBuffer and flushed once without waiting.
   * Otherwise older pending bytes are flushed first, then the new ones go through writeLoop. Both
   * paths leave lastCount equal to intent.
   */
  public void sendData(byte[] d, int start, int count, int dataType, int intent) {
    if (inDataCallback) {
      if (pendingBuffer == null) pendingBuffer = new ByteBuilder();
      pendingBuffer.appendRange(d, start, count);
      lastCount = intent;
      flushPending(false);
    } else {
      flushPending(true);
      writeLoop(d, start, count, dataType);
      lastCount = intent;
    }
    lastCount = intent;
  }

  /**
   * Needs connState 2, else error 1117; lock.notifyAll also needs the caller to hold lock. If the
   * WriteThread buffer cannot take everything, copyToBuffer throws 135 after copying what fits.
   * The finally still records activity and wakes the writer. Unless dataType is 1, it also reports
   * the accepted length to onWritten, with a copy of those bytes for dataType 2 and an empty array
   * otherwise.
   */
  public void writeOut(byte[] d, int start, int count, int dataType) {
    if (connState != 2) {
      throw new CryptoException(1117,
          IntFormatter.decode(53, 38, 78));
    }
    owner.traceData(0, d, start, count);
    try {
      WriteThread.copyToBuffer(outputThread, d, start, count);
    } finally {
      int length = outputThread.writeLen;
      owner.markActivity();
      if (dataType != 1) {
        byte[] data = EMPTY_BYTES;
        if (dataType == 2) {
          data = new byte[length];
          System.arraycopy(d, start, data, 0, length);
        }
        onWritten(length, data);
      }
      lock.notifyAll();
    }
  }

  /**
   * Retries until every byte is buffered. Example: 10000 bytes and 4000 free; writeOut takes 4000
   * and throws 135, so start moves by 4000, count drops to 6000 and writeState becomes 2.
   * owner.doEvents is pumped until resumeWrite sets 3 after the writer drains, and the rest is
   * sent. State 4 from changeState ends the loop early.
   */
  public void writeLoop(byte[] d, int start, int count, int dataType) {
    int localCount = 0;
    lastCount = 0;
    overflowed = false;
    writeState = 3;
    try {
      while (true) {
        try {
          int wS = writeState;
          if (wS == 3) {
            writeOut(d, start, count, dataType);
            localCount += outputThread.writeLen;
            return;
          }
          if (wS == 4) return;
        } catch (CryptoException w) {
          if (w.errorCode != 135) {
            throw w;
          }
          int written = outputThread.writeLen;
          start += written;
          count -= written;
          localCount += written;
          writeState = 2;
        }
        owner.doEvents();
      }
    } finally {
      writeState = 0;
      // receiveRange sets overflowed when it rejects a concurrent write; in that case lastCount is
      // left as it was.
      if (!overflowed) lastCount = localCount;
    }
  }

  /**
   * Callers must hold lock, since lock.wait needs its monitor. An active writeLoop is first told
   * to stop (4), and when notify is set this waits until the state changes. newState true starts a
   * connect, reusing the ConnectThread if isActive allows. Otherwise it tears down, but does
   * nothing when the connection never left state 0.
   */
  public void changeState(boolean newState, boolean notify) {
    if (writeState == 3 || writeState == 2) {
      writeState = 4;
      while (writeState == 4 && notify) {
        try {
          lock.wait();
        } catch (InterruptedException e) {
        }
      }
    }
    if (notify) closing = 0;
    else closing = 1;
    int oldState = connState;
    if (newState) {
      connState = 1;
      writeState = 0;
      // A thread that is dead, mid-open or finished is marked finished and replaced, so the job
      // below never goes to a thread that will not take it.
      if (inputThread != null && !ConnectThread.isActive(inputThread)) {
        inputThread.state = 5;
        inputThread = null;
      }
      if (inputThread == null) {
        ProxyConnection owner2 = owner;
        boolean isDaemon = owner2 != null && owner2.daemon;
        inputThread = new ConnectThread(isDaemon);
        inputThread.start();
      }
      if (outputThread != null) {
        outputThread.running = false;
        WriteThread.markIdle(outputThread);
      }
      inputThread.socket = socket;
      // State 1 wakes the thread's waitRetry, which calls resetBuffers (state 2) before the next
      // connect pass.
      inputThread.state = 1;
      inputThread.outer().lock.notifyAll();
    } else {
      if (oldState == 0) return;
      resetConnection();
    }
    // A blocking call (closing 0) pumps owner.doEvents until connState moves off its old value. An
    // error raised meanwhile resets the connection before it is rethrown.
    if (closing == 0) {
      while (oldState == connState) {
        try {
          owner.doEvents();
        } catch (CryptoException w) {
          resetConnection();
          throw w;
        }
      }
    }
  }

  /**
   * Replaces the socket in use, then points both threads at the new socket's streams. A null or
   * already closed socket resets the connection instead.
   */
  public void setSocket(Socket newSocket) {
    synchronized (lock) {
      socket = newSocket;
      if (inputThread != null) {
        ConnectThread.attachInput(inputThread);
      }
      if (outputThread != null) {
        WriteThread.attachStream(outputThread);
      }
      if (newSocket == null || newSocket.isClosed()) {
        resetConnection();
      }
    }
  }

  /**
   * Installs the session, rebinds both threads' streams, and starts a ReadThread that feeds it.
   * setReading(true) pauses the ConnectThread so only one thread reads the socket. The session's
   * handshake state is cleared before startHandshake; a failure goes to session.handleException
   * and is rethrown as CryptoException.
   */
  public void setSession(TlsProtocolHandler newSession) {
    session3 = newSession;
    synchronized (lock) {
      if (inputThread != null) {
        ConnectThread.attachInput(inputThread);
      }
      if (outputThread != null) {
        WriteThread.attachStream(outputThread);
      }
      java.net.Socket socket2 = socket;
      if (socket2 == null || socket2.isClosed()) {
        resetConnection();
      }
    }
    // A null session only rebinds the streams.
    if (newSession == null) return;
    if (reader == null && socket != null) {
      ProxyConnection owner1 = owner;
      reader = new ReadThread((owner1 != null) && owner1.daemon, socket, this);
      setReading(true);
      reader.start();
    }
    TlsProtocolHandler session = session3;
    session.transport = this;
    try {
      session.pendingState = null;
      session.currentState = null;
      session.pendingMessage = "";
      // A client sends its hello; a server's engine waits for the peer's.
      session.startHandshake();
    } catch (java.lang.Exception e) {
      session.handleException(e);
      throw new CryptoException(e);
    }
  }

  /**
   * Resuming is refused while a live ReadThread exists and has not been stopped. setPaused can
   * block until the connect thread finishes its current read.
   */
  public void setReading(boolean start) {
    if (!start) {
      if (reader != null && reader.stopped == false) return;
    }
    inputThread.setPaused(start);
  }

  /**
   * Marks the connection idle. A blocking caller gets the error through owner.setError and is
   * woken; otherwise onFailure is called.
   */
  public static void failConnection(SocketConnection f, CryptoException w) {
    f.connState = 0;
    if (f.closing == 0) {
      f.owner.setError(w);
      f.lock.notifyAll();
    } else {
      f.onFailure(w);
    }
  }

  /**
   * Called after the writer drains an overflowed buffer and after a connect succeeds. A writeLoop
   * waiting in state 2 continues; in any other state handleEof is called.
   */
  public final void resumeWrite() {
    if (writeState == 2) {
      writeState = 3;
    } else {
      handleEof();
    }
    lock.notifyAll();
  }

  public static boolean usesProxy(SocketConnection f) {
    return f.owner.usesProxy();
  }

  public static void signalReady(SocketConnection f) {
    f.resumeWrite();
  }

  public static int getSendBufferSize(SocketConnection f) {
    return f.sendBufferSize;
  }

  public static Socket getSocket(SocketConnection f) {
    return f.socket;
  }

  /**
   * The existing writer is reused only if idle (state 4, waiting in awaitIdle); otherwise it is
   * retired and a new one started. Three buffers of sendBufferSize bytes are allocated: indexes 0
   * and 1 take turns as the fill buffer, and index 2 holds the copy written to the stream.
   */
  public static void attachSocket(SocketConnection f, Socket socket) {
    f.socket = socket;
    WriteThread old = f.outputThread;
    if (old != null && !WriteThread.isIdle(old)) {
      old.state = 5;
      old.running = false;
      f.outputThread = null;
    }
    if (f.outputThread == null) {
      ProxyConnection owner = f.owner;
      boolean isDaemon = owner != null && owner.daemon;
      f.outputThread = f.new WriteThread(isDaemon);
      f.outputThread.start();
    }
    WriteThread w = f.outputThread;
    w.socket = socket;
    w.state = 1;
    w.writeLen = 0;
    int bufSize = getSendBufferSize(w.outer());
    w.buffers = new byte[3][bufSize];
    w.currentBuf = w.buffers[w.bufIndex];
    w.filled = 0;
    w.bufIndex = 0;
    w.needResize = false;
    w.overflowed = false;
    w.running = true;
    try {
      // If the output stream cannot be obtained, output stays null and awaitIdle moves the writer
      // to state 5, ending it.
      w.output = socket.getOutputStream();
    } catch (IOException e) {
      w.output = null;
      w.outer().reportError(new CryptoException(e));
    }
  }

  /**
   * isClosing applies fixed settings: 65535-byte buffers, no linger, Nagle on, no keepalive and no
   * read timeout. Otherwise the configured fields apply with a 100 ms read timeout, so blocking
   * reads return regularly through InterruptedIOException and the read loop can check its state.
   * Each option's SocketException is ignored, so one rejected option does not stop the rest.
   */
  public void configureSocket(Socket socket, boolean isClosing) {
    int sendSize;
    if (isClosing) {
      sendSize = 65535;
      try {
        Environment2.logger.setSocketTimeout(socket, sendSize);
      } catch (SocketException e) {
      }
      int recvSize = 65535;
      try {
        Environment2.logger.setSocketBufferSize(socket, recvSize);
      } catch (SocketException e) {
      }
      boolean linger = false;
      int soLinger = 0;
      try {
        socket.setSoLinger(linger, soLinger);
      } catch (SocketException e) {
      }
      boolean tcpNoDelay = false;
      try {
        socket.setTcpNoDelay(tcpNoDelay);
      } catch (SocketException e) {
      }
      boolean keepAlive = false;
      try {
        socket.setKeepAlive(keepAlive);
      } catch (SocketException e) {
      }
      try {
        socket.setSoTimeout(0);
      } catch (SocketException e) {
      }
    } else {
      sendSize = sendBufferSize;
      try {
        Environment2.logger.setSocketTimeout(socket, sendSize);
      } catch (SocketException e) {
      }
      try {
        Environment2.logger.setSocketBufferSize(socket, receiveBufferSize);
      } catch (SocketException e) {
      }
      int lingerTime;
      if (lingerEnabled) {
        lingerTime = this.lingerTime;
        if (lingerTime == 0) {
          try {
            socket.setSoLinger(false, 0);
          } catch (SocketException e) {
          }
        } else {
          try {
            socket.setSoLinger(true, lingerTime);
          } catch (SocketException e) {
          }
        }
      } else {
        try {
          socket.setSoLinger(true, 0);
        } catch (SocketException e) {
        }
      }
      // noDelay and keepAlive are only set when true; false leaves the socket's default.
      boolean linger2 = noDelay;
      if (linger2) {
        try {
          socket.setTcpNoDelay(linger2);
        } catch (SocketException e) {
        }
      }
      if (keepAlive) {
        try {
          socket.setKeepAlive(true);
        } catch (SocketException e) {
        }
      }
      try {
        socket.setSoTimeout(100);
      } catch (SocketException e) {
      }
    }
  }

  /**
   * Worker that opens or adopts the socket, then reads and splits incoming bytes. Each pass of run
   * calls connect, readLoop and waitRetry; both connect and readLoop act only in state 2. state is
   * 1 when changeState has handed over a job, 2 while active, 4 while idle or asked to stop, and 5
   * when finished. ringBuffer holds unread bytes from readPos up to writePos; markPos is how far
   * scanning has got. One slot is always left free so that writePos == readPos means empty.
   */
  public class ConnectThread extends Thread {
    public volatile Socket socket;
    public volatile InputStream input;
    public byte[] ringBuffer;
    public int writePos;
    public int readPos;
    public int markPos;
    public boolean haveData;
    public int state = 4;
    public boolean eofFlag = false;
    public boolean readable = true;
    public boolean sendable = true;
    public boolean eofSeen = false;
    public boolean notified;
    public byte[] pendingBuf = null;
    /**
     * The CR (13) or LF (10) that ended the last line, or -1; used to drop the LF of a CR LF pair.
     */
    public int pendingDelim = -1;
    public boolean paused = false;
    public boolean inRead = false;
    public byte[] readBuf = null;

    public ConnectThread(boolean isDaemon) {
      setDaemon(isDaemon);
    }

    @Override
    public void run() {
      setName(owner.getClass() + IntFormatter.decode(745, 7, 77));
      // Ends once waitRetry times out with no new job and sets state 5.
      while (state != 5) {
        connect();
        readLoop();
        waitRetry();
      }
    }

    /**
     * Without an adopted socket, the remote host is resolved and a socket is created, bound first
     * when a local host, port or random port is set. state is checked again after the blocking
     * steps, so a reset meanwhile abandons the attempt. sendable is false during opening, so
     * isActive makes changeState start a fresh thread rather than reuse this one.
     */
    public final void connect() {
      synchronized (lock) {
        if (state != 2) return;
      }
      boolean existingSocket = socket != null;
      try {
        if (!existingSocket) {
          if (remoteHost.length() == 0) {
            if (!owner.clientSide) {
              throw new CryptoException(102,
                  IntFormatter.decode(449, 36, 127));
            } else {
              throw new CryptoException(102,
                  IntFormatter.decode(485, 34, 111));
            }
          }
          
          synchronized (lock) {
            if (state != 2) return;
            sendable = false;
          }
          
          InetAddress remoteAddr = InetAddress.getByName(remoteHost);
          // When IPv4 is preferred and the first address is not IPv4, the name is resolved again
          // through AddressUtils.
          if (preferIPv4 && remoteAddr.getClass() != Inet4Address.class) {
            remoteAddr = AddressUtils.resolveInetAddress(remoteHost, true);
          }
          
          if (localHost.length() > 0 || localPort != 0 || randomPort) {
            String realLocalHost = localHost;
            if (realLocalHost == null || realLocalHost.length() == 0) {
              // With no local host set, a fixed name is used, replaced by this machine's host name
              // unless the remote address is loopback.
              realLocalHost = IntFormatter.decode(519, 9, 83);
              if (!remoteAddr.isLoopbackAddress()) {
                realLocalHost = InetAddress.getLocalHost().getHostName();
              }
            }
            // Pick a local address of the same family as the remote one
            InetAddress[] candidates = InetAddress.getAllByName(realLocalHost);
            InetAddress localAddr = null;
            for (int i = 0; i < candidates.length; i++) {
              // Comparing classes picks an Inet4Address for an IPv4 peer and an Inet6Address for
              // an IPv6 one; with no match, error 1118 is thrown.
              if (candidates[i].getClass() == remoteAddr.getClass()) {
                localAddr = candidates[i];
                realLocalHost = localAddr.getHostAddress();
                break;
              }
            }
            if (localAddr == null) throw new CryptoException(1118,
                IntFormatter.decode(528, 33, 48));
            
            java.lang.SecurityManager sec = java.lang.System.getSecurityManager();
            // Any SecurityManager is asked first. reuseBound sets SO_REUSEADDR before binding.
            // When the owner uses a proxy, Proxy.NO_PROXY makes this socket connect directly.
            if (localPort != 0) {
              if (sec != null) sec.checkConnect(realLocalHost, localPort);
              if (reuseBound) {
                socket = usesProxy(outer()) ? new Socket(Proxy.NO_PROXY) : new Socket();
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(localAddr, localPort));
                socket.connect(new InetSocketAddress(remoteAddr, remotePort));
              } else if (usesProxy(outer())) {
                socket = new Socket(Proxy.NO_PROXY);
                socket.bind(new InetSocketAddress(localAddr, localPort));
                socket.connect(new InetSocketAddress(remoteAddr, remotePort));
              } else {
                socket = new Socket(remoteAddr, remotePort, localAddr, localPort);
              }
            } else if (randomPort) {
              // The first port is (milliseconds % 300) + 512, from 512 to 811, and ports are tried
              // upward below 1000. Example: a clock ending in 1234 gives 34 + 512 = 546, so 546 to
              // 999 are tried. A refused connection stops at once with 10061; any other
              // SocketException, such as a port in use, moves to the next port.
              int wait = (int) (java.lang.System.currentTimeMillis() % 300) + 512;
              boolean ok = false;
              for (int port = wait; port < 1000 && !ok; port++) {
                try {
                  if (sec != null) sec.checkConnect(realLocalHost, port);
                  if (usesProxy(outer())) {
                    socket = new Socket(Proxy.NO_PROXY);
                    socket.bind(new InetSocketAddress(localAddr, port));
                    socket.connect(new InetSocketAddress(remoteAddr, remotePort));
                  } else {
                    socket = new Socket(remoteAddr, remotePort, localAddr, port);
                  }
                  ok = true;
                } catch (ConnectException e) {
                  throw new CryptoException(e, 10061,
                      IntFormatter.decode(561, 89, 95));
                } catch (SocketException e) {
                  owner.markActivity();
                }
              }
              if (!ok) {
                resetConnection();
                CryptoException w = new CryptoException(5001,
                    IntFormatter.decode(650, 40, 57));
                failConnection(SocketConnection.this, w);
                return;
              }
            } else if (usesProxy(outer())) {
              socket = new Socket(Proxy.NO_PROXY);
              socket.bind(new InetSocketAddress(localAddr, 0));
              socket.connect(new InetSocketAddress(remoteAddr, remotePort));
            } else {
              socket = new Socket(remoteAddr, remotePort, localAddr, 0);
            }
          } else {
            if (usesProxy(outer())) {
              socket = new Socket(Proxy.NO_PROXY);
              socket.connect(new InetSocketAddress(remoteAddr, remotePort));
            } else {
              socket = new Socket(remoteAddr, remotePort);
            }
          }
          
          synchronized (lock) {
            if (state != 2) return;
          }
        }
        
        // An adopted socket gets linger off before the usual configuration.
        if (existingSocket) {
          socket.setSoLinger(false, 0);
        }
        configureSocket(socket, false);
        synchronized (lock) {
          if (state == 2) {
            input = socket.getInputStream();
            attachSocket(outer(), socket);
          }
          // Only a job that is still active publishes the connection: connState 2, waiters woken,
          // onFailure(null), then resumeWrite. If the job was cancelled, a socket created here is
          // closed; an adopted one is left open.
          if (state == 2) {
            connState = 2;
            lock.notifyAll();
            owner.markActivity();
            onFailure(null);
            resumeWrite();
          } else if (!existingSocket) {
            try {
              owner.closeSockets(false, socket);
            } catch (IOException ioe) {
            }
          }
          sendable = true;
        }
      } catch (Exception e) {
        // Only a socket this method created is closed on failure. The error is reported, and the
        // thread made idle, only if the job is still active.
        if (!existingSocket && socket != null) {
          try {
            owner.closeSockets(false, socket);
          } catch (IOException ioe2) {
          }
        }
        synchronized (lock) {
          if (state == 2) {
            failConnection(SocketConnection.this, new CryptoException(e));
            state = 4;
          }
          sendable = true;
        }
      }
      // This clears the thread's own field; attachSocket has already stored the socket in the
      // outer object.
      socket = null;
    }

    /**
     * Each pass first delivers what is buffered, then reads more unless paused, then handles end
     * of stream. A cleared readable or a set eofFlag restarts the scan at readPos. Modes are tried
     * in order: line ends, delimiter, fixed size. A mode that finds no terminator falls through to
     * the next. The loop returns once state leaves 2.
     */
    public final void readLoop() {
      CryptoException io = null;
      boolean stillOpen = true;

      nextChunk:
      while (true) {
        synchronized (lock) {
          if (state != 2) return;
          if (!readable || eofFlag) {
            markPos = readPos;
            haveData = true;
            readable = true;
            eofFlag = false;
          }
        }

        if (haveData && markPos != writePos) {
          // Skip the LF that follows a CR line end
          if (pendingDelim != -1) {
            // Example: "ab" CR LF. The first line is cut at the CR with pendingDelim 13. On the
            // next pass markPos is on the LF, so readPos moves past it and nothing is delivered
            // for it.
            if (pendingDelim == 13 && ringBuffer[markPos] == 10) {
              markPos = availableAt(markPos, 1, 0);
              readPos = markPos;
            }
            pendingDelim = -1;
            continue;
          }
          
          // MODE: Line Mode (split on CR or LF)
          if (lineMode) {
            int offset = 0;
            while (true) {
              // offset is 0 on the first step so the byte at markPos itself is checked, then 1; -1
              // means no unread byte remains to scan.
              int checkPos = availableAt(markPos, offset, 1);
              if (checkPos == -1) break;
              markPos = checkPos;
              byte cur = ringBuffer[checkPos];
              if (cur != 13 && cur != 10) {
                offset = 1;
                continue;
              }
              markPos = wrapIndex(checkPos, 1);
              // Example: readPos 0 and "ab" CR: the CR is at 2, markPos becomes 3 and len is 3 - 0
              // - 1 = 2, so "ab" is delivered without the terminator.
              int len = wrapIndex(markPos, -readPos) - 1;
              byte[] chunk = pendingBuf;
              // With reuseBuffers the same array is handed out every time and chunkLength
              // carries the real length, since the array is larger than the data.
              if (chunk != null) owner.chunkLength = len;
              else chunk = new byte[len];
              copyFromRing(chunk, len);
              pendingDelim = cur;
              deliver(chunk, true);
              continue nextChunk;
            }
          } 
          
          // MODE: Custom Delimiter
          byte[] delim = delimiter;
          if (delim.length != 0) {
            boolean isDelim = false;
            int target = delim.length;
            int chunkSize = readChunkSize;
            if (readLimit > 0) chunkSize = Math.min(readLimit, chunkSize);
            
            int offset = 0;
            while (true) {
              // availableAt needs the whole delimiter buffered from the candidate position before
              // comparing.
              int checkPos = availableAt(markPos, offset, target);
              if (checkPos == -1) break;
              markPos = checkPos;
              byte[] chunk;
              
              // Deliver a full chunk once the size limit is reached
              if (chunkSize > 0 && wrapIndex(checkPos, -readPos) == chunkSize) {
                chunk = pendingBuf;
                if (chunk != null) owner.chunkLength = chunkSize;
                else chunk = new byte[chunkSize];
                copyFromRing(chunk, chunkSize);
              } else {
                int currentCheckPos = markPos;
                boolean delimMatched = true;
                for (int i = 0; i < target; i++) {
                  if (ringBuffer[currentCheckPos] != delim[i]) {
                    delimMatched = false;
                    break;
                  }
                  currentCheckPos = wrapIndex(currentCheckPos, 1);
                }
                
                if (!delimMatched) {
                  offset = 1;
                  continue;
                }
                
                // Delimiter found, build the packet
                int len = wrapIndex(currentCheckPos, -readPos) - target;
                chunk = pendingBuf;
                if (chunk != null) owner.chunkLength = len;
                else chunk = new byte[len];
                copyFromRing(chunk, len);
                markPos = currentCheckPos;
                isDelim = true;
              }
              deliver(chunk, isDelim);
              continue nextChunk;
            }
          }
          
          // MODE: Fixed-size chunks
          int target = readChunkSize;
          if (readLimit != 0) target = Math.min(readLimit, target);
          byte[] chunk = null;
          
          // In fixed-size mode a full target-sized chunk is taken first; a partial chunk is
          // delivered only when no delimiter is set or the stream has ended, so delimiter mode
          // otherwise waits for more data.
          if (wrapIndex(writePos, -readPos) >= target) {
            // We have enough data, yield exact chunk
            chunk = pendingBuf;
            if (chunk != null) owner.chunkLength = target;
            else chunk = new byte[target];
            copyFromRing(chunk, target);
            markPos = wrapIndex(readPos, target);
          } else if (delimiter.length == 0 || !stillOpen) {
            // Without a delimiter, or after the stream has ended, yield whatever is buffered
            int len = wrapIndex(writePos, -readPos);
            chunk = pendingBuf;
            if (chunk != null) owner.chunkLength = len;
            else chunk = new byte[len];
            copyFromRing(chunk, len);
            markPos = writePos;
          }
          
          if (chunk != null) {
            deliver(chunk, false);
            continue;
          }
          // Nothing could be cut, so scanning stops until fillRing adds bytes.
          haveData = false;
        }

        // Handle Threading / Paused state
        synchronized (lock) {
          // While paused, the ReadThread owns the input, so this loop only sleeps in 100 ms steps.
          if (paused) {
            try { lock.wait(100L); } catch (InterruptedException ie) {}
            continue;
          }
          // Lets setPaused know a read is in progress, so it can wait for the pass to end.
          inRead = true;
        }

        // Perform the actual network read
        if (stillOpen && !eofSeen) {
          try {
            stillOpen = fillRing();
            // When the owner keeps connections open at end of stream, reading stops but the loop
            // goes on.
            if (!stillOpen && owner.keepOpenOnEof()) {
              eofSeen = true;
              stillOpen = true;
            }
          } catch (Exception e) {
            io = new CryptoException(e);
            stillOpen = false;
          }
        }

        synchronized (lock) {
          // Wakes a setPaused caller waiting for the current read pass to end.
          if (!notified) {
            notified = true;
            lock.notifyAll();
          }
          inRead = false;
        }

        if (eofSeen) {
          synchronized (lock) {
            int current = connState;
            // After a kept-open end of stream, owner.onRemoteClosed is called on each pass while
            // connected, unless the owner's state is 3. Once connState is 3 the stream is handled
            // as closed.
            if (current != 2 || owner.state == 3) {
              if (current == 3) {
                stillOpen = false;
              }
            } else {
              owner.onRemoteClosed();
              continue;
            }
          }
        }

        if (!stillOpen) {
          synchronized (lock) {
            // Leftover bytes are delivered before closing: hasPendingData sets eofFlag, which
            // restarts the scan. With stillOpen false, fixed mode then releases a partial chunk.
            if (!readable || hasPendingData()) continue;
          }
          if (io != null) reportFailure(io);
          synchronized (lock) {
            if (state == 2) {
              try {
                // The I/O error becomes the owner's error only while connected and not suppressed.
                // With suppressResetErrors, errors whose message contains the decoded text are
                // skipped. changeState(false, false) then resets without blocking.
                if (connState == 2 && io != null && 
                    !owner.suppressErrors && (!owner.suppressResetErrors || 
                    !io.getMessage().contains(IntFormatter.decode(690, 55, 71)))) {
                  owner.setError(io);
                }
                changeState(false, false);
              } catch (CryptoException e) {}
            }
          }
        }
      }
    }

    /**
     * Wraps once, so it holds for offsets no larger than the buffer length. Example with length
     * 10: wrapIndex(8, 3) is 1 and wrapIndex(2, -5) is 7. wrapIndex(writePos, -readPos) is the
     * number of unread bytes.
     */
    public final int wrapIndex(int val, int offset) {
      int newVal = val + offset;
      return (newVal < 0) ? newVal + this.ringBuffer.length : (newVal >= this.ringBuffer.length ? newVal - this.ringBuffer.length : newVal);
    }

    /**
     * Returns the index offset past startIdx if at least requiredData unread bytes start there,
     * else -1. Example with length 10 and writePos 6: availableAt(4, 1, 1) is 5, while
     * availableAt(4, 1, 2) is -1.
     */
    public final int availableAt(int startIdx, int offset, int requiredData) {
      int checkIdx = wrapIndex(startIdx, offset);
      return (wrapIndex(this.writePos, -checkIdx) < requiredData) ? -1 : checkIdx;
    }

    /**
     * If a read is in progress, the caller waits in 10 ms steps, pumping owner.doEvents, until
     * that pass ends and sets notified. The connect thread itself skips the wait, so it never
     * waits on itself.
     */
    public void setPaused(boolean pause) {
      synchronized (lock) {
        paused = pause;
        if (!inRead) return;
        notified = false;
        while (!notified && this != Thread.currentThread()) {
          try {
            lock.wait(10L);
          } catch (InterruptedException ie) {}
          owner.doEvents();
        }
      }
    }

    /**
     * Copies size bytes from readPos. Example with length 10, readPos 8 and size 4: indexes 8 and
     * 9 go first, then 0 and 1.
     */
    public final void copyFromRing(byte[] dest, int size) {
      if (writePos > readPos) {
        System.arraycopy(ringBuffer, readPos, dest, 0, size);
      } else if (readPos + size <= ringBuffer.length) {
        System.arraycopy(ringBuffer, readPos, dest, 0, size);
      } else {
        System.arraycopy(ringBuffer, readPos, dest, 0, ringBuffer.length - readPos);
        System.arraycopy(ringBuffer, 0, dest, ringBuffer.length - readPos, size - (ringBuffer.length - readPos));
      }
    }

    /**
     * With autoRead the chunk goes to onData and readPos moves to markPos, which consumes the
     * bytes. Otherwise it waits until autoRead is set, readable is cleared or state leaves 2. If
     * it gives up, markPos and pendingDelim are reset so the same bytes are scanned again.
     */
    public final void deliver(byte[] chunk, boolean addNewline) {
      synchronized (lock) {
        while (state == 2 && readable) {
          if (autoRead) {
            int size = (chunk == pendingBuf) ? owner.chunkLength : chunk.length;
            owner.markActivity();
            onData(chunk, addNewline);
            readPos = markPos;
            lock.notifyAll();
            return;
          }
          try {
            lock.wait();
          } catch (InterruptedException ie) {}
        }
        markPos = readPos;
        pendingDelim = -1;
      }
    }

    public final boolean hasPendingData() {
      // Also sets eofFlag, which makes readLoop restart its scan when unread bytes remain.
      return eofFlag = wrapIndex(this.writePos, -this.readPos) != 0;
    }

    /**
     * Used instead of the ring buffer while a session is attached; input goes to
     * session3.feedInput. A read timeout counts as still open, and only end of stream returns
     * false.
     */
    public final boolean readIntoSession() throws IOException {
      if (readBuf == null) readBuf = new byte[16384];
      try {
        int bytesRead = input.read(readBuf, 0, readBuf.length);
        if (bytesRead == -1) return false;
        synchronized (lock) {
          session3.feedInput(readBuf, 0, bytesRead);
        }
      } catch (InterruptedIOException iey) {
        return true;
      }
      return true;
    }

    public final void reportFailure(final CryptoException w) {
      synchronized (lock) {
        if (state == 2) reportError(w);
      }
    }

    /**
     * Waits up to timeoutMillis for changeState to hand over a job (state 1), then prepares fresh
     * buffers. With no job in time, state becomes 5 and run ends.
     */
    public final void waitRetry() {
      synchronized (lock) {
        long startWaitTime = java.lang.System.currentTimeMillis();
        while (true) {
          long timeLeft = startWaitTime + timeoutMillis - java.lang.System.currentTimeMillis();
          if (state == 1) {
            resetBuffers();
            return;
          }
          if (timeLeft <= 0) {
            state = 5;
            return;
          } else {
            state = 4;
            try {
              lock.wait(timeLeft);
            } catch (InterruptedException ie) {}
          }
        }
      }
    }

    public final void resetBuffers() {
      state = 2;
      pendingDelim = -1;
      SocketConnection.this.readLimit = readLimit;
      eofFlag = false;
      // Example with defaults: max(2048, min(65536, 1048576)) + 1 = 65537 bytes; the extra byte is
      // the slot kept free.
      ringBuffer = new byte[Math.max(readChunkSize, Math.min(65536, receiveBufferSize)) + 1];
      readable = true;
      haveData = false;
      writePos = readPos = markPos = 0;
      // With owner.reuseBuffers every chunk goes out in this one array, sized like the ring so any
      // chunk fits.
      pendingBuf = owner.reuseBuffers ? new byte[this.ringBuffer.length] : null;
    }

    public final boolean fillRing() throws IOException {
      if (session3 != null) return readIntoSession();
      
      int bytesRead;
      // The first read fills from writePos to the array end, one byte short when readPos is 0 so
      // writePos cannot wrap onto readPos. The second read fills the gap before readPos, minus one
      // byte, at most 2048. Example with length 11 and both positions 0: up to 10 bytes are read.
      if (writePos >= readPos) {
        int chunkLength = ringBuffer.length - writePos;
        if (readPos == 0) chunkLength--;
        
        try {
          bytesRead = input.read(ringBuffer, writePos, chunkLength);
          owner.traceData(1, ringBuffer, writePos, bytesRead);
        } catch (InterruptedIOException iey) {
          return true;
        }
        
        if (bytesRead == -1) return false;
        writePos = wrapIndex(writePos, bytesRead);
        haveData = true;
      }

      if (writePos < readPos) {
        int chunkLength = readPos - writePos - 1;
        if (chunkLength > 2048) chunkLength = 2048;
        
        try {
          bytesRead = input.read(ringBuffer, writePos, chunkLength);
          owner.traceData(1, ringBuffer, writePos, bytesRead);
          if (bytesRead == -1) return false;
        } catch (InterruptedIOException iey) {
          return true;
        }
        
        writePos = wrapIndex(writePos, bytesRead);
        haveData = true;
      }
      return true;
    }

    private SocketConnection outer() {
      return SocketConnection.this;
    }

    /**
     * Takes the outer socket's input stream, or null when there is no socket or it fails. eofSeen
     * is cleared so reading starts again on the new stream.
     */
    public static void attachInput(ConnectThread th) {
      th.socket = getSocket(th.outer());
      try {
        if (th.socket != null) {
          th.input = th.socket.getInputStream();
        } else {
          th.input = null;
        }
      } catch (Exception ex) {
        th.input = null;
      }
      th.eofSeen = false;
    }

    /**
     * A thread that is mid-open (sendable false) or finished cannot take a new job.
     */
    public static boolean isActive(ConnectThread th) {
      return th.isAlive() && th.sendable && th.state != 5;
    }

    public static boolean setReadable(ConnectThread th, boolean v) {
      th.readable = v;
      return v;
    }
  }

  /**
   * Drains outgoing bytes to the socket. Each pass of run waits for a job in awaitIdle, writes
   * until the buffer is empty and the state leaves 2, then closes the socket. When the owner has
   * onConnectDone set and connectedFlag is true, it first waits until the connect thread is gone.
   * copyToBuffer fills currentBuf; flushBuffers copies it into buffers[2] and switches to the
   * other fill buffer, so writers can go on during the stream write.
   */
  public class WriteThread extends Thread {
    public volatile Socket socket;
    public volatile OutputStream output;
    public int state = 4;
    public byte[][] buffers;
    public byte[] currentBuf;
    public int filled;
    public byte bufIndex;
    public boolean running = true;
    public int writeLen;
    public boolean needResize;
    /**
     * Set when copyToBuffer could not take all bytes; the next successful write clears it and
     * resumes the waiting writeLoop.
     */
    public boolean overflowed;

    public WriteThread(boolean isDaemon) {
      setDaemon(isDaemon);
    }

    @Override
    public void run() {
      Thread.currentThread().setName(owner.getClass() + IntFormatter.decode(796, 7, 4));
      while (state != 5) {
        awaitIdle();
        flushBuffers();
        synchronized (lock) {
          if (socket != null) {
            ProxyConnection h = owner;
            if (h.onConnectDone != null && h.connectedFlag) {
              // Give the reading thread time to finish before closing
              while (true) {
                Thread thread = inputThread;
                if (thread == null || !thread.isAlive()) {
                  break;
                }
                try {
                  lock.wait(20L);
                } catch (Exception ex) {
                }
              }
            }
            disconnectSocket();
          }
        }
      }
    }

    /**
     * Returns only when the buffer is empty and the state is no longer 2, so markIdle's state 3
     * lets queued bytes go out before the close. The stream write runs outside the lock. A write
     * error is reported only while running is set.
     */
    public final void flushBuffers() {
      while (true) {
        synchronized (lock) {
          if (filled == 0) {
            if (state != 2) return;
            try {
              lock.wait();
            } catch (InterruptedException ie) {}
          }
          if (needResize) {
            needResize = false;
            byte[][] resized = new byte[3][Math.max(sendBufferSize, filled)];
            System.arraycopy(currentBuf, 0, resized[bufIndex], 0, filled);
            buffers = resized;
            currentBuf = buffers[bufIndex];
          }
        }
        if (filled > 0) {
          try {
            byte[] outBuf;
            int count;
            synchronized (lock) {
              outBuf = buffers[2];
              count = filled;
              System.arraycopy(currentBuf, 0, outBuf, 0, count);
              bufIndex = (byte) (1 - bufIndex);
              currentBuf = buffers[bufIndex];
              filled = 0;
              // With a limit set, owner.doEvents is pumped until the average rate falls to
              // maxBytesPerSec or below.
              long rate = currentRate();
              if (rate >= 0L) {
                while (rate > maxBytesPerSec) {
                  owner.doEvents();
                  rate = currentRate();
                }
              }
            }
            if (output != null) {
              output.write(outBuf, 0, count);
              synchronized (lock) {
                lastWriteTime = System.currentTimeMillis();
                bytesSent += (long) count;
              }
              checkFlowDone();
            }
          } catch (IOException e) {
            synchronized (lock) {
              if (running) {
                reportError(new CryptoException(e));
              }
            }
          }
        }
      }
    }

    public final void checkFlowDone() {
      synchronized (lock) {
        if (running && overflowed) {
          overflowed = false;
          signalReady(outer());
        }
      }
    }

    /**
     * Waits up to timeoutMillis for attachSocket to set state 1. That becomes 2 when an output
     * stream exists and 5 otherwise; a timeout also gives 5, which ends run.
     */
    public final void awaitIdle() {
      synchronized (lock) {
        long t1 = java.lang.System.currentTimeMillis();
        while (true) {
          long timeLeft = t1 + timeoutMillis - java.lang.System.currentTimeMillis();
          if (state == 1) {
            state = output != null ? 2 : 5;
            return;
          }
          if (timeLeft <= 0L) {
            state = 5;
            return;
          } else {
            state = 4;
            try {
              lock.wait(timeLeft);
            } catch (InterruptedException ie) {}
          }
        }
      }
    }

    /**
     * Counters restart after more than 60 seconds with no write. Example: 500000 bytes over 2000
     * ms gives 250000 bytes per second; with a limit of 200000 the writer waits until 2500 ms have
     * passed, when the rate is exactly 200000.
     */
    public final long currentRate() {
      synchronized (lock) {
        long now = System.currentTimeMillis();
        
        if (now - lastWriteTime > 60000L) {
          rateWindowStart = now;
          lastWriteTime = now;
          bytesSent = 0;
        }
        if (maxBytesPerSec <= 0L) return -1L;
        
        long elapsed = now - rateWindowStart;
        if (elapsed <= 0) return 0L;
        if (bytesSent < 0) bytesSent = 0L;
        
        double seconds = elapsed / 1000.0;
        return (long) (bytesSent / seconds);
      }
    }

    /**
     * The session is dropped first, then the socket is closed. If running, a writeLoop waiting in
     * state 2 is released and a blocking caller gets the close error, which is null when close
     * succeeded. connState drops to 0; if it was 3, onError gets the owner's last error or the
     * close error.
     */
    public final void disconnectSocket() {
      CryptoException ioe;
      evictSession();
      try {
        owner.closeSockets(false, socket);
        ioe = null;
      } catch (IOException e) {
        ioe = new CryptoException(e);
      }
      socket = null;
      output = null;
      synchronized (lock) {
        if (running) {
          if (writeState == 2) {
            writeState = 3;
          }
          if (closing == 0) {
            owner.setError(ioe);
          }
          boolean errored = connState == 3;
          connState = 0;
          if (errored) onError(closing == 0 ? owner.lastError : ioe);
          lock.notifyAll();
        }
      }
    }

    /**
     * While a connection is live and the session's connectionState is not yet 20, an alert is sent
     * and the state set to 20. Sending errors are ignored, and debugInfo is kept in
     * savedProperties.
     */
    private void evictSession() {
      if (session3 != null && connState != 0 && connState != 3) {
        if (session3.connectionState != 20) {
          try {
            session3.sendAlert(1, 0);
          } catch (Exception e) {}
          session3.connectionState = 20;
        } else {
          session3.transport = null;
        }
      }
      if (session3 != null) {
        savedProperties = session3.debugInfo;
        session3 = null;
      }
    }

    private SocketConnection outer() {
      return SocketConnection.this;
    }

    public static void attachStream(WriteThread th) {
      th.socket = getSocket(th.outer());
      try {
        if (th.socket != null) {
          th.output = th.socket.getOutputStream();
        } else {
          th.output = null;
        }
      } catch (java.lang.Exception e) {
        th.output = null;
      }
    }

    /**
     * A finished writer is left alone. State 3 lets flushBuffers return once empty; with lingering
     * disabled the socket is closed at once.
     */
    public static void markIdle(WriteThread th) {
      if (th.state == 5) return;
      th.state = 3;
      if (!th.outer().lingerEnabled && th.socket != null) {
        th.disconnectSocket();
      }
      th.outer().lock.notifyAll();
    }

    /**
     * Copies as much as fits. Example: 262144-byte buffer with 260000 filled and 5000 offered;
     * writeLen is 2144, overflowed is set and error 135 is thrown so writeLoop can advance by 2144
     * and wait.
     */
    public static void copyToBuffer(WriteThread th, byte[] src, int offset, int len) {
      th.writeLen = Math.min(th.currentBuf.length - th.filled, len);
      System.arraycopy(src, offset, th.currentBuf, th.filled, th.writeLen);
      th.filled += th.writeLen;
      if (th.writeLen < len) {
        th.overflowed = true;
        th.outer().onBufferOverflow();
        throw new CryptoException(135,
            IntFormatter.decode(774, 22, 14));
      }
    }

    public static boolean isIdle(WriteThread th) {
      return th.state == 4;
    }
  }
}
