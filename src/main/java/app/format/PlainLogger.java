/*
 * Implements SocketOperations with plain java.net and java.io calls; most tuning hooks do nothing
 * and isBound always returns false. Its one stateful method is openFile, which reopens a file for
 * writing at a given position. It does this by truncating the file through a temporary copy whose
 * name takes its suffix from the shared TempFileCounter.
 */
package app.format;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;


public class PlainLogger implements SocketOperations {
	/**
	 * Incremented on each temporary copy, so copies made within one process get different
	 * suffixes.
	 */
	public static int TempFileCounter = 0;
	@Override
	public void setSocketTimeout(Socket socket, int timeout) {}

	@Override
	public DatagramSocket createDatagramSocket(InetAddress addr, int port, boolean reuseAddr) throws SocketException {
		// reuseAddr is ignored; the socket is bound directly to addr and port.
		return new DatagramSocket(port, addr);
	}

	@Override
	public RandomAccessFile openFile(String name, long appendFrom) {
		try {
			File f = new File(name);
			// A zero position means start over, so any existing file is deleted and an empty one
			// opened.
			if (appendFrom == 0) {
                if (f.exists()) f.delete();
                return new RandomAccessFile(name, "rw");
            } else if (f.exists()) {
                // The existing file is moved aside, and only its first appendFrom bytes are copied
                // back under the original name.
                File temp = new File(ConfigLoader.prefixBuilder(name).append(TempFileCounter++).toString());
                f.renameTo(temp);
                FileInputStream input = new FileInputStream(temp);
                FileOutputStream output = new FileOutputStream(name);
                byte buf[] = new byte[4096];
                long doneCur = 0;
                while (true) {
                    int n = input.read(buf);
                    if (n == -1) break;
                    // The last chunk is cut at appendFrom. Example: appendFrom 5000 and a
                    // 6000-byte file give a first read of 4096 bytes written whole, then a read of
                    // 1904 bytes trimmed to 904, for a total of 5000. A file shorter than
                    // appendFrom is copied up to its end.
                    boolean fin = doneCur + n >= appendFrom;
                    if (fin) n = (int) (appendFrom - doneCur);
                    output.write(buf, 0, n);
                    doneCur += n;
                    if (fin) break;
                }
                output.close();
                input.close();
                temp.delete();
            }
            RandomAccessFile result = new RandomAccessFile(name, "rw");
            // Seeking past the end is allowed, so when the file is missing or short, writing
            // starts at appendFrom anyway.
            result.seek(appendFrom);
            return result;
        } catch(Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }
	
	@Override
	public void setPacketData(DatagramPacket packet, byte[] buf, int offset, int length) {
		// The slice is copied so the packet's data starts at offset 0 and holds exactly length
		// bytes.
		byte[] temp = new byte[length];
		System.arraycopy(buf, offset, temp, 0, length);
		packet.setData(temp);
		packet.setLength(length);
	}

	@Override
	public void setReceiveBuffer(DatagramSocket socket, int size) {}

	@Override
	public void connectSocket(DatagramSocket socket, InetAddress addr, int port) {}

	@Override
	public boolean isBound(DatagramSocket socket) {
		return false;
	}

	@Override
	public void setSocketBufferSize(Socket sock, int bufSize) {}

	@Override
	public void setDatagramOption(DatagramSocket sock, int id) {}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
