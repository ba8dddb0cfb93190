/*
 * Creates datagram sockets with a chosen reuse-address setting, opens files sized to an exact
 * length, and reads a socket's reuse flag. A failure while setting up a socket falls back to a
 * plain constructor, while a file failure is rethrown unchecked through rethrowUnchecked.
 */
package app.format;

import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class SocketFactory extends SocketFactoryImpl implements SocketOperations {
    @Override
    public DatagramSocket createDatagramSocket(InetAddress bindAddress, int port, boolean reuseAddress) throws SocketException {
        try {
            // The socket is created unbound so the reuse flag can be set before bind, while it
            // still takes effect.
            DatagramSocket datagramSocket = new DatagramSocket(null);
            datagramSocket.setReuseAddress(reuseAddress);
            datagramSocket.bind(new InetSocketAddress(bindAddress, port));
            return datagramSocket;
        } catch (Throwable e) {
            // The fallback binds directly and leaves the reuse flag at its default.
            return new DatagramSocket(port, bindAddress);
        }
    }

    @Override
    public RandomAccessFile openFile(String filePath, long sizeBytes) {
        try {
            RandomAccessFile randomAccessFile = new RandomAccessFile(filePath, "rw");
            // After setLength the file is exactly sizeBytes long, whether it was truncated or
            // extended, and the pointer sits at its end.
            randomAccessFile.seek(sizeBytes);
            randomAccessFile.setLength(sizeBytes);
            return randomAccessFile;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    @Override
    public boolean isBound(DatagramSocket socket) {
        try {
            return socket.getReuseAddress();
        } catch (Throwable e) {
            return false;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so a checked exception escapes
        // without a throws clause; the return type lets callers write throw.
        throw (T) thrown;
    }
}
