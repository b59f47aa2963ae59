/*
 * Turns raw, uncompressed pixel data from a byte stream into rows of an ImageBuffer, choosing a
 * path by bits per pixel. Calls are expected in the order init, then decodeRows, then release.
 * init stores the parameters, buffer, listener and name and starts the LineWriter. decodeRows may
 * be called once per frame for multi-frame data; it writes plain bytes, opaque ARGB ints or
 * per-row run lengths into the buffer. release passes the stored state to LineWriter.end and
 * clears it. Fields such as bufferPos, res, frameCount and counter carry state from one decodeRows
 * call to the next.
 */
package app.decode;

import app.image.DecodeParams;
import app.image.ImageBuffer;
import app.image.LineWriter;
import ji.io.ByteSink;
import ji.io.ByteSource;
import ji.io.DocumentReader;
import ji.util.Environment;
import ji.v1event.DocumentCommand;
import ji.v1event.ProgressListener;

/**
 * Decodes uncompressed image data into an image buffer
 */
public class ImageDecoder {
    private int dataSize=0;
    private int cancelled=0;
    /**
     * Write position in the buffer's pixel byte array for the 4-bit path; init resets it to zero,
     * and each 4-bit call advances it, so later calls append after earlier data.
     */
    private int bufferPos=0;

    /**
     * bitOffset holds the start of the current row in bits from startLine in the one-bit path;
     * decodeRows resets it.
     */
    private int bufferSize = 2048,  bitOffset = 0;
    private int bitDepth, lineOffset = 0, counter = 0;
    /**
     * Volatile, so a cancel from another thread reaches the 24-bit and one-bit loops that poll it;
     * decodeRows clears it on entry, so a cancel made before that call has no effect.
     */
    private volatile boolean cancelFlag = false;
    private DocumentCommand progressEvent = null;
    private ByteSource inputStream=null;
    /**
     * Receives each one-bit row as run lengths; it is begun in init and ended in release, around
     * all decodeRows calls.
     */
    private LineWriter lineDecoder = new LineWriter();
    private String key=null;
    private Object sc=null;
    private DecodeParams header=null;
    private ImageBuffer pixelSource=null;
    private ProgressListener listener = null;
    /**
     * Smallest length used when the int run array res is allocated, set by init to ten times the
     * header width.
     */
    private int remaining = 0;
    private boolean flag=false;

    /**
     * Index of the frame being decoded; reset by init, passed to the LineWriter, and advanced
     * after each decodeRows call on multi-frame data.
     */
    private int frameCount=0;

    /**
     * Int copy of a row's run lengths, kept across rows and calls and regrown only when too short
     * for a row; release drops it.
     */
    private int[] res=null;

    /**
     * cancel decoding
     */
    final public void cancel() {
        // When Environment.canCancel returns false the request is ignored and decoding runs to its
        // end.
        if (Environment.canCancel()) {
            cancelFlag = true;
        }
    }

    /**
     * setup decoder for decoding
     */
    public final void init(ProgressListener progressListener, DecodeParams params, ImageBuffer imageBuffer, DocumentReader pdfDecoder, Object object, String name) throws Exception {

        bufferPos=0;

        // The LineWriter is started with the raw arguments, before any field is set.
        lineDecoder.begin(object, params, pdfDecoder, name);

        frameCount=0;

        sc=object;
        key=name;

        header = params;
        listener = progressListener;
        pixelSource = imageBuffer;

        // For example, a header width of 200 makes the first run array 2000 ints long.
        remaining = 10*header.width;
    }

    /**
     * dispose
     */
    public final void release() {
        // end receives the stored state before it is nulled below, so a second release without a
        // new init passes nulls.
        lineDecoder.end(sc, header, listener, pixelSource,flag,key);

        sc=null;
        header=null;
        listener = null;
        pixelSource=null;
        flag=false;
        res=null;
    }

    /**
     * Reads dataLength bytes starting at byte offset startLine and writes them into imageBuffer,
     * with lineInc as the row offset. Returns rows for single-frame data, or 0 for multi-frame
     * data; by then rows may have been replaced by the edited height.
     */
    public final int decodeRows(ByteSink inputStream, ProgressListener progressListener,
            int dataLength, int width, int rows, DecodeParams params, int startLine,
            int lineInc, ImageBuffer imageBuffer, Object obj) throws Exception {

        // The stream uses the byte order in params; the finally block closes it and clears the
        // field on every exit.
        this.inputStream = new ByteSource(inputStream, params.byteOrder);
        int currentRow = 0;
        int bits=dataLength * 8;
        int pixelsPerByte = 8;

        // Block height starts at rows/15, at least 16 but never above rows: 300 rows gives 20, 10
        // rows gives 10. The 8, 24 and 32 bit paths replace it with their own block height.
        int len = Math.min(Math.max(rows / 15, 16), rows);

        cancelFlag = false;

        //bits 1,2,4,8 24 32   
        short[] lineBuffer = null;
        byte[] currentData = new byte[width];

        int nRows = 0;

        try {

            if (progressListener != null) {
                progressEvent = new DocumentCommand(this, 4, "");
            }

            int pageHeight = params.height;
            int pageWidth = params.width;

            if (params.editedWidth > 0) {
                pageWidth = params.editedWidth;
            }

            if (params.editedHeight > 0) {
                pageHeight = params.editedHeight;
            }

            counter = 0;
            dataSize = dataLength;
            bitOffset = 0;
            cancelled=0;
            bitDepth = params.bitsPerPixel;
            lineOffset = 0;

            // A positive editedHeight switches both rows and width to the edited sizes, and these
            // then drive all the block and row arithmetic below.
            if (params.editedHeight > 0) { //we have edited size
                rows = params.editedHeight;
                width = params.editedWidth;
            }

            lineDecoder.setFrame(params, frameCount);//set frame for decoding

            // Every path reads from startLine on; the one-bit path also adds its row offsets to
            // it.
            this.inputStream.seek((long) startLine);

            // 4-bit data is copied into the buffer's pixel byte array unchanged, two pixels per
            // byte, starting at bufferPos.
            if (bitDepth == 4) {

                byte[] res = imageBuffer.getPixelBytes();

                byte[] expanded = new byte[dataLength];

                int readBytes = this.inputStream.read(res, bufferPos, dataLength);

                int base = bufferPos;
                int end = base + readBytes;

                // Colour space 1 inverts only the bytes just read, each v becoming 255 - v.
                if (params.colorSpace == 1) {
                    for (int ii = base; ii < end; ii++) {
                        res[ii] = (byte) (255 - res[ii]);
                    }
                }
                bufferPos += readBytes;

                // All rows count as done, whatever number of bytes the read returned.
                currentRow = rows;

            }else if (bitDepth == 8) {
                // With a pixel byte array, data lands straight in it at lineInc rows in; for
                // example, lineInc 5 and width 100 start at index 500.
                if (imageBuffer.hasPixelBytes()) {

                    byte[] res = imageBuffer.getPixelBytes();

                    int bh = this.inputStream.read(res, lineInc * width, dataLength);
                    int k = lineInc * width;
                    int top = k + bh;

                    if (params.colorSpace == 1) {
                        for (int ii = k; ii < top; ii++) {
                            res[ii] = (byte) (255 - res[ii]);
                        }
                    }

                    currentRow = rows;

                } else {

                    // Blocks hold up to 100K pixels rounded down to whole rows, at least one.
                    // Width 1000 with 50 rows caps at 50000 pixels, so 50 rows. Width 300000 gives
                    // 0 rows, raised to 1.
                    int max = 100 * 1024;

                    if (max > (width * rows)) {
                        max = width * rows;
                    }

                    max = Math.max(max/width, 1);

                    len = max;
                    int blockLen = max * width;

                    int h = 0;
                    try {

                        byte[] nu = new byte[blockLen];

                        int fp = 0;
                        // Reads block by block until dataLength bytes are consumed or the stream
                        // returns nothing.
                        while (fp < dataLength) {
                            int got = this.inputStream.read(nu, 0, blockLen);
                            if (got <= 0) {
                                break;
                            }
                            fp += got;
                            
                            int proginc=dataLength/20;

                            int inc3=(100*lineInc)/imageBuffer.getRowCount();

                            // Row numbers are one-based after lineInc: with lineInc 0 and len 50
                            // the first block covers 1 to 51, the next 51 to 101.
                            imageBuffer.writeBytes(nu, blockLen, obj, lineInc + h + 1, lineInc + h + len + 1, true);

                            h += len;

                            //display percentage decoded
                            if (progressListener != null) {
                                // Percent is lineInc's share of the buffer's rows plus the rows
                                // written so far; 200 rows, lineInc 0 and h 50 give 25.
                                progressEvent.setMessage(
                                        String.valueOf(
                                                "" + (inc3 + ((100 * h) / imageBuffer.getRowCount()))));
                                progressListener.progressChanged(progressEvent);
                            }
                        }
                    } catch (Exception e) {
                        throw e;
                    }

                    currentRow = rows;
                }

            } else if (bitDepth == 24) {

                // Same block sizing as the 8-bit path but with 400K pixels; each source pixel
                // takes three bytes.
                int max = 400 * 1024;

                if (max > (width * rows)) {
                    max = width * rows;
                }

                max = Math.max(max/width, 1);

                len = max;
                int blockLen = max * width;

                int[] res = new int[blockLen];
                //convert data to int ARGB
                int cnt = 0;
                int j = blockLen;
                int h = 0;
                try {

                    byte[] nu = new byte[blockLen * 3];
                    // The first block is read here, and each later block is read right after the
                    // previous one is flushed.
                    this.inputStream.read(nu, 0, blockLen * 3);

                    int fp = 0;
                    int proginc=dataLength/20;
                    int inc3=(100*lineInc)/imageBuffer.getRowCount();
                    // pos counts source bytes three at a time up to dataLength; a cancel ends the
                    // loop early.
                    for (int pos = 0; pos < dataLength && !cancelFlag; pos += 3) {

                        // Bytes R, G, B become one opaque ARGB int: 0x12, 0x34, 0x56 give
                        // 0xFF123456.
                        res[cnt++] = 255 << 24 | (nu[fp] & 255) << 16 |
                                (nu[fp + 1] & 255) << 8 | (nu[fp + 2] & 255);
                        fp += 3;

                        // j counts the pixels left in the block; at zero the block is written, the
                        // counters reset and the next block is read.
                        if ((--j) == 0) {

                            imageBuffer.writePixels(res,cnt,obj,lineInc+h+1,lineInc+h+len+1, true);

                            h += len;
                            j = blockLen;
                            cnt = 0;
                            fp = 0;
                            this.inputStream.read(nu, 0, blockLen * 3);

                            //display percentage decoded
                            if (progressListener != null) {
                                progressEvent.setMessage(
                                        String.valueOf(
                                                "" + (inc3 +
                                                ((100 * h) / imageBuffer.getRowCount()))));
                                progressListener.progressChanged(progressEvent);
                            }
                        }
                    }
                } catch (Exception e) {
                    throw e;
                }

                // A final partial block is written up to row lineInc + rows + 1.
                if (cnt > 0) { //write any data left over at end
                    imageBuffer.writePixels(res, cnt, obj, lineInc + h + 1, lineInc + rows + 1, true);
                }

                currentRow = rows;

            } else if (bitDepth == 32) /**
             * 32 bit colour images
             */
            {
                // The whole 32-bit input is read at once; four bytes per pixel, of which only the
                // first three are used.
                byte[] res = new byte[dataLength];

                int readCount = this.inputStream.read(res, 0, dataLength);

                // Up to 409600 pixels per block, capped at the image size and rounded down to
                // whole rows.
                int blockLen = 100 * 4096;

                if (blockLen > width * rows) {
                    blockLen = width * rows;
                }

                len = Math.max(blockLen / width, 1);

                blockLen = len * width;

                int res2[] = new int[blockLen],cnt2 = 0,k2 = blockLen,h = 0,fp2;
                try {

                    // Colour spaces above 4 store each channel inverted, so 255 - v is taken per
                    // channel.
                    if(params.colorSpace>4){//invert colour space

                    for (fp2 = 0; fp2 < readCount; fp2 += 4) {
                        //convert data to int ARGB
                        res2[cnt2++] = 255 << 24 | (255-(res[fp2] & 255)) << 16 |
                                (255-(res[fp2 + 1] & 255)) << 8 | (255-(res[fp2 + 2] & 255));

                        if ((--k2) == 0) {
                            imageBuffer.writePixels(res2,cnt2,obj,lineInc+h+1,lineInc+h+len+1,true);

                            h += len;
                            k2 = blockLen;
                            cnt2 = 0;
                        }
                    }
                    }else{//normal cs    
                        for (fp2 = 0; fp2 < readCount; fp2 += 4) {
                        //convert data to int ARGB
                        res2[cnt2++] = 255 << 24 | (res[fp2] & 255) << 16 |
                                (res[fp2 + 1] & 255) << 8 | (res[fp2 + 2] & 255);

                        if ((--k2) == 0) {
                            imageBuffer.writePixels(res2,cnt2,obj,lineInc+h+1,lineInc+h+len+1,true);

                            h += len;
                            k2 = blockLen;
                            cnt2 = 0;
                        }
                    }

                    }

                } catch (Exception e) {

                }

                // Pixels after the last full block are written up to row lineInc + rows + 1.
                if (cnt2 > 0) { //write any data left over at end
                    imageBuffer.writePixels(res2,cnt2,obj,lineInc+h+1,lineInc+rows+1,true);
                }

                currentRow = rows;

            } else {

                // Any depth not handled above is decoded as one bit per pixel. bytesPerRow is an
                // estimate: width 100 gives 13, so up to 512000 / 13 = 39384 rows are read per
                // chunk, capped at rows.
                int bytesPerRow = 1 + width / 8;

                int minLinesAtOnce = Math.min(512000 / bytesPerRow, rows);//rows read at once

                int chunksize = minLinesAtOnce * bytesPerRow;

                int readThisRow = 0, rowAdd = 0;

                byte[] entireFile = new byte[chunksize];

                /**
                 * row size in bits, padded to whole bytes
                 */
                int paddedWidth = width, pad = width % pixelsPerByte;
                // Rows are padded to whole bytes: width 100 leaves pad 4, so paddedWidth is 104
                // bits, or 13 bytes.
                if (pad > 0) {
                    paddedWidth += (pixelsPerByte - pad);
                }

                // Runs alternate starting with a zero-value run, which may be empty, so a row can
                // need width + 1 entries.
                lineBuffer = new short[width + 1];

                /**
                 * read loop
                 */
                while (currentRow < rows && !cancelFlag) {

                    //read the next block of rows once the buffered ones are used up
                    if (currentRow >= nRows) {

                        readThisRow = rowAdd;
                        // The row start in bits over 8 is the byte offset from startLine; row 10
                        // at 104 bits is byte 130.
                        bitOffset = currentRow * paddedWidth;

                        int offset2 = startLine + (bitOffset / 8);

                        // The seek is skipped when the stream already sits at that offset, as it
                        // does for back-to-back chunks.
                        if (this.inputStream.getPosition() != offset2){
                        	this.inputStream.seek((long) offset2);
                        }

                        int offset = this.inputStream.read(entireFile, 0, chunksize);

                        // nRows becomes the first row past this chunk, the point where the next
                        // chunk is needed.
                        nRows = readThisRow + minLinesAtOnce;
                        rowAdd += minLinesAtOnce;

                        // Here any non-zero colour space inverts the chunk, unlike the 4 and 8 bit
                        // paths, which check for 1.
                        if (params.colorSpace != 0) {
                            for (int ii = 0; ii < offset; ii++) {
                                entireFile[ii] = (byte) (255 - entireFile[ii]);
                            }
                        }
                    }

                    //convert the bits of this row into run lengths
                    int prevValue = 0;
                    short runLength = 0;
                    int numRuns = 0;
                    int pointer=7;
                    // This local counter, unlike the field, is the row's first byte inside the
                    // chunk: (row - readThisRow) * paddedWidth / 8.
                    int counter=(currentRow-readThisRow)*paddedWidth/8;
                    byte chunk=entireFile[counter++];

                    for (int i2 = 0; i2 < width; i2++) {
                        // Bits are taken most significant first, and the next byte is loaded after
                        // bit 0.
                        final int val = 1 & (chunk >>> pointer--);

                        if(pointer<0){
                            pointer=7;
                            chunk=entireFile[counter++];
                        }

                        if (val != prevValue) {//value change detected
                            lineBuffer[numRuns++] = runLength;
                            prevValue = val;
                            runLength = 0;
                        }

                        runLength++;
                    }

                    // close out the line
                    if (runLength > 0) {
                        lineBuffer[numRuns++] = runLength;
                    }

                    // Buffers taking int runs get a copy in res, grown to at least remaining or
                    // numRuns entries.
                    if (imageBuffer.acceptsIntRuns()) {
                        if (res == null || res.length < numRuns) {
                            res = new int[Math.max(remaining, numRuns)];
                        }

                        for (int jj = 0; jj < numRuns; jj++) {
                            res[jj]=lineBuffer[jj];
                        }

                        // Only the int form receives the absolute row lineInc + currentRow; both
                        // forms receive the field counter.
                        lineDecoder.writeIntRuns(res, numRuns, lineInc + currentRow, this.counter, frameCount, params, imageBuffer, true);
                    }else{
                        lineDecoder.writeShortRuns(lineBuffer, numRuns, this.counter, frameCount, imageBuffer, params);
                    }

                    currentRow++;
                    // The field counter counts the rows decoded in this call; it was reset at the
                    // start.
                    this.counter++;
                }
            }

        } finally {
            this.inputStream.close();
            this.inputStream=null;
        }

        // On multi-frame data the frame index advances and progress is measured in frames: frame 3
        // of 12 reports 25.
        if (params.multiFrame) {
            frameCount++;

            if (progressListener != null) {
                progressEvent.setMessage("" + ((frameCount * 100) / params.frameCount));
                progressListener.progressChanged(progressEvent);
            }
            return 0;
        } else {
            return currentRow;
        }
    }
}
