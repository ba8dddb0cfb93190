/*
 * Runs SocketFactoryImpl.openFile on a temporary file and checks where its first write lands. Then
 * sends one datagram over loopback through the SocketOperations methods of SocketFactory and
 * checks the bytes and source port that arrive.
 */
package app.format;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// UdpConnection's socket path (the SocketOperations calls of openSocket and send) on loopback, and
// the file opening of the Java 1.4 operations. UdpConnection itself stops earlier: Environment2's
// class init reads a hidden string.
public class SocketFactoryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fileOpensForWritingAtTheGivenSize() throws Exception {
        File file = tmp.newFile();
        // With 3 as the second argument, the written byte lands at offset 3, after three zero
        // bytes.
        RandomAccessFile raf = new SocketFactoryImpl().openFile(file.getPath(), 3);
        raf.write(7);
        raf.close();
        assertArrayEquals(new byte[] {0, 0, 0, 7}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void datagramIsSentAndReceivedThroughTheSocketOperations() throws Exception {
        SocketOperations ops = new SocketFactory();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the system choose a free port. The receiver passes true as the third
        // argument and the sender passes false.
        DatagramSocket receiver = ops.createDatagramSocket(loopback, 0, true);
        DatagramSocket sender = ops.createDatagramSocket(loopback, 0, false);
        try {
            // If the packet is lost, the timeout fails the test after five seconds instead of
            // hanging.
            receiver.setSoTimeout(5000);
            // The reuse flag asked for is reported back, as openSocket stores it.
            assertTrue(ops.isBound(receiver));
            ops.setDatagramOption(sender, 4096);
            ops.setReceiveBuffer(receiver, 4096);
            DatagramPacket packet = new DatagramPacket(new byte[0], 0, loopback, receiver.getLocalPort());
            byte[] payload = {1, 2, 3, 4, 5, 6};
            // Offset 1 and length 4 select payload bytes 2 to 5, which is all that is sent.
            ops.setPacketData(packet, payload, 1, 4);
            sender.send(packet);

            DatagramPacket incoming = new DatagramPacket(new byte[2048], 2048);
            receiver.receive(incoming);
            assertEquals(4, incoming.getLength());
            byte[] got = new byte[incoming.getLength()];
            System.arraycopy(incoming.getData(), 0, got, 0, got.length);
            assertArrayEquals(new byte[]{2, 3, 4, 5}, got);
            // The source port shows that the packet came from the sender socket.
            assertEquals(sender.getLocalPort(), incoming.getPort());
        } finally {
            sender.close();
            receiver.close();
        }
    }
}
