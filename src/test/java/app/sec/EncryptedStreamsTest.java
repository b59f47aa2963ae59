/*
 * Writes a known 1000-byte pattern through EncryptedFileOutputStream with each write overload,
 * then reads it back through EncryptedFileInputStream with the same key. Reading uses a
 * single-byte read, skip and bulk reads, and the test checks end of stream.
 */
package app.sec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import ji.util.FeatureFlags;

/**
 * The secure file streams: what the output stream writes, the input stream reads back.
 */
class EncryptedStreamsTest {

    static byte[] sample() {
        byte[] data = new byte[1000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7 + 3);
        return data;
    }

    @Test
    void whatTheOutputStreamWritesTheInputStreamReadsBack() throws Exception {
        File f = File.createTempFile("enc", ".bin");
        byte[] data = sample();
        try {
            // Flags 185 and 198 are switched on for the round trip and switched off in the finally
            // block, so later tests start from the off state.
            FeatureFlags.set(185, true);
            FeatureFlags.set(198, true);
            EncryptedFileOutputStream out = new EncryptedFileOutputStream(f.getPath(), "secret key 1");
            // The three calls use the offset write, the single-byte write and the whole-array
            // write, covering bytes 0 to 499, then 500, then 501 to 999.
            out.write(data, 0, 500);
            out.write(data[500]);
            out.write(Arrays.copyOfRange(data, 501, data.length));
            out.close();

            EncryptedFileInputStream in = new EncryptedFileInputStream(f.getPath(), "secret key 1");
            byte[] back = new byte[data.length];
            // After this read and the skip of 9, the stream is at byte 10; bulk reads fill back
            // from index 10 so indexes line up with data.
            assertEquals(data[0] & 0xff, in.read());
            assertEquals(9, in.skip(9));
            int n = 10;
            // read may return fewer bytes than asked, so the loop keeps going until the array is
            // full or the stream ends.
            while (n < back.length) {
                int r = in.read(back, n, back.length - n);
                if (r < 0) break;
                n += r;
            }
            assertEquals(0, in.available());
            assertEquals(-1, in.read());
            in.close();
            // Only bytes 10 onward were stored in back; byte 0 was checked above and bytes 1 to 9
            // were skipped.
            assertArrayEquals(Arrays.copyOfRange(data, 10, data.length), Arrays.copyOfRange(back, 10, data.length));
        } finally {
            FeatureFlags.set(185, false);
            FeatureFlags.set(198, false);
            f.delete();
        }
    }

}
