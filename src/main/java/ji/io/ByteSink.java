package ji.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * The program's seekable byte store. A sink is backed by a file, opened for writing (created and
 * emptied) or for reading, or, made with (owner, tag), by memory. Ints are stored as 4 bytes, high
 * byte first; seek positions are byte offsets.
 * <p>
 * Other names of one operation: b(byte[]) = write(byte[]); a(byte[]) = read(byte[]); v() = length();
 * a(owner), finish, release, detach, close() = close(owner).
 */
public class ByteSink
{
    private static final Vector openSinks = new Vector();

    private final String path;
    private final String tag;
    private final Object owner;
    private final boolean writable;
    private final boolean compressed;
    private RandomAccessFile file;
    private byte[] memory;
    private int memoryLength;
    private boolean open = true;

    private long position;
    /** Write-mode buffer (buffered sinks only): bytes [bufferStart, bufferStart + bufferLength). */
    private byte[] buffer;
    private long bufferStart;
    private int bufferLength;
    /** Read-mode buffer holds file bytes; in write mode it holds bytes not yet written. */
    private boolean readBuffer;

    public ByteSink(String path, boolean write, boolean buffered, int bufferSize, Object owner, String tag) throws IOException
    {
        this(path, write, buffered, bufferSize, false, owner, tag);
    }

    /**
     * @param write     open for writing: the file is created, or emptied if it exists
     * @param buffered  keep a buffer of bufferSize bytes (8 KB when 0)
     * @param compressed marks the content as compressed; the bytes are stored as given
     */
    public ByteSink(String path, boolean write, boolean buffered, int bufferSize, boolean compressed, Object owner, String tag) throws IOException
    {
        this.path = path;
        this.tag = tag;
        this.owner = owner;
        this.writable = write;
        this.compressed = compressed;
        if (path == null)
            throw new IOException("No file name");
        if (write)
        {
            file = new RandomAccessFile(path, "rw");
            file.setLength(0);
        }
        else
        {
            file = new RandomAccessFile(path, "r");
        }
        if (buffered)
        {
            buffer = new byte[bufferSize > 0 ? bufferSize : 8192];
            readBuffer = !write;
        }
        openSinks.addElement(this);
    }

    /**
     * A memory sink, readable and writable, that no file backs.
     */
    public ByteSink(Object owner, String tag)
    {
        this.path = null;
        this.tag = tag;
        this.owner = owner;
        this.writable = true;
        this.compressed = false;
        this.memory = new byte[1024];
        openSinks.addElement(this);
    }

    public final String getPath()
    {
        return path;
    }

    public final boolean isOpen()
    {
        return open;
    }

    public final boolean isCompressed()
    {
        return compressed;
    }

    /**
     * The stored bytes are never expanded, so this is the stored length.
     */
    public final long getUncompressedLength() throws IOException
    {
        return length();
    }

    public final synchronized long length() throws IOException
    {
        checkOpen();
        long len = memory != null ? memoryLength : file.length();
        if (buffer != null && !readBuffer && bufferLength > 0)
            len = Math.max(len, bufferStart + bufferLength);
        return len;
    }

    public final long v() throws IOException
    {
        return length();
    }

    public final synchronized long getPosition()
    {
        return position;
    }

    public final synchronized void seek(long pos) throws IOException
    {
        checkOpen();
        if (pos < 0)
            throw new IOException("Negative seek " + pos);
        position = pos;
    }

    // ---- reading

    /**
     * Reads up to len bytes at the current position.
     * @return the number read, or -1 at the end
     */
    public final synchronized int read(byte[] b, int off, int len) throws IOException
    {
        checkOpen();
        if (len <= 0)
            return 0;
        flushBuffer();
        int n;
        if (buffer != null && readBuffer)
        {
            n = readBuffered(b, off, len);
        }
        else
        {
            n = rawRead(position, b, off, len);
        }
        if (n > 0)
            position += n;
        return n;
    }

    /**
     * Fills the whole array unless the end comes first.
     * @return the number read, or -1 at the end
     */
    public final int read(byte[] b) throws IOException
    {
        int total = 0;
        while (total < b.length)
        {
            int n = read(b, total, b.length - total);
            if (n < 0)
                return total == 0 ? -1 : total;
            total += n;
        }
        return total;
    }

    public final int a(byte[] b) throws IOException
    {
        return read(b);
    }

    /**
     * Reads values.length ints (4 bytes each, high byte first).
     * @return the number of whole ints read
     */
    public final int read(int[] values) throws IOException
    {
        byte[] raw = new byte[values.length * 4];
        int n = read(raw);
        int count = Math.max(n, 0) / 4;
        for (int i = 0, j = 0; i < count; i++, j += 4)
            values[i] = ((raw[j] & 0xff) << 24) | ((raw[j + 1] & 0xff) << 16) | ((raw[j + 2] & 0xff) << 8) | (raw[j + 3] & 0xff);
        return count;
    }

    private int readBuffered(byte[] b, int off, int len) throws IOException
    {
        if (position < bufferStart || position >= bufferStart + bufferLength)
        {
            if (len >= buffer.length)
                return rawRead(position, b, off, len);
            bufferStart = position;
            bufferLength = Math.max(rawRead(position, buffer, 0, buffer.length), 0);
            if (bufferLength == 0)
                return -1;
        }
        int at = (int) (position - bufferStart);
        int n = Math.min(len, bufferLength - at);
        System.arraycopy(buffer, at, b, off, n);
        return n;
    }

    // ---- writing

    public final synchronized void write(byte[] b, int off, int len) throws IOException
    {
        checkOpen();
        if (!writable)
            throw new IOException("Not open for writing: " + path);
        if (len <= 0)
            return;
        if (buffer != null && !readBuffer)
        {
            boolean appends = bufferLength > 0 && position == bufferStart + bufferLength;
            if (!appends || bufferLength + len > buffer.length)
                flushBuffer();
            if (len < buffer.length)
            {
                if (bufferLength == 0)
                    bufferStart = position;
                System.arraycopy(b, off, buffer, bufferLength, len);
                bufferLength += len;
                position += len;
                return;
            }
        }
        rawWrite(position, b, off, len);
        position += len;
    }

    public final void write(byte[] b) throws IOException
    {
        write(b, 0, b.length);
    }

    public final void b(byte[] b) throws IOException
    {
        write(b);
    }

    public final void write(int[] values, int off, int count) throws IOException
    {
        byte[] raw = new byte[count * 4];
        for (int i = 0, j = 0; i < count; i++, j += 4)
        {
            int v = values[off + i];
            raw[j] = (byte) (v >>> 24);
            raw[j + 1] = (byte) (v >>> 16);
            raw[j + 2] = (byte) (v >>> 8);
            raw[j + 3] = (byte) v;
        }
        write(raw, 0, raw.length);
    }

    public final void write(int[] values) throws IOException
    {
        write(values, 0, values.length);
    }

    private void flushBuffer() throws IOException
    {
        if (buffer != null && !readBuffer && bufferLength > 0)
        {
            rawWrite(bufferStart, buffer, 0, bufferLength);
            bufferLength = 0;
        }
    }

    /**
     * Writes buffered bytes out; with sync, also forces them to the device.
     */
    public final synchronized void flush(boolean sync) throws IOException
    {
        if (!open)
            return;
        flushBuffer();
        if (sync && file != null && writable)
            file.getFD().sync();
    }

    // ---- backing store

    private int rawRead(long pos, byte[] b, int off, int len) throws IOException
    {
        if (memory != null)
        {
            if (pos >= memoryLength)
                return -1;
            int n = (int) Math.min(len, memoryLength - pos);
            System.arraycopy(memory, (int) pos, b, off, n);
            return n;
        }
        file.seek(pos);
        return file.read(b, off, len);
    }

    private void rawWrite(long pos, byte[] b, int off, int len) throws IOException
    {
        if (memory != null)
        {
            long end = pos + len;
            if (end > Integer.MAX_VALUE)
                throw new IOException("Memory sink full");
            if (end > memory.length)
            {
                byte[] grown = new byte[(int) Math.max(end, memory.length * 2L)];
                System.arraycopy(memory, 0, grown, 0, memoryLength);
                memory = grown;
            }
            System.arraycopy(b, off, memory, (int) pos, len);
            memoryLength = (int) Math.max(memoryLength, end);
            return;
        }
        file.seek(pos);
        file.write(b, off, len);
    }

    private void checkOpen() throws IOException
    {
        if (!open)
            throw new IOException("Closed: " + (path != null ? path : tag));
    }

    // ---- closing

    /**
     * Writes out what is buffered and closes the sink. Closing a closed sink does nothing.
     */
    public final synchronized void close(Object by) throws IOException
    {
        if (!open)
            return;
        open = false;
        openSinks.removeElement(this);
        try
        {
            flushBuffer();
        }
        finally
        {
            buffer = null;
            memory = null;
            if (file != null)
            {
                RandomAccessFile f = file;
                file = null;
                f.close();
            }
        }
    }

    public final void close() throws IOException  { close(owner); }
    public final void a(Object by) throws IOException  { close(by); }
    public final void finish(Object by) throws IOException  { close(by); }
    public final void release(Object by) throws IOException  { close(by); }
    public final void detach(Object by) throws IOException  { close(by); }

    public String toString()
    {
        return path != null ? path : "memory:" + tag;
    }

    // ---- file helpers

    /**
     * Writes out the buffered bytes of the open sinks of owner (all sinks when owner is null); with
     * sync the written bytes are also forced to the device. Failures are logged, not thrown.
     * Also called as synchronize and save; the last argument is not used.
     */
    public static void flush(Object owner, String tag, boolean sync, Object data)
    {
        Object[] sinks;
        synchronized (openSinks)
        {
            sinks = new Object[openSinks.size()];
            openSinks.copyInto(sinks);
        }
        for (int i = 0; i < sinks.length; i++)
        {
            ByteSink sink = (ByteSink) sinks[i];
            if (owner != null && sink.owner != owner)
                continue;
            try
            {
                sink.flush(sync);
            }
            catch (IOException e)
            {
                Log.debug(tag, "ByteSink flush failed: " + sink + ": " + e);
            }
        }
    }

    public static void synchronize(Object owner, String tag, boolean sync, Object data)
    {
        flush(owner, tag, sync, data);
    }

    public static void save(Object owner, String tag, boolean sync, Object data)
    {
        flush(owner, tag, sync, data);
    }

    /**
     * Copies source to target.
     * @param overwrite replace an existing target; otherwise an existing target is an error
     */
    public static void copy(String source, String target, String tag, boolean overwrite) throws IOException
    {
        File to = new File(target);
        if (to.exists() && !overwrite)
            throw new IOException("File exists: " + target);
        FileInputStream in = new FileInputStream(source);
        try
        {
            FileOutputStream out = new FileOutputStream(to);
            try
            {
                byte[] chunk = new byte[65536];
                int n;
                while ((n = in.read(chunk)) > 0)
                    out.write(chunk, 0, n);
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Deletes a file; a missing file is not an error.
     * @return whether no file is left at path
     */
    public static boolean delete(String path, String tag)
    {
        if (path == null)
            return true;
        File f = new File(path);
        if (f.exists() && !f.delete())
        {
            Log.debug(tag, "Could not delete " + path);
            return false;
        }
        return true;
    }

    public static boolean deleteFile(String path, String tag)
    {
        return delete(path, tag);
    }

    public static boolean exists(String path, String tag)
    {
        return path != null && new File(path).exists();
    }

    public static boolean isDirectory(String path, String tag)
    {
        return path != null && new File(path).isDirectory();
    }

    /**
     * Whether path can be written: an existing writable file, or a new file in a writable folder.
     */
    public static boolean isWritable(String path, String tag)
    {
        if (path == null)
            return false;
        File f = new File(path).getAbsoluteFile();
        if (f.exists())
            return f.isFile() && f.canWrite();
        File dir = f.getParentFile();
        return dir != null && dir.isDirectory() && dir.canWrite();
    }

    /**
     * The names in a folder, or null when it cannot be listed.
     */
    public static String[] listFiles(String dir, String tag)
    {
        return dir == null ? null : new File(dir).list();
    }

    /**
     * The absolute form of a path.
     */
    public static String resolve(String path, String tag)
    {
        return new File(path).getAbsolutePath();
    }
}
