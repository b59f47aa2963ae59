/*
 * Decodes LZW-compressed strips and writes the bytes to a ByteSink or into image rows. Codes are
 * read most significant bit first, 256 is the clear code, 257 is the end code, and code widths
 * grow from 9 to 12 bits. start must run before decode, because it builds the string table that
 * decode reads and extends; release drops that table, so the next start rebuilds it. decode keeps
 * its bit-reader and table state in fields and picks an output buffer from bitsAllocated. It then
 * undoes horizontal differencing when predictorTag is above 1, optionally inverts values, and
 * hands 8-, 24- and 32-bit results to the ImageBuffer in row chunks.
 */
package app.decode;

import ji.awt.ItemMap;
import app.image.ImageBuffer;
import ji.io.ByteSink;
import ji.util.Environment;
import ji.v1event.DocumentCommand;
import ji.v1event.ProgressListener;

public class LzwDecoder{
	/**
	 * Codes 256 and 257 are reserved, which is why the first free table code is 0x0102 (258).
	 */
	private static int END_CODE=257, CLEAR_CODE=256;
	/**
	 * growStep is how many entries the table and codeLengths gain each time nextCode reaches
	 * tableCapacity; growth adds 256 per enlargement and sizes the array made in the
	 * code-at-or-beyond-nextCode case.
	 */
	private int growStep=255, growth=0, tableCapacity;
	
	/**
	 * Set by cancel, checked on each pass of the decoding loop, and cleared by start.
	 */
	private boolean cancelled=false;
	private byte[] input=null;
	
	public final void cancel() {
		// Has an effect only when Environment.canCancel() returns true.
		if(Environment.canCancel()) cancelled=true;
	}
	
	/**
	 * bitBuffer holds the current input byte, bitPos the next bit to take from it (7 down to 0)
	 * and inputPos the next byte to load; codeBits is the current code width and nextCode the code
	 * the next table entry gets.
	 */
	private int codeBits=0, nextCode=0, bitBuffer=0, inputPos=0, bitPos=0;
	/**
	 * Table arrays may be longer than their strings; codeLengths holds each valid length, so slots
	 * can be reused after a clear code without reallocating.
	 */
	private ItemMap stringTable=null;
	private int[] codeLengths=null;
	
	/**
	 * The progress step is compressedLength/15, kept at least 16 but never above compressedLength:
	 * 3000 gives 200, and 10 gives 10.
	 */
	public final void start(ProgressListener l, int compressedLength) throws Exception {
		cancelled=false;
		inputPos=0; codeBits=9;
		input=null;
		outputBuffer=null;
		outputCount=0;
		spare=0;
		if(l!=null) {
			progressStep=Math.max(compressedLength/15, 16);
			progressStep=Math.min(progressStep, compressedLength);
			progressCountdown=progressStep;
			if(progressEvent==null) progressEvent=new DocumentCommand(this, 4, "");
		}
		initTable();
	}
	
	
	/**
	 * Built once: codes 0-255 map to their single byte, and 256 and 257 get empty entries so later
	 * entries line up with their codes. Later calls keep the table, since decode resets nextCode
	 * itself.
	 */
	private final void initTable() {
		if(stringTable==null) {
			stringTable=new ItemMap("jiDEcodeLZW-stringTable", 0x0102, 0x0100);
			codeLengths=new int[0x0102];
			tableCapacity=0x0102;
			int i=0;
			for(i=0;i<0x100;i++) {
				stringTable.add(new byte[]{(byte)i});
				codeLengths[i]=0x01;
			}
			stringTable.add(new byte[]{});
			stringTable.add(new byte[]{});
			nextCode=0x0102;
		}
	}
	
	
	/**
	 * Narrows a size computed in long arithmetic, rejecting any that can't fit an int array.
	 */
	private static int arrayLength(long length) {
		if(length<0 || length>Integer.MAX_VALUE) throw new IllegalArgumentException("image dimensions too large: "+length);
		return (int)length;
	}
	
	/**
	 * Drops input, output and table; a later start rebuilds the table from scratch.
	 */
	public final void release() {
		input=null;
		outputBuffer=null;
		outputCount=0;
		if(stringTable!=null) {
			stringTable.clear();
			stringTable=null;
		}
	}
	
	
	private int bitCount=0, currentCode=0, inputLength=0, code=0, spare=0;
	/**
	 * progressCountdown is reduced by each strip's height in decode and refilled with progressStep
	 * after each report.
	 */
	private int progressStep=0, progressCountdown=0;
	private DocumentCommand progressEvent=null;
	
	private byte[] outputBuffer=null;
	private int outputCount=0;
	
	/**
	 * Decodes one strip from source up to inputEnd and returns the byte count produced, capped at
	 * width*height. bitsAllocated picks the destination: 0 streams to byteSink, while 4, and 8
	 * when the ImageBuffer has a byte array, write into that array at bufferStart.
	 */
	public final int decode(
			byte[] source, ProgressListener listener, int inputEnd,
			int width, int height, int bitsAllocated, int predictorTag, int colorTable,
			ImageBuffer imageBuffer, int bufferStart, ByteSink byteSink,
			Object owner, boolean silent, int ignoreRows) throws Exception {
		int prevCode=0, offset=0, x0=0;
		boolean ownBuffer=false;
		// The product is formed in long, so a huge width*height is rejected instead of wrapping.
		if(width<0 || height<0 || (long)width*height>Integer.MAX_VALUE)
			throw new IllegalArgumentException("invalid image dimensions: "+width+"x"+height);
		try {
			inputLength=inputEnd;
			input=source;
			int uncompressed=0;
			if(bitsAllocated==0) { // out to bytesink
			}
			else if(bitsAllocated==1) { // out to bytesink
				// One-bit rows pack eight pixels per byte, rounded up, so width 10 needs 2 bytes
				// per row.
				int length=arrayLength(4104L+(((long)width+7)/8)*height);
				boolean make=false;
				// A buffer left from an earlier call is reused when it is large enough.
				if(outputBuffer==null) make=true;
				else if(outputBuffer.length<length) make=true;
				if(make) {
					outputBuffer=null;
					outputBuffer=new byte[length];
				}
			}
			else if(bitsAllocated==4) { // out to imagebuffer
				outputBuffer=imageBuffer.getByteBuffer();
				x0=bufferStart;
			}
			else if(bitsAllocated==8) { // out to imagebuffer
				if(!imageBuffer.hasByteBuffer()) { // own buffer, rows are handed over at the end
					ownBuffer=true;
					int length=arrayLength(4096L+3L*width*height);
					boolean make=false;
					if(outputBuffer==null) make=true;
					else if(outputBuffer.length<length) make=true;
					if(make) {
						outputBuffer=null;
						outputBuffer=new byte[length];
					}
					x0=0;
				}
				else { // imagebuffer
					outputBuffer=imageBuffer.getByteBuffer();
					x0=bufferStart;
				}
			}
			else if(bitsAllocated==24) { // out to rgbImage
				int length=arrayLength(4096L+3L*width*height);
				// For 24-bit data the loop stops once this many bytes, three per pixel, have been
				// produced.
				uncompressed=3*width*height;
				boolean make=false;
				if(outputBuffer==null) make=true;
				else if(outputBuffer.length<length) make=true;
				if(make) {
					outputBuffer=null;
					outputBuffer=new byte[length];
				}
			}
			else if(bitsAllocated==32) { // out to rgbImage
				int length=arrayLength(4096L+4L*width*height);
				boolean make=false;
				if(outputBuffer==null) make=true;
				else if(outputBuffer.length<length) make=true;
				if(make) {
					outputBuffer=null;
					outputBuffer=new byte[length];
				}
			}
			outputCount=0;
			inputPos=0; codeBits=9; 
			// Primes the reader: the first byte becomes the top 8 bits of the first code with
			// bitCount 8, then the second byte is loaded, so the first 9-bit code needs just one
			// more bit. currentCode holds a byte value here, never 257, so the loop is entered.
			bitBuffer=input[inputPos++]&0xFF; bitPos=7; bitCount=8;
			code=currentCode=bitBuffer;
			bitBuffer=input[inputPos++]&0xFF; nextCode=0x0102;
			boolean resegment=false;
			int percent=0;
			// The starting percent covers rows handled by earlier strips, given by ignoreRows.
			percent=100*ignoreRows/imageBuffer.getHeight();
			int curProgress=5;
			int forLimit=0;
			if(listener!=null) listener.progressChanged(new DocumentCommand(this, 4, Integer.toString(percent)));
			codeLoop:
			while(currentCode!=END_CODE && !cancelled && !(bitsAllocated==24 && outputCount>=uncompressed) && !(resegment==true && bitsAllocated==24 && outputCount>=uncompressed)) {
				// read the next code, most significant bit first
				while(bitCount<codeBits) {
					// bitPos counts down, so bits come from the high end of each byte; running out
					// of input turns the code into END_CODE, which ends decoding.
					code=(code<<1) | ((bitBuffer >>> bitPos--)&1);
					if(bitPos<0) {
						bitPos=7;
						if(inputPos<inputLength) { bitBuffer=input[inputPos++]&0xFF; bitCount++; }
						else { code=END_CODE; break; }
					} else bitCount++;
				}
				bitCount=0; currentCode=code; code=0;
				if(currentCode==END_CODE) break codeLoop;
				// Further clear codes are skipped, width and next code return to 9 bits and 258,
				// and the first real code is emitted without adding a table entry.
				if(currentCode==CLEAR_CODE) {
					while(currentCode==CLEAR_CODE) {
						codeBits=9;
						while(bitCount<codeBits) {
							code=(code<<1) | ((bitBuffer >>> bitPos--)&1);
							if(bitPos<0) {
								bitPos=7;
								if(inputPos<inputLength) { bitBuffer=input[inputPos++]&0xFF; bitCount++; }
								else { code=END_CODE; break; }
							} else bitCount++;
						}
						bitCount=0; currentCode=code; code=0;
					}
					if(currentCode==END_CODE) break codeLoop;
					nextCode=0x0102;
					codeBits=9;
					byte[] readString=(byte[])stringTable.get(currentCode);
					int stringLength=codeLengths[currentCode];
					if(bitsAllocated==0 ) { // bytesink
						byteSink.write(readString, 0, stringLength);
					}
					else { // output buffer
						// Output that would run past the buffer is cut to the space left, and
						// decoding stops.
						if((x0+outputCount+stringLength)>outputBuffer.length) {
							int space=outputBuffer.length-(x0+outputCount);
							if(space>0) System.arraycopy(readString, 0, outputBuffer, x0+outputCount, space);
							break codeLoop;
						}
						else System.arraycopy(readString, 0, outputBuffer,  x0+ outputCount, stringLength);
					}
					outputCount+=stringLength;
					prevCode=currentCode;
				}
				else if(currentCode<nextCode) {
					byte[] readString=(byte[])stringTable.get(currentCode);
					int stringLength=codeLengths[currentCode];
					
					if(bitsAllocated==0) { // bytesink
						byteSink.write(readString, 0, stringLength);
					}
					else { // output buffer
						if((x0+outputCount+stringLength)>outputBuffer.length) {
							int space=outputBuffer.length-(x0+outputCount);
							if(space>0) System.arraycopy(readString, 0, outputBuffer, x0+outputCount, space);
							break codeLoop;
						}
						else System.arraycopy(readString, 0, outputBuffer,  x0+outputCount, stringLength);
					}
					
					outputCount+=stringLength;
					stringLength=codeLengths[prevCode];
					int newLength=0;
					// At capacity, 255 placeholder entries are appended and codeLengths is copied
					// into a longer array, so both stay the same size.
					if(nextCode >=tableCapacity) {
						growth+=256;
						for(forLimit=0; forLimit<growStep; forLimit++)
							stringTable.add(new byte[1]);
						int[] tmp2=new int[tableCapacity+growStep];
						System.arraycopy(codeLengths, 0, tmp2, 0, tableCapacity);
						codeLengths=tmp2;
						tableCapacity+=growStep;
					}
					byte[] tempString=(byte[])stringTable.get(nextCode);
					newLength=stringLength;
					// The slot's array is reused when it holds the string plus one byte; otherwise
					// a larger one gets 256 spare bytes.
					if(newLength>=tempString.length) {
						byte[] tmp=new byte[newLength+256];
						System.arraycopy(tempString, 0, tmp, 0, tempString.length);
						tempString=tmp;
					}
					System.arraycopy(stringTable.get(prevCode), 0, tempString, 0, stringLength);
					tempString[newLength++]=((byte[])stringTable.get(currentCode))[0];
					stringTable.set(tempString, nextCode);
					codeLengths[nextCode++]=newLength;
					// Widths change one code early: once nextCode reaches 511, 1023 or 2047, codes
					// are read with 10, 11 or 12 bits.
					if(nextCode>0x01FE) {
						resegment=nextCode==0x01FF|nextCode==0x03FF|nextCode==0x07FF;
						if(nextCode==0x01FF) codeBits=10;
						else if(nextCode==0x03FF) codeBits=11;
						else if(nextCode==0x07FF) codeBits=12;
					}
					prevCode=currentCode;
				}
				else {
					// Code at or beyond nextCode: the new entry is the previous string plus its
					// own first byte, e.g. previous 'AB' gives 'ABA'; it is stored first, then
					// emitted from the table.
					int stringLength=codeLengths[prevCode];
					if(nextCode >=tableCapacity) {
						growth+=256;
						for(forLimit=0; forLimit<growStep; forLimit++) {
							stringTable.add( new byte[1]);
						}
						int[] tmp2=new int[tableCapacity+growStep];
						System.arraycopy(codeLengths, 0, tmp2, 0, tableCapacity);
						codeLengths=tmp2;
						tableCapacity+=growStep;
						
					}
					byte[] tempString=(byte[]) stringTable.get(nextCode);
					if(stringLength>=tempString.length) {
						byte[] tmp=new byte[growth+256];
						System.arraycopy(tempString, 0, tmp, 0, tempString.length);
						tempString=tmp;
					}
					System.arraycopy(stringTable.get(prevCode), 0, tempString, 0, stringLength);
					tempString[stringLength++]=((byte[])stringTable.get(prevCode))[0];
					stringTable.set(tempString, nextCode);
					codeLengths[nextCode]=stringLength;
					
					if(bitsAllocated==0) { // bytesink
						byteSink.write((byte[]) stringTable.get(nextCode++), 0, stringLength);
					}
					else { // output buffer
						if((x0+outputCount+stringLength)>outputBuffer.length) {
							int space=outputBuffer.length-(x0+outputCount);
							if(space>0) {
								System.arraycopy(stringTable.get(currentCode), 0, outputBuffer, x0+outputCount, space);
							}
							break codeLoop;
						}
						else {
							int min=Math.min(stringLength, outputBuffer.length-x0-outputCount);
							System.arraycopy(stringTable.get(nextCode++), 0, outputBuffer, x0+outputCount, min);
							if(min<stringLength) break codeLoop;
						}
					}
					outputCount+=stringLength;
					
					if(nextCode>0x01FE) {
						resegment=nextCode==0x01FF|nextCode==0x03FF|nextCode==0x07FF;
						if(nextCode==0x01FF) codeBits=10;
						else if(nextCode==0x03FF) codeBits=11;
						else if(nextCode==0x07FF) codeBits=12;
					}
					prevCode=currentCode;
				}
			}
		} catch(Exception ex) { ex.printStackTrace(); }
		finally {
			
			try {
				// Each sample adds the one before it in its row, wrapping in byte arithmetic, so
				// the 8-bit row 10, 5, 250 becomes 10, 15, 9. 24- and 32-bit data add the byte
				// three or four places back, so each channel runs on its own; x0 is 0 at those
				// depths.
				if(predictorTag>1 && bitsAllocated!=0 && bitsAllocated!=1) {
					if(bitsAllocated==4) {
						// Four-bit rows are padded to an even pixel count, two pixels per byte
						// with the high nibble first, and a running total modulo 16 carries along
						// the row: 0x12 becomes 0x13, and a following 0x11 becomes 0x45.
						int hmod=width;
						int mod=width%2;
						int bit, val;
						if(mod>0) hmod=hmod+2-mod;
						for(int i=0;i<height;i++) {
							bit=x0+(i*hmod/2);
							int total=(((outputBuffer[bit]>>4)&15)+(outputBuffer[bit]&15))&15;
							int index=((outputBuffer[bit]>>4)&15)<<4;
							index|=total;
							outputBuffer[bit]=(byte)(index);
							for(int j=1;j<hmod/2;j++) {
								val=(((outputBuffer[bit+j]>>4)&15)+total)&15;
								total=(val+(outputBuffer[bit+j]&15))&15;
								index=val<<4;
								index|=total;
								outputBuffer[bit+j]=(byte)(index);
							}
						}
					}
					else if(bitsAllocated==8) {
						for(int i=0;i<height;i++) {
							int bit=x0+(i*width);
							for(int j=1;j<width;j++)
								outputBuffer[bit+j]+=outputBuffer[bit+j-1];
						}
					}
					else if(bitsAllocated==24) {
						int hmod=width*3;
						for(int i=0;i<height;i++) {
							int bit=i*hmod;
							for(int j=3;j<hmod;j++)
								outputBuffer[bit+j]+=outputBuffer[bit+j-3];
						}
					}
					else if(bitsAllocated==32) {
						int hmod=width*4;
						for(int i=0;i<height;i++) {
							int bit=i*hmod;
							for(int j=4;j<hmod;j++)
								outputBuffer[bit+j]+=outputBuffer[bit+j-4];
						}
					}
				}
			} catch(Exception ex) { } // do nothing
			// With any nonzero colorTable, every byte of the 32-bit buffer is inverted, alpha
			// included, before pixels are built.
			if(bitsAllocated==32 && colorTable!=0) {
				for(int i=0;i<outputBuffer.length;i++)
					outputBuffer[i]=(byte)(255-(outputBuffer[i]&0xFF));
			}
			byte[] tempBuffer=null;
			int end=x0+outputCount;
			if(bitsAllocated==0) { // bytesink
			} else if(bitsAllocated==4) { // imagebuffer
				// Only the decoded range is inverted; 255-b on a signed byte still yields the
				// inverted unsigned value after the cast.
				if(colorTable==1) {
					for(int b=x0;b<end;b++)
						outputBuffer[b]=(byte)(255-outputBuffer[b]);
				}
			}
			else if(bitsAllocated==8) { // imagebuffer
				if(colorTable==1) {
					for(int b=x0;b<end;b++)
						outputBuffer[b]=(byte)(255-outputBuffer[b]);
				}
				// The owned buffer goes to the ImageBuffer in chunks of whole rows of at most
				// 409600 pixels, so width 1000 gives 409 rows per call. Row ranges are offset by
				// ignoreRows plus one, and the last partial chunk ends at height.
				if(ownBuffer) {
					int max=20480*20;
					if(max>width*height) max=width*height;
					int nrows=Math.max(max/width, 1);
					int maxpixel=nrows*width;
					tempBuffer=new byte[maxpixel];
					int n=0;
					int remaining=maxpixel;
					int row=0;
					try {
						for(int i=x0;i<end;i++) {
							tempBuffer[n++]=outputBuffer[i];
							remaining--;
							if(remaining==0) {
								imageBuffer.setByteRows(tempBuffer, n, owner, row+ignoreRows+1, row+nrows+ignoreRows+1, true);
								remaining=maxpixel;
								row+=nrows;
								n=0;
							}
						}
					} catch(Exception ex) { }
					if(n>0) imageBuffer.setByteRows(tempBuffer, n, owner, row+ignoreRows+1, height+ignoreRows+1, true);
					tempBuffer=null;
				}
			}
			else if(bitsAllocated==24) { // img requires defined width&height here
				// Same chunking as the 8-bit case, with each RGB triple packed into an opaque ARGB
				// int.
				int max=20480*20;
				if(max>width*height) max=width*height;
				int nrows=Math.max(max/width, 1);
				int maxpixel=nrows*width;
				int[] rgb=new int[maxpixel];
				int n=0;
				int remaining=maxpixel;
				int row=0;
				try {
					for(int i=x0;i<end;i+=3) {
						rgb[n++]=0xFF000000|((outputBuffer[i]&0xFF)<<16)|((outputBuffer[i+1]&0xFF)<<8)|(outputBuffer[i+2]&0xFF);
						if(--remaining==0) {
							imageBuffer.setRgbRows(rgb, n, owner, row+ignoreRows+1, row+nrows+ignoreRows+1, true);
							remaining=maxpixel;
							row+=nrows;
							n=0;
						}
					}
				} catch(Exception ex) { }
				if(n>0) imageBuffer.setRgbRows(rgb, n, owner, row+ignoreRows+1, height+ignoreRows+1, true);
				rgb=null;
			}
			else if(bitsAllocated==32) {  // img requires defined width&height here
				int max=20480*20;
				if(max>width*height) max=width*height;
				int nrows=Math.max(max/width, 1);
				int maxpixel=nrows*width;
				int[] rgb=new int[maxpixel];
				int n=0;
				int remaining=maxpixel;
				int row=0;
				try {
					for(int i=x0;i<end;i+=4) {
						// Colour channels are scaled by alpha/255 and the pixel made opaque, e.g.
						// alpha 128 and red 200 give red 100.
						int alpha=outputBuffer[i+3]&0xFF;
						rgb[n++]=0xFF000000 | ( alpha*(outputBuffer[i  ]&0xFF)/255 )<<16
								| ( alpha*(outputBuffer[i+1]&0xFF)/255 )<<8
								| ( alpha*(outputBuffer[i+2]&0xFF)/255 );
						if(--remaining==0) {
							imageBuffer.setRgbRows(rgb, n, owner, row+ignoreRows+1, row+nrows+ignoreRows+1, true);
							remaining=maxpixel;
							row+=nrows;
							n=0;
						}
					}
				} catch(Exception ex) { }
				if(n>0) imageBuffer.setRgbRows(rgb, n, owner, row+ignoreRows+1, height+ignoreRows+1, true);
				rgb=null;
			}
			else byteSink.write(outputBuffer, 0, outputCount);
			try {
				tempBuffer=null;
				byteSink=null;
				// Only a buffer decode allocated for 8-bit data is kept for the next call; the
				// reference is dropped in every other case.
				if(!ownBuffer) outputBuffer=null;
				// ignoreRows now includes this strip, for the progress figure below.
				ignoreRows+=height;
			} catch(Exception ex) { }
		}
		if(bitsAllocated>1 && !silent && listener!=null) {
			progressCountdown-=height;
			if(progressCountdown<=0) {
				// offset stays 0 throughout decode.
				progressEvent.setText(Integer.toString(100*(ignoreRows+offset)/imageBuffer.getHeight()));
				listener.progressChanged(progressEvent);
				progressCountdown=progressStep;
			}
		}
		// For 4-bit data with an odd width or height, the count becomes padded row bytes times
		// height: width 5 and height 3 give 3*3 = 9.
		if(bitsAllocated==4) {
			int totalWidth=width;
			int mod=width%2;
			int totalHeight=height;
			int modh=height%2;
			if(mod>0) totalWidth=totalWidth+2-mod;
			if(modh>0) totalHeight=totalHeight+2-modh;
			if(totalWidth!=width || totalHeight!=height) outputCount=(int)((long)height*(totalWidth/2));
		}
		// The result never exceeds the pixel count, even though 24- and 32-bit data produce three
		// or four bytes per pixel.
		return Math.min(outputCount, width*height);
	}
			   
	
}
