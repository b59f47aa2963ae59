package app.image;

import ji.io.DocumentReader;
import ji.v1event.ProgressListener;

/**
 * Hands the run lengths a bilevel decoder produces, row by row, to an ImageBuffer. A decoder opens
 * the writer once per run (begin), starts each strip or page (startPage), writes its rows and closes
 * the writer (end). Rows are numbered from 0 at the start of each decode call: the decoders decode
 * each strip into a buffer of its own.
 */
public class LineWriter {

    /** The page (or frame) of a multi-page decode run being written. */
    private int frame = 0;

    public LineWriter() {
    }

    public final void begin(Object target, DecodeParams params, DocumentReader reader, String name) {
        this.frame = 0;
    }

    public final void open(Object target, DecodeParams params, DocumentReader reader, String name) {
        begin(target, params, reader, name);
    }

    /** Starts a page (or strip) of a decode run. */
    public final void startPage(DecodeParams params, int frame) {
        this.frame = frame;
    }

    public final void startFrame(DecodeParams params, int frame) {
        startPage(params, frame);
    }

    public final void setFrame(DecodeParams params, int frame) {
        startPage(params, frame);
    }

    /** Writes row <code>row</code> of the current decode call, given as short run lengths. */
    public final void writeRuns(short[] runs, int count, int row, int frame, ImageBuffer buffer, DecodeParams params) {
        buffer.setRunRow(row, runs, count);
    }

    public final void writeLine(short[] runs, int count, int row, int frame, ImageBuffer buffer, DecodeParams params) {
        writeRuns(runs, count, row, frame, buffer, params);
    }

    public final void writeShortRuns(short[] runs, int count, int row, int frame, ImageBuffer buffer, DecodeParams params) {
        writeRuns(runs, count, row, frame, buffer, params);
    }

    /**
     * Writes a row given as int run lengths; <code>absoluteRow</code> is the decoder's own row
     * number, <code>row</code> the row of the current decode call, which is the one written.
     */
    public final void writeIntRuns(int[] runs, int count, int absoluteRow, int row, int frame, DecodeParams params,
            ImageBuffer buffer, boolean flag) {
        buffer.setRunRow(row, runs, count);
    }

    public final void writeFilteredLine(int[] runs, int count, int absoluteRow, int row, int frame, DecodeParams params,
            ImageBuffer buffer, boolean flag) {
        writeIntRuns(runs, count, absoluteRow, row, frame, params, buffer, flag);
    }

    /** Ends the run: the buffer's size is brought up to date. */
    public final void end(Object target, DecodeParams params, ProgressListener listener, ImageBuffer buffer,
            boolean intRuns, String name) {
        if (buffer != null) {
            buffer.flush(null);
        }
    }

    public final void close(Object target, DecodeParams params, ProgressListener listener, ImageBuffer buffer,
            boolean intRuns, String name) {
        end(target, params, listener, buffer, intRuns, name);
    }
}
