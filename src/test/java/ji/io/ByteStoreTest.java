/*
 * Covers ByteSink as a file-backed store: writing ints and bytes at seek positions, reading them
 * back, buffered writes that reach disk only on flush or close, and the static file helpers.
 * ByteSource reads through an open sink, optionally reversing each byte's bit order.
 * DocumentReader registers readers by id, hands out temporary file names and removes its files in
 * resetAll. PrefReader keeps values in a properties file under user.home and falls back to the
 * caller's default when a stored value does not parse.
 */
package ji.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file-backed byte store, its reader for the decoders, the temporary files and the
 * preferences store.
 */
class ByteStoreTest {

    @TempDir
    Path dir;

    @Test
    void sinkWritesSeeksAndReadsBackBytesAndInts() throws IOException {
        String path = dir.resolve("rows.bin").toString();
        // as the rotation does: constant rows first, then single values written over them
        ByteSink out = new ByteSink(path, true, false, 0, false, null, "t");
        // Four zero ints fill bytes 0 to 15; the int at offset 8 then takes bytes 8 to 11, and two
        // bytes (8 and 7, from index 1) land at 16 and 17, giving a length of 18.
        out.write(new int[] {0, 0, 0, 0});
        out.seek(8L);
        out.write(new int[] {0x01020304}, 0, 1);
        out.seek(16L);
        out.write(new byte[] {9, 8, 7}, 1, 2);
        out.close(null);
        assertFalse(out.isOpen());

        ByteSink in = new ByteSink(path, false, true, 4, false, null, "t");
        // Without the final two bytes the file would be only 16 long.
        assertEquals(18L, in.length());
        int[] values = new int[4];
        assertEquals(4, in.read(values));
        assertArrayEquals(new int[] {0, 0, 0x01020304, 0}, values);
        byte[] tail = new byte[4];
        // After the four ints (16 bytes) only 2 bytes remain, and the next read at the end returns
        // -1.
        assertEquals(2, in.read(tail, 0, 4));
        assertEquals(-1, in.read(tail, 0, 4));
        in.seek(10L);
        byte[] b = new byte[2];
        // Bytes 10 and 11 hold 3 and 4, so 0x01020304 was written high byte first.
        in.read(b);
        assertArrayEquals(new byte[] {3, 4}, b);
        // A sink opened for reading refuses writes with an IOException.
        assertThrows(IOException.class, () -> in.write(b));
        in.close();

        // opening for writing empties an existing file
        new ByteSink(path, true, false, 0, null, "t").close(null);
        assertEquals(0L, new File(path).length());
        // Opening a missing file for reading throws rather than creating it.
        assertThrows(IOException.class, () -> new ByteSink(dir.resolve("none").toString(), false, false, 0, null, "t"));
    }

    @Test
    void bufferedWritesReachTheFileOnFlushAndClose() throws IOException {
        String path = dir.resolve("buffered.bin").toString();
        ByteSink out = new ByteSink(path, true, true, 256, null, "t");
        SinkWriter writer = new SinkWriter(out, null);
        writer.write(new byte[] {1, 2, 3}, 0, 3);
        // The bytes sit in the 256-byte buffer, so the file is still empty while the sink's length
        // already counts them.
        assertEquals(0L, new File(path).length());
        assertEquals(3L, out.length());
        // The static flush, called with the same "t" the sink was opened with, pushes the buffered
        // bytes to disk.
        ByteSink.flush(null, "t", false, null);
        assertEquals(3L, new File(path).length());
        // Seeking back into written data and writing one byte replaces byte 1, so closing leaves
        // 1, 5, 3.
        out.seek(1L);
        writer.write(5);
        writer.close();
        assertArrayEquals(new byte[] {1, 5, 3}, Files.readAllBytes(dir.resolve("buffered.bin")));
    }

    @Test
    void fileHelpersListCopyAndDelete() throws IOException {
        File a = dir.resolve("a.txt").toFile();
        try (FileOutputStream o = new FileOutputStream(a)) {
            o.write("abc".getBytes());
        }
        dir.resolve("sub").toFile().mkdir();
        // The listing holds names rather than paths, files and directories alike, in no fixed
        // order, hence the sort; a plain file lists as null.
        String[] names = ByteSink.listFiles(dir.toString(), "t");
        Arrays.sort(names);
        assertArrayEquals(new String[] {"a.txt", "sub"}, names);
        assertNull(ByteSink.listFiles(a.getPath(), "t"));
        assertTrue(ByteSink.isDirectory(dir.resolve("sub").toString(), "t"));
        assertFalse(ByteSink.isDirectory(a.getPath(), "t"));

        String b = dir.resolve("b.txt").toString();
        ByteSink.copy(a.getPath(), b, "t", false);
        // Copying onto an existing file with the last flag false throws, and the first copy stays
        // intact.
        assertThrows(IOException.class, () -> ByteSink.copy(a.getPath(), b, "t", false));
        assertEquals("abc", new String(Files.readAllBytes(dir.resolve("b.txt"))));
        assertTrue(ByteSink.isWritable(dir.resolve("new.txt").toString(), "t"));
        // A new name is writable only if its parent directories exist.
        assertFalse(ByteSink.isWritable(dir.resolve("no/such/new.txt").toString(), "t"));

        assertTrue(ByteSink.delete(b, "t"));
        assertFalse(ByteSink.exists(b, "t"));
        // Once the file is gone, deleteFile still returns true.
        assertTrue(ByteSink.deleteFile(b, "t"));
    }

    @Test
    void sourceReversesTheBitsOfLowBitFirstData() throws IOException {
        String path = dir.resolve("bits.bin").toString();
        ByteSink out = new ByteSink(path, true, false, 0, null, "t");
        out.write(new byte[] {0x01, (byte) 0x80, 0x0F, 0x35});
        out.close(null);
        ByteSink sink = new ByteSink(path, false, false, 0, null, "t");

        ByteSource plain = new ByteSource(sink, 1);
        byte[] b = new byte[4];
        assertEquals(4, plain.read(b, 0, 4));
        assertArrayEquals(new byte[] {0x01, (byte) 0x80, 0x0F, 0x35}, b);

        // With LOW_BIT_FIRST each byte is bit-reversed: 0x80 becomes 0x01, 0x0F becomes 0xF0, and
        // 0x35 (00110101) becomes 0xAC (10101100).
        ByteSource reversed = new ByteSource(sink, ByteSource.LOW_BIT_FIRST);
        reversed.seek(1);
        // Starting at 1, only 3 of the 4 requested bytes remain.
        assertEquals(3, reversed.read(b, 0, 4));
        assertArrayEquals(new byte[] {0x01, (byte) 0xF0, (byte) 0xAC}, Arrays.copyOf(b, 3));
        assertEquals(4L, reversed.getPosition());
        // At the end this source returns 0, not -1 as ByteSink does.
        assertEquals(0, reversed.read(b, 0, 4));
        reversed.close();
        // Closing the source leaves the sink it reads from open, so the sink is closed separately.
        assertTrue(sink.isOpen());
        sink.close();
    }

    @Test
    void readerNamesTemporaryFilesAndDeletesThemOnRelease() throws IOException {
        DocumentReader reader = DocumentReader.getInstance(null, "-test1");
        // open with the same id returns the instance that getInstance registered, and get for an
        // id never registered is null.
        assertSame(reader, DocumentReader.open(this, "-test1"));
        assertNull(DocumentReader.get(null, "-test2"));
        // prepare runs before any temporary name is handed out.
        reader.prepare();
        String first = reader.createTempFile("tif");
        String second = reader.getTempFileName();
        assertTrue(first.endsWith(".tif"));
        assertNotEquals(first, second);
        assertTrue(first.startsWith(reader.getWorkingDirectory()));
        new ByteSink(first, true, false, 0, null, "t").close();
        new ByteSink(second, true, false, 0, null, "t").close();
        assertTrue(reader.deleteFile(second));
        assertFalse(new File(second).exists());

        // resetAll deletes the temporary file still left, unregisters the id and removes the
        // reader's own path.
        DocumentReader.resetAll();
        assertFalse(new File(first).exists());
        assertNull(DocumentReader.get(null, "-test1"));
        assertFalse(new File(reader.getPath()).exists());
    }

    @Test
    void preferencesSurviveInTheFileAndBadValuesGiveTheDefault() throws IOException {
        String home = System.getProperty("user.home");
        // Pointing user.home at the temporary directory keeps the preferences file there; the
        // finally block restores it for other tests.
        System.setProperty("user.home", dir.toString());
        try {
            PrefReader prefs = new PrefReader("-p1");
            prefs.saveBounds(new Rectangle(10, 20, 300, 400), null);
            prefs.putPoint("origin", new Point(3, 4), null);
            prefs.setQuickStart(true, null);

            File file = dir.resolve(".jiviewer").resolve("viewer.properties").toFile();
            String text = new String(Files.readAllBytes(file.toPath()));
            // Bounds are stored as x,y,width,height in one comma-separated value.
            assertTrue(text.contains("windowBounds=10,20,300,400"));
            // Appends a value that is not a number and one that is not a boolean, for the reads
            // below.
            Files.write(file.toPath(), (text + "\nviewX=abc\nwarningShown=maybe\n").getBytes());

            PrefReader again = new PrefReader("-p2");
            // A second reader with reset reads back what the first one stored.
            again.reset();
            assertEquals(new Rectangle(10, 20, 300, 400), again.getWindowBounds(null));
            assertEquals(new Point(3, 4), again.getPoint("origin", null, null));
            assertTrue(again.getQuickStart(false, null));
            // The value "abc" is not an int, so the default 7 is returned.
            assertEquals(7, again.getInt("viewX", 7, null));
            // The value "maybe" is not a boolean, so the default true is returned.
            assertTrue(again.isWarningShown(true, null));
            again.setToolPanel2Visible(false, null);
            // A change made through one reader is seen through the other, and not visible reads as
            // collapsed.
            assertTrue(prefs.isToolPanel2Collapsed(false, null));
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
