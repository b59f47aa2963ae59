/*
 * Adapts a ByteSink to an OutputStream: each write goes straight to the sink, and owner is kept
 * only to hand to sink.close.
 */
package ji.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream onto a ByteSink. Failures of flush and close are logged, not thrown; closing
 * closes the sink.
 */
public class SinkWriter extends OutputStream
{
    private final ByteSink sink;
    private final Object owner;

    public SinkWriter(ByteSink sink, Object owner)
    {
        this.sink = sink;
        this.owner = owner;
    }

    public void write(int b) throws IOException
    {
        // The byte is wrapped in a one-element array, and the cast keeps its low 8 bits, as
        // OutputStream.write(int) requires.
        sink.write(new byte[] {(byte) b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        // Write failures propagate to the caller, unlike those of flush and close.
        sink.write(b, off, len);
    }

    public void flush()
    {
        try
        {
            sink.flush(false);
        }
        catch (IOException e)
        {
            Log.debug(null, "SinkWriter flush failed: " + e);
        }
    }

    public void close()
    {
        try
        {
            sink.close(owner);
        }
        catch (IOException e)
        {
            Log.debug(null, "SinkWriter close failed: " + e);
        }
    }
}
