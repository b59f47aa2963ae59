package app.sec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import ji.util.FeatureFlags;

/**
 * The secure file streams: what the output stream writes, the input stream reads back; and the
 * cipher file they use when encryption is on keeps only ciphertext on disk, reads at any
 * position, and leaves a plain file to the plain path.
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
            FeatureFlags.set(185, true);
            FeatureFlags.set(198, true);
            EncryptedFileOutputStream out = new EncryptedFileOutputStream(f.getPath(), "secret key 1");
            out.write(data, 0, 500);
            out.write(data[500]);
            out.write(Arrays.copyOfRange(data, 501, data.length));
            out.close();

            EncryptedFileInputStream in = new EncryptedFileInputStream(f.getPath(), "secret key 1");
            byte[] back = new byte[data.length];
            assertEquals(data[0] & 0xff, in.read());
            assertEquals(9, in.skip(9));
            int n = 10;
            while (n < back.length) {
                int r = in.read(back, n, back.length - n);
                if (r < 0) break;
                n += r;
            }
            assertEquals(0, in.available());
            assertEquals(-1, in.read());
            in.close();
            assertArrayEquals(Arrays.copyOfRange(data, 10, data.length), Arrays.copyOfRange(back, 10, data.length));
        } finally {
            FeatureFlags.set(185, false);
            FeatureFlags.set(198, false);
            f.delete();
        }
    }

    @Test
    void cipherFileHoldsOnlyCiphertextAndReadsAtAnyPosition() throws Exception {
        File f = File.createTempFile("enc", ".bin");
        f.delete();
        byte[] data = sample();
        try {
            EncryptedRandomAccessFile w = new EncryptedRandomAccessFile(f.getPath(), "rw", "k");
            assertTrue(w.isOpen());
            w.write(data, 0, data.length, false);
            w.close();

            byte[] raw = Files.readAllBytes(f.toPath());
            assertEquals(data.length + EncryptedRandomAccessFile.HEADER, raw.length);
            assertFalse(Arrays.equals(data, Arrays.copyOfRange(raw, EncryptedRandomAccessFile.HEADER, raw.length)));

            EncryptedRandomAccessFile r = new EncryptedRandomAccessFile(f.getPath(), "r", "k");
            assertEquals(data.length, r.length());
            r.seek(333);
            byte[] part = new byte[40];
            assertEquals(40, r.read(part, 0, 40));
            assertArrayEquals(Arrays.copyOfRange(data, 333, 373), part);
            assertEquals(373, r.getFilePointer());
            r.close();

            // another key reads other bytes
            EncryptedRandomAccessFile other = new EncryptedRandomAccessFile(f.getPath(), "r", "k2");
            byte[] wrong = new byte[data.length];
            other.read(wrong, 0, wrong.length);
            other.close();
            assertFalse(Arrays.equals(data, wrong));

            // a plain file, or none at all, is not opened as a cipher file
            Files.write(f.toPath(), "plain text, no header".getBytes());
            EncryptedRandomAccessFile plain = new EncryptedRandomAccessFile(f.getPath(), "r", "k");
            assertFalse(plain.isOpen());
            plain.close();
            assertFalse(new EncryptedRandomAccessFile(f.getPath() + ".none", "r", "k").isOpen());
        } finally {
            f.delete();
        }
    }
}
