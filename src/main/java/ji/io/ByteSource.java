package ji.io;

import java.io.IOException;

/**
 * A seekable reader over a ByteSink for the image decoders. The byte order is the order of the
 * bits within each byte, as TIFF's FillOrder gives it: 1 (and any other value) keeps the bytes as
 * stored, highest bit first; {@link #LOW_BIT_FIRST} (2) reverses the bits of every byte read, so
 * the decoders always see the highest-bit-first form.
 */
public class ByteSource
{
    public static final int LOW_BIT_FIRST = 2;

    private static final byte[] REVERSED = new byte[256];
    static
    {
        for (int i = 0; i < 256; i++)
            REVERSED[i] = (byte) (Integer.reverse(i) >>> 24);
    }

    private ByteSink sink;
    private final boolean reverse;

    public ByteSource(ByteSink sink, int byteOrder)
    {
        this.sink = sink;
        this.reverse = byteOrder == LOW_BIT_FIRST;
    }

    public final void seek(long pos) throws IOException
    {
        sink.seek(pos);
    }

    public final void seek(int pos) throws IOException
    {
        sink.seek(pos);
    }

    public final long getPosition()
    {
        return sink.getPosition();
    }

    /**
     * Reads up to len bytes, as many as the sink has.
     * @return the number read, 0 at the end
     */
    public final int read(byte[] b, int off, int len) throws IOException
    {
        int total = 0;
        while (total < len)
        {
            int n = sink.read(b, off + total, len - total);
            if (n <= 0)
                break;
            total += n;
        }
        if (reverse)
            for (int i = off; i < off + total; i++)
                b[i] = REVERSED[b[i] & 0xff];
        return total;
    }

    /**
     * Lets go of the sink; the sink itself stays open for its owner.
     */
    public final void close()
    {
        sink = null;
    }
}
