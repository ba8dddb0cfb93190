/*
 * Interface collecting socket, datagram socket, packet and file operations as one set of methods.
 * These cover timeouts, buffer sizes and options; creating, connecting and checking datagram
 * sockets; filling packets; and opening files. Five of its methods declare SocketException.
 */
package app.format;

import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public interface SocketOperations {
    void setSocketTimeout(Socket socket, int timeoutMillis) throws SocketException;

    DatagramSocket createDatagramSocket(InetAddress address, int port, boolean reuseAddress) throws SocketException;

    RandomAccessFile openFile(String path, long length);

    void setPacketData(DatagramPacket packet, byte[] buffer, int offset, int length);

    void setReceiveBuffer(DatagramSocket socket, int receiveBufferSizeBytes) throws SocketException;

    void connectSocket(DatagramSocket socket, InetAddress address, int port);

    boolean isBound(DatagramSocket socket);

    void setSocketBufferSize(Socket socket, int bufferSize) throws java.net.SocketException;

    void setDatagramOption(DatagramSocket socket, int option) throws java.net.SocketException;
}
