/*
 * Applies socket buffer sizes, binds and connects datagram sockets, and opens files at a fixed
 * length. Each buffer-size setter ignores values of 2048 or less, leaving the system's size in
 * place.
 */
package app.format;

import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class SocketFactoryImpl implements SocketOperations {

    @Override
    public void setSocketTimeout(Socket socket, int timeout) throws SocketException {
        // The timeout value is applied as the send buffer size, and only when above 2048.
        if (timeout > 2048) {
            socket.setSendBufferSize(timeout);
        }
    }

    @Override
    public DatagramSocket createDatagramSocket(InetAddress addr, int port, boolean b) throws SocketException {
        // The boolean argument is not used; the socket is bound to addr and port.
        return new DatagramSocket(port, addr);
    }

    @Override
    public RandomAccessFile openFile(String path, long size) {
        try {
            // The file is opened for reading and writing; seeking to size and then setting the
            // length leaves it exactly size bytes long with the pointer at its end.
            RandomAccessFile raf1 = new RandomAccessFile(path, "rw");
            raf1.seek(size);
            raf1.setLength(size);
            return raf1;
        } catch (Throwable t) {
            // Any failure, checked or not, is rethrown as it is without being declared.
            throw rethrowUnchecked(t);
        }
    }

    @Override
    public void setPacketData(DatagramPacket p, byte[] data, int offset, int len) {
        p.setData(data, offset, len);
    }

    @Override
    public void setReceiveBuffer(DatagramSocket socket, int bufferSize) throws SocketException {
        if (bufferSize > 2048) {
            socket.setReceiveBufferSize(bufferSize);
        }
    }

    @Override
    public void connectSocket(DatagramSocket socket, InetAddress addr, int port) {
        socket.connect(addr, port);
    }

    @Override
    public boolean isBound(DatagramSocket socket) {
        return false;
    }

    @Override
    public void setSocketBufferSize(Socket socket, int bufferSize) throws SocketException {
        if (bufferSize > 2048) {
            socket.setReceiveBufferSize(bufferSize);
        }
    }

    @Override
    public void setDatagramOption(DatagramSocket socket, int bufferSize) throws SocketException {
        if (bufferSize > 2048) {
            socket.setSendBufferSize(bufferSize);
        }
    }

	/**
	 * The cast to T is erased at run time, so a checked Throwable escapes unchecked; the
	 * RuntimeException return type lets callers write throw.
	 */
	static private <T extends Throwable> RuntimeException sneakyThrow0(Throwable t) throws T {
		throw (T) t;
	} private static RuntimeException rethrowUnchecked(Throwable t) {return sneakyThrow0(t);}
}
