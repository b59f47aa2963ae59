/*
 * Expands run-length coded image data, then hands the decoded bytes on either to a ByteSink or to
 * an ImageBuffer. init resets the counters, sets up progress totals from the bit depth and
 * allocates; decodeRle does the decoding; release drops the buffers. decodeRle reads the input in
 * chunks and expands each control byte into literal or repeated bytes in currentData. Full buffers
 * go to os, or to imageBuffer when there is no pixel byte array. A finally block then inverts or
 * writes what is left; for 24 and 32 bit data it first converts the bytes to ARGB pixels.
 */
package app.decode;

import app.image.DecodeParams;
import app.image.ImageBuffer;
import ji.io.ByteSink;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.v1event.DocumentCommand;
import ji.v1event.ProgressListener;

/**
 *
 * <p>Title: RLE</p>
 * <p>Description: Handles run length encoded images</p>
 *
 */
public class RleDecoder {

    private int cancelled=0, bufferSize = 2048;

    private int pos=0;
    private ProgressListener listener=null;

    private boolean cancelFlag = false;

    private byte[] currentData=null;
    /**
     * Byte count at which currentData is flushed.
     */
    private int decodeRows=0;
    private  short[] changingElems=null;
    /**
     * Number of decoded bytes held in currentData.
     */
    private int outputReached=0;
    private byte currentByte = 0;
    private int runIndex=0;
    private byte nextByte = 0;
    /**
     * Expected decoded size in bytes; the loop stops once that many bytes are output.
     */
    private int imageSize=0;
    /**
     * Number of input bytes consumed, compared against dataLength.
     */
    private  int pixelsToPaint=0;

    /**
     * Progress fires every progressStep output bytes; remaining counts down from total to give the
     * percent.
     */
    private int progressStep=0, progressCountdown=0, total=0, remaining=0;
    private DocumentCommand progressEvent = null;

    final public void cancel(){
        // cancelFlag is cleared only in init, so after a cancel later calls also stop at once
        // until init runs again.
        if(Environment.canCancel())
        cancelFlag=true;

    }

    /**
     *setup decoder for decoding
     */

     public final void init( ProgressListener progressObj, final DecodeParams header,
            ImageBuffer is) throws Exception {

        cancelFlag = false;
        cancelled=0;
        pos = 0;
        pixelsToPaint = 0;
        outputReached = 0;

        listener = progressObj;

        //setup progress values based on bit depth
        if (progressObj != null) {

            // total estimates the decoded bytes per depth: width 100 by 50 at 24 bits is 15000,
            // and at one bit it is 12 * 50 = 600. Other depths keep the previous total.
            if(header.bitsPerPixel<2){ //bitmap
                total=(header.width >> 3)*header.height;
            }else if(header.bitsPerPixel==4){
                total=(1+(header.width/2))*header.height;
            }else if(header.bitsPerPixel==8){
                total=header.width* header.height;
            }else if(header.bitsPerPixel==24){
                total=3*header.width* header.height;
            }else if(header.bitsPerPixel==32) {
                total=4*header.width* header.height;
            }

            remaining=total;
            // For example, a total of 15000 gives a step of 1000, about 15 updates.
            progressStep = Math.max(total / 15, 16);
            progressCountdown=progressStep;
            
                        // The progress event is made once and reused by later calls.
                        if(progressEvent==null)
    progressEvent = new DocumentCommand(this, 4, "");
        }

        changingElems = new short[header.width];

    }

    /**
     * dispose
     */
    public final void release()
    {
        currentData=null;

        changingElems = null;
        listener=null;
    }

    public final int decodeRle(ByteSink inputStream, ProgressListener progressListener,
            int dataLength, int width, int rows, DecodeParams header, ImageBuffer imageBuffer, ByteSink os, Object path) throws Exception {

        int y = 0, runtot = 0, x = 0;

        //invert decoded bytes if enabled for this colour space
        boolean invert = false;

        // Inversion applies only when the environment enables it and the colour space is 1.
        if (Environment.isInvertEnabled() && header.colorSpace == 1) {
            invert = true;
        }

        boolean useSingleBuffer = false;

        //bits 1,2,4,8 24 32   
        if (header.bitsPerPixel < 2) { //b/w line art
            // One-bit rows use whole bytes. The flush size is whole rows within 100K bytes: width
            // 1000 gives 102 rows, 102000 bytes. Progress is turned off for this depth.
            imageSize = ((width + 7) >> 3) * rows;
            decodeRows=100 * 1024;
            decodeRows = Math.max(decodeRows / width, 1);
            decodeRows *= width;
            currentData = new byte[decodeRows];
            progressListener = null;
        } else if (header.bitsPerPixel == 4) {

            // 4-bit data is decoded straight into the buffer's pixel array. The flush size comes
            // out at least the array length: 5000 bytes at width 100 gives (10001)/200 = 50, times
            // 200, so 10000. The loop stops at imageSize first, so no flush happens during
            // decoding.
            currentData = imageBuffer.getPixelBytes();

            imageSize = currentData.length;
            decodeRows = 2*currentData.length;
            decodeRows = Math.max((decodeRows+1)/ (2*width), 1);
            decodeRows *= 2*width;
        } else if (header.bitsPerPixel == 8) { //8 bit

            if(imageBuffer.hasPixelBytes()) {

                // As with 4 bits, data goes into the pixel array, and twice its length rounded to
                // whole rows keeps the flush point past imageSize.
                currentData = imageBuffer.getPixelBytes();

                imageSize = currentData.length;
                decodeRows = 2*currentData.length;
                decodeRows = Math.max(decodeRows/ width, 1);
                decodeRows *= width;
            } else {

                // Without a pixel array, decoded blocks go to imageBuffer.writeBytes. Width 400
                // gives min(400, 512) = 400 rows, 160000 bytes per block.
                useSingleBuffer = true;

                imageSize = width * rows;

                int max = Math.min(width, 204800 / width);

                decodeRows = max * width;
                currentData = new byte[decodeRows];
                byte[] tempbuf=new byte[decodeRows];
            }

        } else if (header.bitsPerPixel == 24) { //24 bit

            // 24-bit and 32-bit images are decoded whole into one array, with a flush size twice
            // its length, and converted to pixels in the finally block.
            imageSize = 3 * width * rows;

            currentData = new byte[imageSize];
            decodeRows = 2 * imageSize;
        } else if (header.bitsPerPixel == 32) { //32 bit colour

            imageSize = 4 * width * rows;

            currentData = new byte[imageSize];
            decodeRows = 2 * imageSize;

        }

        System.currentTimeMillis();

        try {

            pixelsToPaint = 0;
            outputReached = 0;

            // The input buffer uses the same min(width, 204800/width) rows of width bytes as
            // above.
            byte[] streamdata = new byte[Math.min(width, 204800 / width) * width];
            int streamLength=inputStream.read(streamdata);

            int streamPos=0;

            // Stops when dataLength input bytes are consumed, when imageSize bytes are output, or
            // on cancel.
            while (pixelsToPaint < dataLength && outputReached<imageSize && !cancelFlag) {

                /**
                 * flush the buffer once it is full
                 */
                if(outputReached>=decodeRows || (outputReached>=imageSize)){

                    if(useSingleBuffer)
                        imageBuffer.writeBytes(currentData, outputReached, path,-1,-1,true);
                    else
                        os.write(currentData, 0, outputReached);

                    outputReached=0;

                }

                // The chunk is refilled as soon as it is used up, so streamPos always points at an
                // unread byte.
                currentByte = streamdata[streamPos++];

                if(streamPos>=streamLength){
                    streamLength=inputStream.read(streamdata);
                    streamPos=0;
                }

                pixelsToPaint++;

                //2 modes here either c>=0 -copy c plus one bytes directly
                //                       c<0 -make -c plus one bytes same value as c+1
                if (currentByte >= 0 && currentByte <= 127 && pixelsToPaint < dataLength) {

                    runIndex = 0;
                    while (runIndex < currentByte + 1 && pixelsToPaint < dataLength && outputReached < imageSize) {

                        //put pixel byte in stream buffer
                        currentData[outputReached] = streamdata[streamPos++];

                        if (invert) {
                            currentData[outputReached] = (byte) (255 - currentData[outputReached]);
                        }

                        //inc output pixel position
                        outputReached++;

                        if(streamPos>=streamLength){
                            streamLength=inputStream.read(streamdata);
                            streamPos=0;
                        }

                        pixelsToPaint++;

                        progressCountdown--;
                        //The Buff is full. Write out the image data from it.
                        if (outputReached >= decodeRows) {
                            if(useSingleBuffer)
                                imageBuffer.writeBytes(currentData, outputReached, path,-1,-1,true);
                            else
                                os.write(currentData, 0, outputReached);

                            outputReached=0;
                        }
                        runIndex++;
                    }

                } else if (currentByte < 0 && currentByte >= -127 && pixelsToPaint < dataLength) {

                    nextByte = streamdata[streamPos++];    
                    
                    if(invert)
                        nextByte=(byte)(255-nextByte);
                    
                    if(streamPos>=streamLength){
                            streamLength=inputStream.read(streamdata);
                            streamPos=0;
                    }

                    pixelsToPaint++;

                    runIndex = 0;
                    while (runIndex < (-currentByte + 1) && outputReached < imageSize) {

                        currentData[outputReached++] = nextByte;
                        progressCountdown--;

                        //The Buff is full. Write out the image data from it.
                        if (outputReached >= decodeRows) {
                            if(useSingleBuffer)
                                imageBuffer.writeBytes(currentData, outputReached, path,-1,-1,true);
                            else
                                os.write(currentData, 0, outputReached);

                            outputReached=0;
                        }
                        runIndex++;
                    }

                }

                // The percent uses long maths so 100 times total cannot overflow; with total 15000
                // and step 1000 the first update reports 6.
                if (progressListener != null && progressCountdown <= 0) {

                    remaining -= progressStep;
                    progressEvent.setMessage(""+ (100L * (total-remaining)) / total);
                    progressListener.progressChanged(progressEvent);
                    progressCountdown = progressStep;

                }

            }
            //send completion
            if (progressListener != null) {
                // 100 is sent whenever the loop ends, including after a cancel.
                progressEvent.setMessage("100");
                progressListener.progressChanged(progressEvent);
            }
        } catch (Exception e) {

            // In debug mode the exception is printed and dropped, and the finally block still
            // writes what was decoded.
            if (AppUtil.isDebug()) {
                e.printStackTrace();
            } else {
                throw e;
            }

        } finally {

            // This post-processing runs on every exit; end is the full length of currentData, not
            // just the decoded bytes.
            int res[]=null,end=(currentData==null) ? 0 : currentData.length;

            // The whole 4-bit pixel array is inverted for colour space 1.
            if (header.bitsPerPixel == 4) { //4 bit

                    if (header.colorSpace == 1) {
                        for (int ii = 0; ii < end; ii++)
                            currentData[ii] = (byte) (255 - currentData[ii]);
                    }
            } else if(header.bitsPerPixel==8){

                    // Bytes left after the last flush are written to the image buffer.
                    if(useSingleBuffer){

                        if(currentData!=null && outputReached>=0) {
                            imageBuffer.writeBytes(currentData,outputReached,path, -1,-1, true);

                            outputReached=0;
                        }

                    }else{
                         // With a pixel array, the whole array is inverted for colour space 1.
                         if (header.colorSpace == 1) {
                        for (int ii = 0; ii < end; ii++)
                            currentData[ii] = (byte) (255 - currentData[ii]);
                    }
                }
            } else if (header.bitsPerPixel == 24) { //24 bit colour

                //write out to stream
                int max = 400 * 1024;

                if (max > (width * rows)) {
                    max = width * rows;
                }

                // Pixels are written in blocks of whole rows, numbered from 1. Width 1000 by 1000
                // rows gives 409 rows per block: rows 1 to 410, then 410 to 819, and the rest up
                // to rows.
                max = Math.max(max / width, 1);
                int rowsPerBlock=max;

                int wrote=1;
                max = width * max;

                int cnt=0,j=max;
                res=new int[max];
               
                int fp=0;

                try {
                    for (fp = 0; fp < end; fp += 3) {
                        //convert data to int ARGB
                        res[cnt++] = 255 << 24 | (currentData[fp] & 255) << 16 | (currentData[fp + 1] & 255) << 8 | (currentData[fp + 2] & 255);

                        if ((--j) == 0) {

                            imageBuffer.writePixels(res, cnt, path,wrote, wrote + rowsPerBlock,true);
                            wrote +=rowsPerBlock;

                            j = max;
                            cnt = 0;
                        }
                    }

                } catch (Exception e) {
                }

                if (cnt > 0) { //write any data left over at end
                    imageBuffer.writePixels(res, cnt, path, wrote ,rows,true);
                }

                res=null;

            } else if (header.bitsPerPixel == 32) { //32 bit colour

                //write out to stream
                int max = 400 * 1024;

                if (max > (width * rows)) {
                    max = width * rows;
                }

                // Same block sizing as the 24-bit case.
                max = Math.max(max / width, 1);
                int rowsPerBlock=max;

                int wrote=1;
                max = width * max;

                int cnt=0,j=max;
                res=new int[max];
                int fp=0;

                try {
                    for (fp = 0; fp < end; fp += 4) {
                        //convert data to int ARGB
                        res[cnt++] = 255 << 24 | (currentData[fp] & 255) << 16 | (currentData[fp + 1] & 255) << 8 | (currentData[fp + 2] & 255);

                        if ((--j) == 0) {

                            imageBuffer.writePixels(res, cnt, path, wrote, wrote + rowsPerBlock,true);
                            wrote +=rowsPerBlock;

                            j = max;
                            cnt = 0;
                        }
                    }

                } catch (Exception e) {
                }

                if (cnt > 0) { //write any data left over at end
                    imageBuffer.writePixels(res, cnt, path,wrote,rows,true);
                }
                
                res=null;

                //data has been written out as 24 bit
                header.bitsPerPixel = 24;

            } else {
                // For the remaining depths, any bytes left after the last flush go to os.
                if(currentData!=null && outputReached>=0){
                    os.write(currentData,0, outputReached);
                    outputReached=0;
                }
            }

            // Only the reference is dropped; for 4 and 8 bit data with a pixel array the image
            // buffer keeps the decoded bytes.
            currentData=null;
        }

        // The rows argument is returned unchanged, whatever number of bytes were actually decoded.
        return rows;
    }
}
