/*
 * Decodes CCITT Group 4 two-dimensional compressed bitmap data into per-row run lengths and passes
 * each row to a LineWriter, optionally after an ImageBuffer filter transforms the runs. Callers
 * call begin to size buffers and open the writer, then decodeRange once or more (once per part for
 * multi-part images), then end to close the writer and release state. Each row is decoded against
 * the previous row's colour-change positions, held in two arrays that swap roles after every row.
 * Input bytes come through a cached window over the ByteSource, and progress goes to the listener
 * every few rows, at most once per second.
 */
package app.decode;

import app.image.DecodeParams;
import app.image.ImageBuffer;
import app.image.LineWriter;
import ji.io.ByteSource;
import ji.io.DocumentReader;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.v1event.DocumentCommand;
import ji.v1event.ProgressListener;

public class G4Decoder
{
	private CodeTables codeTables = null;
	private short[][] whiteCodes = null;
	private short[][] blackCodes = null;
	/**
	 * Points at whiteCodes or blackCodes, whichever colour's run is being read in horizontal mode.
	 */
	private short[][]currentCodes = null;
	private static DocumentCommand progressMessage = null;
	private ProgressListener listener = null;
	private DecodeParams imageParams = null; 
	/**
	 * Bit widths read up front before the first lookup in the white and black code tables.
	 */
	private int whiteBits = 0; 
	private int blackBits = 0; 
	private int progressStep = 0;
	private int progressCountdown = 0;
	private long lastProgressTime = 0; 
	private boolean cancelled = false;
	private byte[] buffer = null;
	private int bufferStart = 0; 
	private int bufferEnd = 0; 
	private long streamOffset = 0;
	private int lineWidth = 0;
	private	ImageBuffer imageFilter = null; 
	/**
	 * Indices into changeRows; they swap after every row, so the row just decoded becomes the
	 * reference for the next.
	 */
	private int prevLineIndex = 0;
	private int curLineIndex = 1;
	private int[] runLengths = null;
	private ByteSource inputStream = null; 
	/**
	 * Indexed as [code length in bits][code bits]: 7 means read another bit, 6 ends decoding, 4 is
	 * pass, 5 is horizontal, and -3 to 3 are vertical offsets from the reference change.
	 */
	private int [][] modeTable = null;
	/**
	 * Two rows of colour-change positions. Index 0 holds -1 and changes start at index 1, so odd
	 * indices are changes to black and even ones changes back to white.
	 */
	private int [][] changeRows = null;
	private boolean useFilter = false; 
	/**
	 * Upper bound for refIndex while scanning the reference row, so the scan cannot run past the
	 * array.
	 */
	private int refLimit = 0; 
	/**
	 * Number of change entries written on the earlier row, used to reset only that many slots
	 * instead of the whole array.
	 */
	private int prevCount = 0; 
	/**
	 * Reset pattern for change rows: every slot from 1 up holds lineWidth, so unused slots read as
	 * changes at the right edge.
	 */
	private int[] template = null; 
	private int frameIndex = 0; 
	private LineWriter writer = new LineWriter(); 
	private int rowCounter = 0; 
	private int maxRuns = 0; 
	/**
	 * 16-bit copy of the runs handed to the writer or filter.
	 */
	private short[] shortRuns = null;
	private String sourceName = null; 
	private Object outputTarget = null;
	
	public G4Decoder(String name) throws Exception {
		this.sourceName = name; 
		if (codeTables == null) {
			codeTables = CodeTables.getInstance(); 
			whiteCodes = CodeTables.white.codes;
			blackCodes = CodeTables.black.codes;
			whiteBits = CodeTables.whiteMaxBits;
			blackBits = CodeTables.blackMaxBits;
		}
		if (modeTable == null) {
			// Every entry starts at 7 so a partial code keeps reading. Then row 8 is set to 6, so
			// a prefix still unmatched after 8 bits stops decoding.
			modeTable = new int[11][0xff];
			/* Initialise to flag incomplete codes */
			for (int i = 0; i < 11; i++)
				for (int j = 0; j < 0xff; j++)
					modeTable[i][j] = 7;
			for (int j = 0; j < 255; j++) {
				modeTable[8][j] = 6;
			}
			// Group 4 mode codes: 1 is vertical 0, 011/010 are vertical ±1, 000011/000010 are ±2,
			// 0000011/0000010 are ±3, 0001 is pass and 001 is horizontal.
			modeTable[1][1] = 0;
			modeTable[3][3] = 1;
			modeTable[6][3] = 2;
			modeTable[7][3] = 3;
			modeTable[3][2] = -1;
			modeTable[6][2] = -2;
			modeTable[7][2] = -3;
			modeTable[4][1] = 4;
			modeTable[3][1] = 5;
			modeTable[10][15] = 0x4cb7; // uncompressed mode extension code
		}
	}

	public final void cancel() {
		// Takes effect only at the next row boundary, since decodeRange checks the flag in its
		// outer loop.
		if (Environment.isCancelEnabled())
			cancelled = true; 
	}

	public final void begin(
		ProgressListener listener, 
		DecodeParams imageParams, 
		ImageBuffer imageFilter,
		ByteSource inputStream,
		DocumentReader reader, 
		Object target) throws Exception 
	{
		this.outputTarget = target; 
		// The writer must be open before decodeRange calls startFrame on it.
		writer.open(target, imageParams, reader, this.sourceName); 
		frameIndex = 0;
		int rows = imageParams.height;
		int columns = imageParams.width;
		// Forced dimensions override the header, so lineWidth follows forcedWidth while
		// decodeRange still reads imageParams.width.
		if (imageParams.forcedWidth > 0)
			columns = imageParams.forcedWidth;
		if (imageParams.forcedHeight > 0)
			rows = imageParams.forcedHeight; 
		this.lineWidth = columns; 
		this.imageParams = imageParams; 
		this.listener = listener; 
		this.imageFilter = imageFilter; 
		this.inputStream = inputStream; 
		this.useFilter = imageFilter.isFiltered(); 
		// Sized at ten runs per pixel column; for example, a width of 1728 gives 17280 runs, with
		// 25 extra slots of slack in the change arrays.
		this.maxRuns = 10 * lineWidth; 
		this.shortRuns = new short[this.maxRuns]; 
		runLengths = new int[maxRuns]; 
		this.refLimit = this.maxRuns + 25; 
		this.template = new int[this.maxRuns + 25]; 
		// Index 0 is left at 0; callers overwrite it with -1 after each copy.
		for (int i = 1; i < this.template.length; i++) {
			template[i] = lineWidth; 
		}
		changeRows = new int[2][this.maxRuns + 25]; 
		for (int i = 0; i < 2; i++) {
			System.arraycopy(template, 0, changeRows[i], 0, refLimit); 
		}
		this.curLineIndex = 1; 
		this.prevLineIndex = 0; 
		if (listener != null) {
			// progressMessage is static and shared by all instances; with progressive display on a
			// single-part image it is replaced by a message with code 23.
			if (progressMessage == null)
				progressMessage = new DocumentCommand(this, 4, ""); 
			if (AppUtil.isProgressiveDisplay() && !imageParams.multiPart && imageParams.progressiveAllowed) {
				progressMessage = new DocumentCommand(this, 23, ""); 
			}
		}
		this.cancelled = false;
		// For 300 rows: progressive display gives max(60,10)=60 rows per update, otherwise
		// max(20,16)=20; the step is then capped at rows.
		if (AppUtil.isProgressiveDisplay())
			progressStep = Math.max(rows / 5, 10);
		else
			progressStep = Math.max(rows / 15, 16);
		progressStep = Math.min(progressStep, rows);
		progressCountdown = progressStep;
	}

	public final void end() {
		writer.close(outputTarget, imageParams, listener, imageFilter, useFilter, sourceName); 
		imageParams = null; 
		imageFilter = null; 
		runLengths = null; 
		changeRows = null; 
		listener = null; 
		// Being static, this clears the message for every instance; begin creates it again when a
		// listener is given.
		progressMessage = null;
		clearBuffer();
		inputStream = null; 
	}

	/**
	 * Serves bytes from the cached window [bufferStart,bufferEnd). Otherwise it seeks to
	 * streamOffset+offset and refills the buffer starting at that offset, so offsets stay relative
	 * to the range start.
	 */
	private byte readByte(int offset) throws Exception {
		if (offset >= bufferStart && offset < bufferEnd) {
			return buffer[offset - bufferStart];
		} else {
			inputStream.seek(streamOffset + offset); 
			bufferStart = offset; 
			bufferEnd = offset + inputStream.read(buffer, 0, buffer.length);
			return buffer[offset - bufferStart];
		}
	}
	
	/**
	 * Reuses the buffer if it is large enough and reallocates only to grow; the first allocation
	 * is capped at 0x200000 bytes. It then reads size bytes starting at offset.
	 */
	private void loadBuffer(int size, int offset) throws Exception {
		if (buffer == null) {
			int maxBufferSize = 0x200000; 
			if (size > maxBufferSize) {
				size = maxBufferSize;
			}
			buffer = new byte[size];
		} else if (buffer.length < size) {
			buffer = null;
			buffer = new byte[size];
		}
		streamOffset = offset; 
		inputStream.seek((long) offset); 
		bufferStart = 0; 
		bufferEnd = inputStream.read(buffer, 0, size);
	}
	
	private void clearBuffer() {
		buffer = null; 
		bufferStart = 0; 
		bufferEnd = 0; 
		streamOffset = 0; 
	}
	
	/**
	 * Decodes up to rowsToDecode rows from bytes startOffset..endOffset and writes each row as it
	 * completes. It returns the number of rows advanced, or 0 for a multi-part image, where it
	 * advances frameIndex instead.
	 */
	public final int decodeRange(int rowsToDecode, int startOffset, int endOffset, int currentRow) throws Exception {
		boolean verbose = false;
		int rowNumber = currentRow;
		String errorMessage = null;
		int rowCount = 0;
		try {
			if (imageParams.forcedHeight > 0)
				rowsToDecode = imageParams.forcedHeight; 
			int byteOffset = 0;
			int endRow = rowNumber + rowsToDecode;
			int referenceRow = 0;
			int byteMask = 0;
			int skipBytes = 0;
			int currentRun = 0;
			boolean decoder = false;
			boolean firstLine = false;
			boolean horizontal = false;
			int currentByte = 0;
			int bitPosition = 7;
			int lastMode = 0;
			int lastCodeLength = 0;
			int lastRunWidth = 0;
			int changeCount = 0; 
			boolean terminate = false; 
			// Local aliases for the current and reference change arrays; they are reassigned after
			// each row when the indices swap.
			int[]currentRow2 = changeRows[curLineIndex]; 
			int[]referenceRow2 = changeRows[prevLineIndex];
			int refPos = 0; 
			int columns = imageParams.width; 
			int rows = imageParams.height; 
			this.rowCounter = 0; 
			writer.startFrame(imageParams, frameIndex); 	
			try {
				// Uses endOffset as the buffer size, so bytes are cached from startOffset up to
				// endOffset bytes beyond it.
				loadBuffer(endOffset, startOffset);
				currentRun = 0; 
				// Resets the reference row so the first row is decoded against an all-white line
				// whose only change sits at the right edge.
				System.arraycopy(template, 0, referenceRow2, 0, this.prevCount);
				referenceRow2[0] = -1; // references to off-page to left
				currentRow2[0] = -1; 

				currentByte = readByte(byteOffset++);  
				// In colour mode 1, each row's run list begins with a zero-length run.
				if (Environment.usesColorMode() && imageParams.colorMode == 1) {
					runLengths[currentRun++] = 0; 
				}
				endRow = Math.min(endRow, rows); 
			} catch (Exception e) {
				e.printStackTrace(); 
			}
			if (columns <= 8) {
				 // For images of 8 columns or fewer, this lets the outer loop consume one more
				 // byte.
				 endOffset++; 
			}
			while (rowNumber < endRow && byteOffset < endOffset && !cancelled) {
				int passLength = 0;
				int refIndex = 1;
				int runWidth = 0;
				boolean blackColor = false;
				int codeLength = 0;
				int accumulatedLength = 0;
				// Each row starts in white; codeLength and accumulatedLength build up the current
				// mode code bit by bit.
				int skipBits = whiteBits;
				currentCodes = whiteCodes;
				changeCount = 0;
				int lineTotal = 0;
				try {
					while ((runWidth < lineWidth) && (byteOffset <= endOffset)) {
						// Takes bits most significant first; when bitPosition drops below 0 the
						// next byte is loaded.
						accumulatedLength = (accumulatedLength << 1) | (1 & (currentByte >>> bitPosition--));
						if (bitPosition < 0) {
							bitPosition = 7;
							currentByte = readByte(byteOffset++);
						}
						codeLength++;
						int codeIndex = modeTable[codeLength][accumulatedLength];
						// Code not yet complete; read another bit.
						if (codeIndex == 7) {
							continue;
						}
						// For a matched code the accumulator is cleared for the next code; for 6
						// it is left as is, since that branch leaves the loop.
						if (codeIndex != 6) {
							codeLength = 0;
							accumulatedLength = 0;
						}
						if (codeIndex == 5) {
							// horizontal mode: two run lengths follow
							int maxBits;
							// The first run uses the current colour's table and the second the
							// opposite colour's.
							if (!blackColor) {
								maxBits = whiteBits;
								currentCodes = whiteCodes;
							} else {
								maxBits = blackBits;
								currentCodes = blackCodes;
							}
							int firstRun = 0;
							// Reads a full maximum-width window before the first table lookup.
							while (codeLength < maxBits) {
								accumulatedLength = (accumulatedLength << 1) | (1 & (currentByte >>> bitPosition--));
								if (bitPosition < 0) {
									bitPosition = 7;
									currentByte = readByte(byteOffset++);
								}
								codeLength++;
							}
							// INCOMPLETE marks an incomplete code, 64 and above are make-up codes
							short code = currentCodes[accumulatedLength][codeLength];
							if (code == CodeTables.INCOMPLETE || code >= 64) {
								if (code != CodeTables.INCOMPLETE) {
									firstRun += code;
								}
								// Make-up codes (64 and up) add to the run, and reading continues
								// until a terminating code below 64 ends it.
								while (true) {
									short nextCode;
									for (nextCode = CodeTables.INCOMPLETE; nextCode == CodeTables.INCOMPLETE; nextCode = currentCodes[accumulatedLength][codeLength]) {
										accumulatedLength = (accumulatedLength << 1) | (1 & (currentByte >>> bitPosition--));
										if (bitPosition < 0) {
											bitPosition = 7;
											currentByte = readByte(byteOffset++);
										}
										codeLength++;
									}
									firstRun += nextCode;
									if (nextCode < 64) {
										break;
									}
									accumulatedLength = 0;
									codeLength = 0;
								}
							} else {
								firstRun += code;
							}
							int secondBits = 0;
							int secondLength = 0;
							// Widths skipped by earlier pass codes are folded into this run, since
							// pass mode emits no run of its own.
							runLengths[currentRun++] = passLength + firstRun;
							lineTotal += runLengths[currentRun - 1];
							passLength = 0;
							runWidth += firstRun;
							changeCount += 1;
							currentRow2[changeCount] = runWidth;
							blackColor = !blackColor;
							int secondRun = 0;
							if (!blackColor) {
								maxBits = whiteBits;
								currentCodes = whiteCodes;
							} else {
								maxBits = blackBits;
								currentCodes = blackCodes;
							}
							while (secondLength < maxBits) {
								secondBits = (secondBits << 1) | (1 & (currentByte >>> bitPosition--));
								if (bitPosition < 0) {
									bitPosition = 7;
									currentByte = readByte(byteOffset++);
								}
								secondLength++;
							}
							code = currentCodes[secondBits][secondLength];
							if (code == CodeTables.INCOMPLETE || code >= 64) {
								if (code != CodeTables.INCOMPLETE) {
									secondRun += code;
								}
								while (true) {
									short nextCode;
									for (nextCode = CodeTables.INCOMPLETE; nextCode == CodeTables.INCOMPLETE; nextCode = currentCodes[secondBits][secondLength]) {
										secondBits = (secondBits << 1) | (1 & (currentByte >>> bitPosition--));
										if (bitPosition < 0) {
											bitPosition = 7;
											currentByte = readByte(byteOffset++);
										}
										secondLength++;
									}
									secondRun += nextCode;
									if (nextCode < 64) {
										break;
									}
									secondBits = 0;
									secondLength = 0;
								}
							} else {
								secondRun += code;
							}
							accumulatedLength = 0; 
							codeLength = 0;
							runLengths[currentRun++] = secondRun;
							lineTotal += runLengths[currentRun - 1];
							// After the second run, refIndex moves past reference changes at or
							// before the new position so b1 is ready for the next code.
							if (runWidth < lineWidth) {
								accumulatedLength = 0;
								codeLength = 0;
								runWidth += secondRun;
								blackColor = !blackColor;
								changeCount += 1;
								currentRow2[changeCount] = runWidth;
								if (runWidth < lineWidth) {
									while (referenceRow2[refIndex] <= runWidth && refIndex < refLimit) {
										refIndex += 2;
									}
								}
							}
						} else if (codeIndex == 0) {
							// Vertical 0: b1 is found by stepping refIndex by 2, keeping the same
							// parity and so the same colour of change, until the reference change
							// lies right of runWidth. The new change lands exactly on b1.
							if (changeCount > 0) {
								while (referenceRow2[refIndex] <= runWidth && refIndex < refLimit) {
									refIndex += 2;
								}
							}
							int target = referenceRow2[refIndex];
							runLengths[currentRun++] = passLength + (target - runWidth);
							lineTotal += runLengths[currentRun - 1];
							changeCount += 1;
							currentRow2[changeCount] = target;
							runWidth = target;
							// Once at the right edge the row is done and state is left for the
							// inner loop to stop. Otherwise the colour flips and refIndex moves
							// one slot to the change of the opposite colour.
							if (target < lineWidth) {
								passLength = 0;
								blackColor = !blackColor;
								if (referenceRow2[refIndex] > runWidth) {
									refIndex -= 1;
								} else {
									refIndex += 1;
								}
							}
						} else if (codeIndex == 4) {
							// pass mode
							int a0 = runWidth;
							// Pass mode: after finding b1, the next reference change b2 sets the
							// new position, and its width is added to passLength, not emitted as a
							// run.
							if (changeCount > 0) {
								while (referenceRow2[refIndex] <= runWidth && refIndex < refLimit) {
									refIndex += 2;
								}
							}
							refIndex += 1;
							int passWidth = referenceRow2[refIndex] - runWidth;
							passLength += passWidth;
							lineTotal += passWidth;
							runWidth += passWidth;
							refIndex += 1;
							// If b2 reaches the right edge, the position goes back to a0.
							if (runWidth >= lineWidth) {
								runWidth = a0;
							}
						} else if (codeIndex < 0) {
							// Vertical left: the change lands codeIndex pixels (1 to 3) left of
							// b1; for example, b1 at 40 with -2 puts it at 38.
							if (changeCount > 0) {
								while (referenceRow2[refIndex] <= runWidth && refIndex < refLimit) {
									refIndex += 2;
								}
							}
							int target = referenceRow2[refIndex] + codeIndex;
							runLengths[currentRun++] = passLength + (target - runWidth);
							lineTotal += runLengths[currentRun - 1];
							passLength = 0;
							changeCount += 1;
							currentRow2[changeCount] = target;
							runWidth = target;
							if (runWidth < lineWidth) {
								blackColor = !blackColor;
								if (referenceRow2[refIndex] > runWidth) {
									refIndex -= 1;
								} else {
									refIndex += 1;
								}
							}
						} else if (codeIndex == 19639) {
							/*
							 * The next bits indicate an extension mode which
							 * is not implemented in this decoder. This
							 * section checks the next bits for the
							 * uncompressed mode escape (0000001111) and
							 * reports an error if detected.
							 */
							errorMessage = "Optional uncompressed G4 extensions are not supported (please contact support@vendor.example for more information)";
							// Ends the range after this row and raises errorMessage as an
							// exception once cleanup finishes.
							rowNumber = endRow - 1; 
							break;
						} else if (codeIndex == 6) {
							// An unmatched 8-bit prefix stops decoding: setting rowNumber to
							// endRow-1 lets this row be written and then exits the outer loop.
							rowNumber = endRow - 1; 
							break;
						} else {
							// Remaining codes 1 to 3 are vertical right: the change lands
							// codeIndex pixels right of b1.
							if (changeCount > 0) {
								while (referenceRow2[refIndex] <= runWidth && refIndex < refLimit) {
									refIndex += 2;
								}
							}
							int target = referenceRow2[refIndex] + codeIndex;
							runLengths[currentRun++] = passLength + (target - runWidth);
							lineTotal += runLengths[currentRun - 1];
							changeCount += 1;
							currentRow2[changeCount] = target;
							runWidth = target;
							if (target < lineWidth) {
								passLength = 0;
								blackColor = !blackColor;
								if (referenceRow2[refIndex] > runWidth) {
									refIndex -= 1;
								} else {
									refIndex += 1;
								}
							}
						}
					}
				} catch (Exception e) {
					// A failure mid-row is swallowed, and the runs gathered so far are still
					// written below.
					if (verbose)
						e.printStackTrace();
				}  
				try {
					try {
						if (useFilter) {
							// A filter that transforms runs gets a 16-bit copy and returns a new
							// run array, which is copied back before writing.
							if (imageFilter.transformsRuns()) {
								if (lineWidth < 65535) {
									for (int i = 0; i < currentRun; i++) {
										shortRuns[i] = (short) (runLengths[i] & 0xFFFF); 
									}
									short[] tmpRuns = imageFilter.transformRuns(shortRuns, currentRun, rowNumber);
									int len = tmpRuns.length; 
									for (int i = 0; i < len; i++) {
										runLengths[i] = tmpRuns[i]; 
									}
									writer.writeFilteredLine(runLengths, len, rowNumber, 
										rowCounter, frameIndex, imageParams, imageFilter, true); 
								} else {
									// Runs above 65535 are split into 16-bit pieces with
									// zero-length runs between them to keep the colour order. For
									// 70000 this writes -1 (all 16 bits set), 0, then 4465.
									int runIndex = 0; 
									for (int i = 0; i < currentRun; i++) {
										if (runLengths[i] > 65535) {
											int bigValue = runLengths[i]; 
											short currentVal = -1;
											while (bigValue > 0) {
												shortRuns[runIndex++] = currentVal; 
												bigValue = bigValue - 65535; 
												if (bigValue > 0) {
													shortRuns[runIndex++] = 0; 
												}
												if (bigValue <= 65535) {
													currentVal = (short) (bigValue & 0xFFFF); 
												}
											}
										} else {
											shortRuns[runIndex++] = (short) (runLengths[i] & 0xFFFF); 
										}
									}
									short[] tmpRuns = imageFilter.transformRuns(shortRuns, currentRun, rowNumber);
									int len = tmpRuns.length; 
									for (int i = 0; i < len; i++) {
										runLengths[i] = tmpRuns[i]; 
									}
									writer.writeFilteredLine(runLengths, len, rowNumber, rowCounter, frameIndex, imageParams, imageFilter, true); 
								}
							} else {
									writer.writeFilteredLine(runLengths, currentRun, rowNumber, rowCounter, frameIndex, imageParams, imageFilter, true); 
							}						
						} else {
							// Without a filter the runs are narrowed to 16 bits; for widths of
							// 65535 or more, long runs are split as above.
							if (lineWidth < 65535) {
								for (int i = 0; i < currentRun; i++) {
									shortRuns[i] = (short) (runLengths[i] & 0xFFFF); 
								}
								writer.writeLine(shortRuns, currentRun, rowCounter, frameIndex, imageFilter, imageParams); 
							} else {
								int runIndex = 0; 
								for (int i = 0; i < currentRun; i++) {
									if (runLengths[i] > 65535) {
										int bigValue = runLengths[i]; 
										short currentVal = -1;
										while (bigValue > 0) {
											shortRuns[runIndex++] = currentVal; 
											bigValue = bigValue - 65535; 
											if (bigValue > 0) {
												shortRuns[runIndex++] = 0; 
											}
											if (bigValue <= 65535) {
												currentVal = (short) (bigValue & 0xFFFF); 
											}
										}
									} else {
										shortRuns[runIndex++] = (short) (runLengths[i] & 0xFFFF); 
									}
								}
								writer.writeLine(shortRuns, currentRun, rowCounter, frameIndex, imageFilter, imageParams); 
							}
						}
					} catch (Exception e) {
						e.printStackTrace(); 
					}
					// Clears the run count before the next row; in colour mode 1 a zero run is
					// added again below.
					currentRun = 0;
					try {
						if (listener != null && !imageParams.multiPart) {
							progressCountdown--;
							if (progressCountdown <= 0) {
								// The countdown decides when to check and the one-second gap
								// throttles messages. For example, row 150 of 300 sends "50".
								if (System.currentTimeMillis() - lastProgressTime > 1000) {
									lastProgressTime = System.currentTimeMillis();
									progressMessage.setText(100 * rowNumber / rows + "");
									listener.handleCommand(progressMessage);
								}
								progressCountdown = progressStep;
							}
						}
					} catch (Exception e) {
					}
					// Swaps the two change arrays: the row just decoded becomes the reference, and
					// the old reference is reused for the next row.
					prevLineIndex = curLineIndex;
					curLineIndex = 1 - curLineIndex;
					currentRow2 = changeRows[curLineIndex];
					referenceRow2 = changeRows[prevLineIndex];
					rowNumber++;
					this.rowCounter++; 
					rowCount++;
					lineTotal = 0;
					try {
						if (rowNumber < endRow) {
							// Resets the slots filled on the row before the last one; prevCount
							// then takes this row's change count so the new reference row can be
							// reset in turn.
							System.arraycopy(template, 0, currentRow2, 0, prevCount);
							currentRow2[0] = -1;
							this.prevCount = changeCount; 	
							if (Environment.usesColorMode() && imageParams.colorMode == 1) {
								runLengths[currentRun++] = 0; 
							}
						}
					} catch (Exception e) {
						e.printStackTrace(); 
					}
				} catch (Exception e) {
					if (verbose)
						e.printStackTrace();
				}
			}
			try {
				// Restores both change arrays to the template after the range, ready for the next
				// decodeRange call.
				System.arraycopy(template, 0, referenceRow2, 0, changeCount);
				System.arraycopy(template, 0, currentRow2, 0, this.prevCount);
			} catch (Exception e) {
			}
		} catch (Exception e) {
			AppUtil.logException(e);
		}  
		// Thrown only after the rows decoded so far have been written and the arrays reset.
		if (errorMessage != null) {
			throw new Exception(errorMessage);
		}
		// For multi-part images, progress is reported per part as 100*frameIndex/partCount, not
		// per row.
		if (imageParams.multiPart) {
			frameIndex++; 
			if (listener != null) {
				progressMessage.setText(100 * frameIndex / imageParams.partCount + "");
				listener.handleCommand(progressMessage);
			}
			return 0; 
		}
		return rowNumber - currentRow; 
	}

	public void finalize() {
	}
}
