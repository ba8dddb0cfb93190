/*
 * Compresses and decompresses data with the app's deflate, zlib and gzip streams and with
 * java.util.zip, in both directions, so each side checks the other's output. Helpers build seeded
 * sample text and inflate with a raw Inflater that also requires every input byte to be used.
 * Further tests show that a reserved block type or truncated input raises an exception instead of
 * returning short data. The last two tests show that the rotating file streams split writes across
 * numbered files and read them back as one stream.
 */
package app.format;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompressionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Text-like data with repeats near and far, so matches of every length and distance occur. */
    static byte[] sample(int length, long seed) {
        // A fixed seed makes each sample reproducible, so a failing case can be rerun on the same
        // bytes.
        Random r = new Random(seed);
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            // The phrase is 44 characters long, counting its trailing space, so nextInt(44) can
            // pick any of them.
            d[i] = (byte) ("the quick brown fox jumps over the lazy dog ".charAt(r.nextInt(44)));
            if (i > 300 && r.nextInt(3) == 0) {
                // nextInt(n) gives 0 to n-1, so the copied byte lies 1 to n positions back, with n
                // capped at 40000. At i = 1000, n = 999 and the source is one of d[1] to d[999].
                // Past i = 32768 the distance can exceed the 32 KiB deflate window.
                d[i] = d[i - 1 - r.nextInt(i > 40000 ? 40000 : i - 1)];
            }
        }
        return d;
    }

    /**
     * Passing nowrap as true gives raw deflate, and false adds the zlib header and the Adler-32
     * trailer that the truncation test cuts into.
     */
    static byte[] jdkDeflate(byte[] data, int level, boolean nowrap) {
        Deflater deflater = new Deflater(level, nowrap);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        return out.toByteArray();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1000];
        int n;
        while ((n = in.read(buf, 0, buf.length)) >= 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static byte[] jdkInflate(byte[] data) throws Exception {
        Inflater inflater = new Inflater(true);
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!inflater.finished()) {
            int n = inflater.inflate(buf);
            // Once input is used up without a final block, inflate would return 0 forever, so this
            // turns truncated data into a failure instead of a hang.
            if (n == 0 && !inflater.finished() && inflater.needsInput()) {
                fail("deflate data ends before its final block");
            }
            out.write(buf, 0, n);
        }
        // The stream must end exactly where the deflate data ends, with no bytes left after the
        // final block.
        assertEquals(0, inflater.getRemaining());
        return out.toByteArray();
    }

    @Test
    public void inflatesRawDeflateFromJdk() throws Exception {
        byte[] text = sample(150000, 1);
        // level 0 gives stored blocks, a short input at level 1 a fixed-code block, the long text
        // dynamic-code blocks
        byte[][] inputs = {text, "hello, hello, hello".getBytes("US-ASCII"), text};
        int[] levels = {0, 1, 9};
        int[] blockTypes = {0, 1, 2};
        for (int i = 0; i < inputs.length; i++) {
            byte[] packed = jdkDeflate(inputs[i], levels[i], true);
            // Bit 0 of the first byte is the final-block flag and bits 1 and 2 hold the block
            // type. Shifting right by one and masking with 3 gives 0 for stored blocks, 1 for
            // fixed codes and 2 for dynamic codes.
            assertEquals(blockTypes[i], (packed[0] >> 1) & 3);
            assertArrayEquals(inputs[i], readAll(new VerifyingInputStream(new ByteArrayInputStream(packed))));
        }
    }

    @Test
    public void deflateOutputReadsBackWithJdkInflater() throws Exception {
        for (int length : new int[]{0, 1, 1000, 200000}) {
            // Each length is also its own seed, and length 0 must still produce a stream that
            // inflates to nothing.
            byte[] data = sample(length, length);
            ByteArrayOutputStream sink = new ByteArrayOutputStream();
            CompressingOutputStream out = new CompressingOutputStream(sink);
            out.write(data, 0, length / 3);
            // The flush comes after a third of the input, which is 333 of 1000 bytes. The rest
            // must still decode as the same continuous stream.
            out.flush();
            out.write(data, length / 3, length - length / 3);
            out.close();
            assertArrayEquals(data, jdkInflate(sink.toByteArray()));
            if (length == 200000) {
                // matches are found: the size is close to what the JDK's default level gives
                assertTrue(sink.size() < jdkDeflate(data, 6, true).length * 21 / 20);
            }
        }
        // incompressible data and single-symbol runs take the Huffman edge cases
        byte[] noise = new byte[70000];
        new Random(7).nextBytes(noise);
        byte[] zeros = new byte[70000];
        for (byte[] data : new byte[][]{noise, zeros}) {
            ByteArrayOutputStream sink = new ByteArrayOutputStream();
            CompressingOutputStream out = new CompressingOutputStream(sink);
            out.write(data);
            out.close();
            assertArrayEquals(data, jdkInflate(sink.toByteArray()));
        }
    }

    @Test
    public void zlibRoundTripsThroughTheStreams() throws Exception {
        byte[] data = sample(90000, 3);
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        ZlibOutputStream out = new ZlibOutputStream(sink);
        out.write(data);
        out.close();
        byte[] packed = sink.toByteArray();
        // Both ZlibInputStream and the JDK's InflaterInputStream must read this output. Below,
        // ZlibInputStream must also read the JDK's DeflaterOutputStream output.
        assertArrayEquals(data, readAll(new ZlibInputStream(new ByteArrayInputStream(packed), true)));
        assertArrayEquals(data, readAll(new InflaterInputStream(new ByteArrayInputStream(packed))));

        ByteArrayOutputStream jdk = new ByteArrayOutputStream();
        DeflaterOutputStream jdkOut = new DeflaterOutputStream(jdk);
        jdkOut.write(data);
        jdkOut.close();
        assertArrayEquals(data, readAll(new ZlibInputStream(new ByteArrayInputStream(jdk.toByteArray()), true)));
    }

    @Test
    public void gzipRoundTripsThroughTheStreams() throws Exception {
        byte[] data = sample(50000, 4);
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        GzipOutput out = new GzipOutput(sink);
        out.modificationTime = 1000;
        out.write(data);
        out.close();
        byte[] packed = sink.toByteArray();
        assertArrayEquals(data, readAll(new GZIPInputStream(new ByteArrayInputStream(packed))));
        // Bytes 4 to 7 of a gzip header hold the modification time in little-endian order. 1000 is
        // 0x3E8, so bytes 4 and 5 are E8 and 03, and byte 6 is 0.
        assertEquals(1000, (packed[4] & 255) | (packed[5] & 255) << 8 | (packed[6] & 255) << 16);

        // the header is skipped as ZlibStream does it, then the body and trailer are read
        TerminalStateMachine header = new TerminalStateMachine();
        // process returns the offset where the deflate body begins, and the test requires pending
        // to be 0 at that point.
        int start = header.process(packed, 0, packed.length);
        assertEquals(0, header.pending);
        ChecksumInputStream in = new ChecksumInputStream(new ByteArrayInputStream(packed, start, packed.length - start));
        assertArrayEquals(data, readAll(in));
    }

    @Test
    public void corruptDataIsAnErrorNotAnEmptyResult() throws Exception {
        // A final deflate block of the reserved type
        Decompressor decompressor = new Decompressor();
        // 7 is binary 111, meaning the final-block flag is set and the block type is 3, which
        // deflate reserves. inflate must throw rather than report zero bytes.
        decompressor.inflater.setInput(new byte[] {7, 0});
        try {
            decompressor.inflate(new byte[100], 0, 100);
            fail();
        } catch (CryptoException expected) {
        }
    }

    @Test
    public void truncatedDeflateDataIsRefused() throws Exception {
        byte[] packed = jdkDeflate(sample(20000, 5), 6, true);
        // Each cut (empty, one byte, half, one byte short) must raise EOFException instead of
        // yielding a shorter result.
        for (int cut : new int[]{0, 1, packed.length / 2, packed.length - 1}) {
            VerifyingInputStream in = new VerifyingInputStream(new ByteArrayInputStream(Arrays.copyOf(packed, cut)));
            try {
                readAll(in);
                fail("truncated at " + cut);
            } catch (EOFException expected) {
            }
        }
        // a zlib stream cut inside its Adler-32 trailer
        byte[] zlib = jdkDeflate(sample(20000, 5), 6, false);
        // Dropping two bytes removes half of the four-byte Adler-32 trailer, and the deflate data
        // before it stays complete.
        ZlibInputStream in = new ZlibInputStream(new ByteArrayInputStream(Arrays.copyOf(zlib, zlib.length - 2)), true);
        try {
            readAll(in);
            fail("trailer cut");
        } catch (CryptoException expected) {
            assertTrue(expected.getCause() instanceof EOFException);
        }
    }

    @Test
    public void rotatingFilesWriteAndReadBackInOrder() throws Exception {
        File dir = tmp.newFolder();
        String pattern = new File(dir, "part??.log").getPath();
        byte[] data = sample(25, 6);
        // With a 10-byte limit, 25 bytes split into parts of 10, 10 and 5, and the ?? in the
        // pattern becomes the two-digit part number.
        RotatingFileOutputStream out = new RotatingFileOutputStream(pattern, 10, false);
        out.write(data, 0, 25);
        out.close();
        assertEquals(10, new File(dir, "part00.log").length());
        assertEquals(10, new File(dir, "part01.log").length());
        assertEquals(5, new File(dir, "part02.log").length());
        assertArrayEquals(data, readAll(new RotatingFileInputStream(pattern)));
    }

    @Test
    public void rotatingOutputInAppendModeKeepsTheFile() throws Exception {
        File file = tmp.newFile("app.log");
        FileOutputStream first = new FileOutputStream(file);
        first.write("AB".getBytes("US-ASCII"));
        first.close();
        // With append set to true, the file keeps its "AB" and the new byte is written after it.
        RotatingFileOutputStream out = new RotatingFileOutputStream(file.getPath(), 0, true);
        out.write("C".getBytes("US-ASCII"));
        out.close();
        assertEquals("ABC", new String(Files.readAllBytes(file.toPath()), "US-ASCII"));
    }
}
