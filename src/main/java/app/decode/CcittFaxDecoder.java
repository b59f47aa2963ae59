/*
 * Decodes CCITT fax-coded bilevel image strips into run lengths and hands each finished line to a
 * LineWriter. start sets up buffers, reference lines and flags from DecodeParams. decodeRows then
 * calls decodeBlock, which reads the strip bytes and walks them bit by bit through the white and
 * black code tables; when a tag bit after an EOL asks for it, decodeBlock calls decodeG4Row to
 * decode a two-dimensional line. Both decoders share the bit-reader fields and the two refLines
 * rows, which take turns as current and reference line. When a pass yields too few rows,
 * decodeRows rewinds the scanline buffer and retries with another mix of EOL, alignment and
 * pass-mode flags.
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

public class CcittFaxDecoder {

    private boolean ignoreErrors = false;
    /**
     * Set once decodeRows reaches its last flag mode and never cleared, so later strips on this
     * instance keep the lenient, bounds-checked table lookups.
     */
    private boolean retried = false;

    private static CodeTables tables = null;
    /**
     * Shared by all instances, indexed as [bits read][value of those bits] to give a
     * two-dimensional mode code; built on first construction.
     */
    private static int[][] modeCodes = null;
    private static short[][] whiteCodes = null;
    private static short[][] blackCodes = null;
    /**
     * Table used for the next lookup; switched between white and black as the colour alternates.
     */
    private short[][] activeCodes = null;

    private ProgressListener progress = null;
    private DocumentCommand progressEvent = null;

    private DecodeParams params = null;
    private ByteSource input = null;

    /**
     * Runs of one line; sized in start at twice the width so a line that changes colour at every
     * pixel still fits.
     */
    private short[] runBuffer = null;
    private int[] lineBuffer = null;
    private byte[] dataBuffer = null;

    private boolean alignedEol = false;
    private boolean aborted = false;
    private boolean passMode = false;

    private int whiteBits = 0;
    private int blackBits = 0;
    private int progressStep = 0;
    private int lineWidth = 0;
    private int progressCountdown = 0;
    private ImageBuffer scanlineBuffer = null;
    private boolean eolRequired = false;
    private int lineIndex = 0;

    private Object context = null;
    private LineWriter lineWriter = new LineWriter();

    /**
     * Two change-position rows; curRefs fills one while refChanges reads the previous line from
     * the other, and prevSlot/curSlot swap them after each line.
     */
    private short[][] refLines = null;
    private int refLength = 0;
    private int refCount = 0;
    private short[] zeroRow = null;
    private int prevSlot = 0;
    private int curSlot = 1;
    private boolean wantsArray = false;
    private int byteIndex = 0;
    private int bitCount = 0;
    private int minCodeBits;
    private int pageHeight;
    private int lastRow;
    private boolean isWhite = true;
    private int row;
    private int colorSum = 0;
    private short runLength = 0;
    private int bitPos = 7;
    private int runCount = 0;
    private short code = 0;
    private int bits = 0;
    /**
     * Length collected by pass-mode codes; it is added to the next run written so passed pixels
     * are not lost.
     */
    private short accum = 0;
    /**
     * Index into refChanges of the b1 candidate; starts at 1 because index 0 holds the -1
     * sentinel.
     */
    private int refPos = 0;
    private int changeCount = 0;
    private int colour = 0;
    /**
     * Position a0 of the last colour change on the line being built.
     */
    private short changePos = 0;
    private short changeTarget = 0;
    private short[] curRefs;
    private short[] refChanges;
    private int startRow = 0;
    private int minRows = 0;
    private int dataLength = 0;
    private int currentByte = 0;
    private int rowsDone = 0;
    private int copyIndex = 0;
    private boolean endOfData = false;
    private String source = null;
    private int sentRows = 0;

    /**
     * Loads the static code tables on first use, so each later instance reuses them.
     */
    public CcittFaxDecoder(String source) throws Exception {

		this.source = source;

		if (tables == null) {
			tables = CodeTables.getInstance();
			whiteCodes = CodeTables.whiteTable.codes;
			blackCodes = CodeTables.blackTable.codes;
		}

		whiteBits = CodeTables.whiteCodeBits;
		blackBits = CodeTables.blackCodeBits;

		if (modeCodes == null) {
			// Cells left at 7 mean the bits read so far match no mode code yet, and decodeG4Row
			// keeps reading.
			modeCodes = new int[11][255];

			for (int i = 0; i < 11; i++) {
				for (int j = 0; j < 255; j++) {
					modeCodes[i][j] = 7;
				}
			}

			// A value of 6 is handled as EOL in decodeG4Row.
			for (int j = 0; j < 2; j++) {
				modeCodes[8][j] = 6;
			}

			for (int j = 8; j < 15; j++) {
				modeCodes[10][j] = 6;
			}

			// Worked lookups: bit 1 gives 0 (vertical, no offset), bits 011 give 1 and 010 give
			// -1, 0001 gives 4 (pass), and 001 gives 5 (horizontal).
			modeCodes[1][1] = 0;
			modeCodes[3][3] = 1;
			modeCodes[6][3] = 2;
			modeCodes[7][3] = 3;
			modeCodes[3][2] = -1;
			modeCodes[6][2] = -2;
			modeCodes[7][2] = -3;
			modeCodes[4][1] = 4;
			modeCodes[3][1] = 5;

			modeCodes[10][15] = 19639;            // uncompressed mode extensions
		}
	}

    /**
     * The flag is only checked at line ends in decodeBlock, so decoding stops after the current
     * line.
     */
    public final void abort() {
		if (Environment.isAbortAllowed()) {
			this.aborted = true;
		}
	}

    /**
     * Must run before decodeRows; it sizes every buffer from the effective width, where
     * overrideWidth replaces params.width when positive.
     */
    public final void start(ProgressListener progress, DecodeParams params, ImageBuffer scanlineBuffer,
							ByteSource input, DocumentReader docReader, Object context) throws Exception {

		this.context = context;
		this.lineWidth = params.width;

		this.lineWriter.begin(this.context, params, docReader, this.source);
		this.lineIndex = 0;

		if (params.overrideWidth > 0) {
			this.lineWidth = params.overrideWidth;
		}

		this.params = params;
		this.progress = progress;
		this.scanlineBuffer = scanlineBuffer;
		this.input = input;
		// When the scanline buffer takes int runs, lines are copied into lineBuffer before
		// writing.
		this.wantsArray = scanlineBuffer.usesIntRuns();

		eolRequired = alignedEol = endOfData = false;

		// Compression 2 forces the T.4 options path; other compressions clear passMode.
		if (params.compression == 2) {
			params.hasT4Options = true;
		} else {
			this.passMode = false;
		}

		if (params.hasT4Options) {

			if ((params.t4Options & 1) != 0) {
				eolRequired = true;
			} else {
				eolRequired = false;
			}

			// An options value with bit 1 set is refused with an exception.
			if ((params.t4Options & 2) > 0) {
				throw new Exception(AppUtil.getMessage(323, this.source));
			}

			if ((params.t4Options & 4) <= 0) {
				alignedEol = false;
			}
		} else {
			// Without T.4 options each line's EOL is treated as ending on a byte boundary.
			alignedEol = true;
		}

		int rows = params.height;
		int width = params.width;

		if (params.overrideWidth > 0) {
			width = params.overrideWidth;
		}

		if (params.overrideHeight > 0) {
			rows = params.overrideHeight;
		}

		// Progress fires every progressStep lines; for 300 rows fine progress gives max(20, 16) =
		// 20, and for 100 rows max(6, 16) = 16.
		if (AppUtil.coarseProgress()) {
			this.progressStep = Math.max((rows / 5), 10);
		} else {
			this.progressStep = Math.max((rows / 15), 16);
		}

		this.progressStep = Math.min(this.progressStep, params.height);
		this.progressCountdown = this.progressStep;
		// runBuffer is reallocated for every image, so a wider image never reuses a short buffer.
		this.runBuffer = new short[width * 2];

		if (this.wantsArray) {
			this.lineBuffer = new int[width];
		}

		// Room for a change at every pixel plus margin; width 1728 gives 3481 entries.
		refLength = (2 * width) + 25;
		zeroRow = new short[refLength];

		// Entries past index 0 hold the width, so an empty reference line reports every change at
		// the line end and b1 searches stop there.
		for (int i = 1; i < zeroRow.length; i++) {
			zeroRow[i] = (short) width;
		}

		refLines = new short[2][refLength];

		for (int i = 0; i < 2; i++) {
			System.arraycopy(zeroRow, 0, refLines[i], 0, refLength);
		}

		curSlot = 1;
		prevSlot = 0;

		// The progress event is created once per instance; under coarse single-page document
		// progress it is replaced by an event of another type.
		if (progress != null) {

			if (this.progressEvent == null) {
				this.progressEvent = new DocumentCommand(this, 4, "");
			}

			if (AppUtil.coarseProgress() && !params.multiPage && params.documentProgress) {
				this.progressEvent = new DocumentCommand(this, 23, "");
			}
		}

		this.aborted = false;
	}

    /**
     * Closes the writer and drops per-image references; start must be called again before another
     * decodeRows.
     */
    public final void finish() {

		this.lineWriter.end(this.context, this.params, this.progress, this.scanlineBuffer, this.wantsArray, this.source);

		this.params = null;
		this.progress = null;
		this.scanlineBuffer = null;
		this.input = null;
		this.dataBuffer = null;
		this.runBuffer = null;
		this.progressEvent = null;
	}

    /**
     * Decodes one strip and returns the row count from decodeBlock, or 0 for multi-page images,
     * where each call counts as one page.
     */
    public final int decodeRows(int rows, int offset, int length, int startRow) throws Exception {

		int result = 0;
		boolean done = false;

		if (params.overrideHeight > 0) {
			rows = params.overrideHeight;
		}

		int mode = 0;
		int mode_max = 10;

		boolean savedAlignedEol = this.alignedEol;
		boolean savedPassMode = this.passMode;

		// For rows = 100, a pass ends the loop once it writes 50 rows, and a failing pass counts
		// as finished once it has written 99.
		int almostAll = rows - 1;
		int halfRows = rows / 2;

		// Up to ten passes; each failed pass changes the flags below before the next try.
		while ((!done) && (mode < mode_max)) {

			try {

				rowsDone = 0;
				sentRows = 0;

				this.lineWriter.startPage(this.params, this.lineIndex);
				result = decodeBlock(rows, offset, length, startRow);

				// Half the rows is enough to accept the pass, so a strip with a damaged tail is
				// kept rather than retried.
				if (rowsDone >= halfRows) {
					done = true;
					endOfData = true;
					break;
				}
			} catch (Exception e) {
				AppUtil.handleException(e);

				// An exception close to the last row is treated as the natural end of the data.
				if (rowsDone >= almostAll) {
					endOfData = true;
				}

				if (endOfData) {
					break;
				}
			}

			// each retry decodes with another combination of flags
			switch (mode) {
				case 0:
					eolRequired = false;
					passMode = false;
					alignedEol = false;
					break;

				case 1:
					eolRequired = false;
					passMode = false;
					alignedEol = true;
					break;

				case 2:
					eolRequired = true;
					passMode = false;
					alignedEol = false;
					break;

				case 3:
					eolRequired = true;
					passMode = false;
					alignedEol = false;
					break;

				case 4:
					eolRequired = true;
					passMode = false;
					alignedEol = true;
					break;

				case 5:
					eolRequired = true;
					passMode = true;
					alignedEol = true;
					break;

				case 6:
					eolRequired = true;
					passMode = true;
					alignedEol = false;
					break;

				case 7:
					eolRequired = false;
					passMode = true;
					alignedEol = true;
					break;

				case 8:
					eolRequired = false;
					passMode = true;
					alignedEol = false;
					break;

				// The first time here retried is set and mode goes back to 0, so after the
				// increment the flags run through modes 1 to 9 once more with lenient lookups.
				case 9:

					if (!retried) {
						retried = true;
						mode = 0;
						eolRequired = false;
						passMode = false;
						alignedEol = false;
					}

					break;

				default:
					break;
			}

			mode++;

			// Discards the rows written by the failed pass before the next try.
			scanlineBuffer.resetRows(rowsDone);
		}

		// Page progress is 100 * lineIndex / pageCount, for example 25 after the third of twelve
		// pages.
		if (this.params.multiPage) {
			result = 0;
			this.lineIndex++;

			if (this.progress != null) {
				this.progressEvent.setValue("" + String.valueOf(100 * this.lineIndex / this.params.pageCount));
				this.progress.progressChanged(this.progressEvent);
			}
		}

		return result;
	}

    private final void appendPadding() {

		// adds a zero-length leading run when enabled and the photometric flag is 1
		if (Environment.padLeadingWhite() && params.photometric == 1) {
			runBuffer[runCount++] = 0;
		}
	}

    /**
     * Resets all line and bit-reader state, then reads length bytes from offset and decodes lines
     * until lastRow or the data runs out.
     */
    private final int decodeBlock(int rows, int offset, int length, int startRow) throws Exception {

		byteIndex = bitCount = 0;
		// One bit fewer than the shortest white code is read before the first lookup; the lookup
		// itself then decides whether more bits are needed.
		minCodeBits = whiteBits - 1;
		pageHeight = params.height;
		activeCodes = CodeTables.whiteTable.codes;
		lastRow = rows + startRow;
		isWhite = true;

		row = startRow;
		colorSum = 0;
		runLength = 0;
		bitPos = 7;
		runCount = 0;
		code = 0;
		bits = 0;
		accum = 0;
		refPos = 0;
		changeCount = 0;
		colour = 0;
		changePos = 0;
		changeTarget = 0;
		curRefs = refLines[curSlot];
		refChanges = refLines[prevSlot];
		this.startRow = startRow;
		minRows = rows;
		dataLength = length;
		int sum = 0;

		// Both reference rows start empty, so the first two-dimensional line is coded against an
		// all-white line.
		System.arraycopy(zeroRow, 0, refChanges, 0, refLength);
		System.arraycopy(zeroRow, 0, curRefs, 0, refLength);

		refChanges[0] = -1;
		curRefs[0] = -1;

		boolean firstRun = true;
		boolean limitRows = false;

		try {

			if (params.compression == 3) {
				limitRows = true;
			}

			byte b;
			changePos = accum = 0;
			refPos = 1;
			changePos = 0;
			colour = 0;
			activeCodes = whiteCodes;
			changeCount = 0;

			// dataBuffer is reused across strips and only reallocated when a strip is longer.
			if (dataBuffer == null) {
				dataBuffer = new byte[length];
			} else if (dataBuffer.length < length) {
				dataBuffer = null;
				dataBuffer = new byte[length];
			}

			this.input.seek(offset);
			this.input.read(dataBuffer, 0, length);
			currentByte = dataBuffer[byteIndex++];
			appendPadding();

			int end = length - 1;

			// Bits are read most significant first: bitPos runs from 7 down to 0, then the next
			// byte is loaded.
			while (row <= lastRow && byteIndex <= end) {

				while (bitCount < minCodeBits && byteIndex < length) {
					bits = (bits << 1) | (1 & (currentByte >>> bitPos--));

					if (bitPos < 0) {
						bitPos = 7;
						currentByte = dataBuffer[byteIndex++];
					}

					bitCount++;
				}

				if (byteIndex > end) {
					break;
				}

				// After a retry, values past the table's height leave the previous code in place
				// instead of indexing out of range.
				if (retried) {
					if (bits < activeCodes.length) code = activeCodes[bits][bitCount];
				} else {
					code = activeCodes[bits][bitCount];
				}

				// INCOMPLETE means more bits are needed; a code of 64 or more is a makeup length,
				// which is added before reading on until a terminating code below 64 completes the
				// run.
				if (code == CodeTables.INCOMPLETE || code >= 64) {

					if (code != CodeTables.INCOMPLETE) {
						runLength += code;
					}

					for (; ; ) {

						for (code = CodeTables.INCOMPLETE; code == CodeTables.INCOMPLETE && byteIndex < length; ) {

							bits = (bits << 1) | (1 & (currentByte >>> bitPos--));

							if (bitPos < 0) {
								bitPos = 7;
								currentByte = dataBuffer[byteIndex++];
							}

							bitCount++;

							if (retried) {

								// A value of 1 after more than 12 bits, a long run of zeros ending
								// in a one, is dropped and reading starts afresh.
								if (bitCount > 12 && bits == 1) {
									bitCount = 0;
									bits = 0;
									continue;
								}

								if (bits < activeCodes.length) {
									if (bitCount < activeCodes[bits].length) {
										code = activeCodes[bits][bitCount];
									}
								}
							} else {
								code = activeCodes[bits][bitCount];
							}
						}

						if (code == CodeTables.INCOMPLETE) {
							break;
						}

						if (code < 64) {
							runLength += code;
							break;
						}

						if (code == CodeTables.EOL) {                  // finished line
							break;
						}

						runLength += code;

						bits = 0;
						bitCount = 0;
					}
				} else {
					runLength += code;
				}

				// Reaching the final byte forces an EOL so the last line is still written.
				if ((byteIndex > end) || (byteIndex == end && bitPos == 0)) {
					code = CodeTables.EOL;
				}

				// In lenient mode a run that reaches the line width ends the line even without an
				// EOL.
				if (retried) {
					if (runLength >= lineWidth) {
						code = CodeTables.EOL;
					}
				}

				bits = 0;
				bitCount = 0;

				// A completed run is stored, its end position is recorded as a change for the next
				// line's reference, and the colour flips.
				if (code != CodeTables.EOL) {		// not end of line yet

					changePos += runLength;
					runBuffer[runCount++] = runLength;
					sum += runLength;
					curRefs[++changeCount] = changePos;

					isWhite = !isWhite;

					if (isWhite) {
						activeCodes = CodeTables.whiteTable.codes;
						minCodeBits = whiteBits - 1;
					} else {
						activeCodes = CodeTables.blackTable.codes;
						minCodeBits = blackBits - 1;
					}

					// Pass mode ends a line once its runs add up to the width; with width 1728,
					// runs of 1000 white and 728 black end it.
					if (passMode) {
						colorSum += runLength;

						if (colorSum == lineWidth) {
							code = CodeTables.EOL;
						}
					}

					runLength = 0;
				}

				if (code == CodeTables.EOL) {			// finished line marker

					// Pixel total of the line; zero marks an empty line.
					int bytes = sum + runLength;

					if (aborted) {
						break;
					}

					changePos = 0;

					if (progress != null && !params.multiPage) {

						--progressCountdown;

						if (progressCountdown == 0) {
							progressEvent.setValue("" + String.valueOf((100 * row / pageHeight)));
							progress.progressChanged(progressEvent);
							progressCountdown = progressStep;
						}
					}

					// Only an empty first line is dropped: the one a leading EOL ends. A stream
					// without EOLs (Modified Huffman) starts with a line of data.
					if ((firstRun && bytes <= 0) || (retried && bytes <= 0)) {
						firstRun = false;
					} else {

						// Both branches write the line; filtered runs come back as a new array,
						// whose length replaces runCount.
						if (wantsArray) {

							if (this.scanlineBuffer.needsRunFilter()) {
								short[] buffer = this.scanlineBuffer.filterRuns(runBuffer, runCount, row);

								int len = buffer.length;

								for (copyIndex = 0; copyIndex < len; copyIndex++)
									lineBuffer[copyIndex] = buffer[copyIndex];

								this.lineWriter.writeIntRuns(lineBuffer, len, row, sentRows, this.lineIndex, params, scanlineBuffer, true);
							} else {

								for (copyIndex = 0; copyIndex < runCount; copyIndex++)
									lineBuffer[copyIndex] = runBuffer[copyIndex];

								this.lineWriter.writeIntRuns(lineBuffer, runCount, row, sentRows, this.lineIndex, params, scanlineBuffer, true);
							}
						} else {
							this.lineWriter.writeRuns(runBuffer, runCount, sentRows, this.lineIndex, this.scanlineBuffer, params);
						}

						rowsDone++;
						sentRows++;
					}

					firstRun = false;

					// Only a line that stored run entries becomes the reference; the swap reuses
					// the slot two lines back.
					if (runCount > 0) {		// line has data
						prevSlot = curSlot;
						curSlot = 1 - curSlot;
						curRefs = refLines[curSlot];
						refChanges = refLines[prevSlot];

						if (row < lastRow) {
							// Clears just the refCount entries of the reused slot, the change
							// count saved for that line, then saves this line's count for the next
							// clear.
							System.arraycopy(zeroRow, 0, curRefs, 0, refCount);
							curRefs[0] = -1;
							refCount = changeCount;
						}
					}

					runCount = 0;
					row++;
					sum = 0;
					runLength = 0;
					colorSum = 0;
					changePos = 0;
					accum = 0;
					refPos = 1;
					changePos = 0;
					colour = 0;
					activeCodes = whiteCodes;
					changeCount = 0;

					// On a byte-aligned EOL the rest of the current byte is skipped; with bitPos 3
					// that drops bits 3 to 0.
					if (alignedEol) {

						if (bitPos != 7 && row < lastRow) {
							currentByte = dataBuffer[byteIndex++];
							bitPos = 7;
						}
					} else if (eolRequired) {

						// Reads the one tag bit that follows the EOL: 0 selects two-dimensional
						// coding for the next line, 1 keeps one-dimensional coding.
						b = (byte) (1 & (currentByte >>> bitPos--));

						if (bitPos < 0) {
							bitPos = 7;
							currentByte = dataBuffer[byteIndex++];
						}

						if (b == 0) {                 // next row is 2D coded
							b = 0;

							// The two-dimensional line is only decoded while fewer than minRows
							// rows are written; its state is then reset for the following
							// one-dimensional line.
							if (rowsDone < minRows) {
								decodeG4Row();
							}

							firstRun = true;
							runCount = 0;
							runLength = 0;
							colorSum = 0;
							refPos = 1;
							changePos = 0;
							colour = 0;
							activeCodes = whiteCodes;
							changeCount = 0;
						}
					}

					isWhite = true;
					minCodeBits = whiteBits - 1;
					activeCodes = CodeTables.whiteTable.codes;
					appendPadding();

					// For compression 3 decoding stops once the requested number of rows is sent,
					// even if data remains.
					if (limitRows && (sentRows >= rows)) {
						rowsDone = (row - startRow);
						break;
					}
				}
			}
		} catch (Exception e) {
			throw e;
		}

		return row - startRow;
	}

    /**
     * Decodes one two-dimensional line against refChanges, writes it and swaps the reference rows;
     * reads modes bit by bit through modeCodes until a0 passes the width.
     */
    private final void decodeG4Row() throws Exception {

		String errorMsg = null;

		try {
			accum = 0;
			refPos = 1;
			changePos = 0;
			colour = 0;
			bitCount = 0;
			bits = 0;
			minCodeBits = whiteBits;
			activeCodes = whiteCodes;
			changeCount = 0;
			runCount = 0;
			appendPadding();

			// changePos is a0; the loop ends when a change reaches or passes the line width, or
			// when EOL or an extension breaks out.
			while (changePos < lineWidth) {

				bits = (bits << 1) | (1 & (currentByte >>> bitPos--));

				if (bitPos < 0) {
					bitPos = 7;
					currentByte = dataBuffer[byteIndex++];
				}

				bitCount++;
				// Bits accumulate until the pair (bitCount, bits) names a mode; 7 means not yet.
				int mode = modeCodes[bitCount][bits];

				if (mode == 7) {
					continue;
				}

				bitCount = 0;
				bits = 0;

				if (mode == 5) {				// horizontal mode

					if (colour == 0) {
						minCodeBits = whiteBits ;
						activeCodes = whiteCodes ;
					} else {
						minCodeBits = blackBits ;
						activeCodes = blackCodes ;
					}

					runLength = 0;

					while (bitCount < minCodeBits) {
						bits = (bits << 1) | (1 & (currentByte >>> bitPos--));

						if (bitPos < 0) {
							bitPos = 7;
							currentByte = dataBuffer[byteIndex++];
						}

						bitCount++;
					}
						code = activeCodes[bits][bitCount];

					if (code == CodeTables.INCOMPLETE || code >= 64) {

						if (code != CodeTables.INCOMPLETE) {
							runLength += code;
						}

						for (; ; ) {

							for (code = CodeTables.INCOMPLETE; code == CodeTables.INCOMPLETE; ) {

								bits = (bits << 1) | (1 & (currentByte >>> bitPos--));

								if (bitPos < 0) {
									bitPos = 7;
									currentByte = dataBuffer[byteIndex++];
								}

								bitCount++;

								if (retried) {
									if (bits < activeCodes.length) code = activeCodes[bits][bitCount];
								} else {
									code = activeCodes[bits][bitCount];
								}
							}

							runLength += code;

							if (code < 64) {
								break;
							}

							bits = 0;
							bitCount = 0;
						} ;

					} else {
						runLength += code;
					}

					bits = 0;
					bitCount = 0;
					// The first horizontal run also carries any length collected by earlier pass
					// codes in accum.
					accum += runLength;
					runBuffer[runCount++] = accum;
					accum = 0;
					changePos += runLength;
					curRefs[++changeCount] = changePos;
					colour = 1 - colour;
					runLength = 0;

					if (colour == 0) {
						minCodeBits = whiteBits ;
						activeCodes = whiteCodes ;
					} else {
						minCodeBits = blackBits ;
						activeCodes = blackCodes ;
					}

					while (bitCount < minCodeBits) {
						bits = (bits << 1) | (1 & (currentByte >>> bitPos--));

						if (bitPos < 0) {
							bitPos = 7;
							currentByte = dataBuffer[byteIndex++];
						}

						bitCount++;
					}

					if (retried) {
						if (bits < activeCodes.length) code = activeCodes[bits][bitCount];
					} else {
						code = activeCodes[bits][bitCount];
					}

					if (code == CodeTables.INCOMPLETE || code >= 64) {

						if (code != CodeTables.INCOMPLETE) {
							runLength += code;
						}

						for (; ; ) {

							for (code = CodeTables.INCOMPLETE; code == CodeTables.INCOMPLETE; ) {

								bits = (bits << 1) | (1 & (currentByte >>> bitPos--));

								if (bitPos < 0) {
									bitPos = 7;
									currentByte = dataBuffer[byteIndex++];
								}

								bitCount++;

								if (retried) {
									if (bits < activeCodes.length) code = activeCodes[bits][bitCount];
								} else {
									code = activeCodes[bits][bitCount];
								}
							}

							runLength += code;

							if (code < 64) {
								break;
							}

							bits = 0;
							bitCount = 0;
						} ;

					} else {
						runLength += code;
					}

					bits = 0;
					bitCount = 0;
					runBuffer[runCount++] = runLength;

					// After the second run, b1 is moved past the new a0 so the next mode starts
					// from the right reference change.
					if (changePos < lineWidth) {
						bits = 0;
						bitCount = 0;
						changePos += runLength;
						colour = 1 - colour;
						curRefs[++changeCount] = changePos;

						if (changePos < lineWidth) {
							// Steps of two keep refPos on changes of the same parity, so b1 stays
							// on a change to the colour the code expects.
							while (refChanges[refPos] <= changePos) {

								if (refPos < refLength) {
									refPos += 2;
								} else {
									break;
								}
							}
						}
					}
				} else if (mode == 0) {			// vertical, no offset

					// b1 only needs searching once this line has a change; on the first code
					// refPos 1 is already the first reference change.
					if (changeCount > 0) {
						while (refChanges[refPos] <= changePos) {

							if (refPos < refLength) {
								refPos += 2;
							} else {
								break;
							}
						}
					}

					// Vertical zero sets a1 to b1; with a0 = 10, b1 = 25 and accum 0 the run is
					// 15.
					changeTarget = refChanges[refPos];

					runBuffer[runCount++] = (short) (accum + (changeTarget - changePos));
					curRefs[++changeCount] = changeTarget;
					changePos = changeTarget;

					if (changeTarget < lineWidth) {
						accum = 0;
						colour = 1 - colour;

						// refPos moves by one to switch parity to the new colour, back when b1
						// still lies right of a0.
						if (refChanges[refPos] > changePos) {
							refPos--;
						} else {
							refPos++;
						}
					}
				} else if (mode == 4) {			// pass mode

					// Pass mode moves a0 to b2 without ending the run; with a0 = 10 and b2 = 40,
					// accum gains 30 and a0 becomes 40.
					if (changeCount > 0) {
						while (refChanges[refPos] <= changePos) {

							if (refPos < refLength) {
								refPos += 2;
							} else {
								break;
							}
						}
					}

					// b2 is the change right after b1.
					refPos++;

					runLength = (short) (refChanges[refPos] - changePos);

					accum += runLength;
					changePos += runLength;
					refPos++;
				} else if (mode < 0) {			// vertical code

					if (changeCount > 0) {
						while (refChanges[refPos] <= changePos) {
							if (refPos < refLength) {
								refPos += 2;
							} else {
								break;
							}
						}
					}

					// Negative modes place a1 left of b1: with b1 = 25 and mode -2, a1 is 23, a
					// run of 13 from a0 = 10.
					changeTarget = (short) (refChanges[refPos] + mode);

					runBuffer[runCount++] = (short) (accum + (changeTarget - changePos));
					accum = 0;
					curRefs[++changeCount] = changeTarget;
					changePos = changeTarget;

					if (changePos < lineWidth) {
						colour = 1 - colour;

						if (refChanges[refPos] > changePos) {
							refPos--;
						} else {
							refPos++;
						}
					}
				} else {        // extensions, EOL and vertical right

					if (mode == 19639) {               // uncompressed mode extension
						errorMsg = "Uncompressed G4 extensions are not yet supported (please contact support@imaging.example for more information)";
						// Sets row to lastRow - 1, bringing decodeBlock's row loop near its limit,
						// and leaves the mode loop; the line decoded so far is still written.
						row = lastRow - 1;
						break;
					} else if (mode == 6) {       // EOL
						row = lastRow - 1;
						break;
					} else {						// vertical right

						if (changeCount > 0) {
							while (refChanges[refPos] <= changePos) {

								if (refPos < refLength) {
									refPos += 2;
								} else {
									break;
								}
							}
						}

						changeTarget = (short) (refChanges[refPos] + mode);
						runBuffer[runCount++] = (short) (accum + (changeTarget - changePos));
						curRefs[++changeCount] = changeTarget;
						changePos = changeTarget;

						if (changeTarget < lineWidth) {
							accum = 0;
							colour = 1 - colour;

							if (refChanges[refPos] > changePos) {
								refPos--;
							} else {
								refPos++;
							}
						}
					}
				}
			}

			// Writes the line the same way decodeBlock does, using the already advanced row.
			if (wantsArray) {

				if (this.scanlineBuffer.needsRunFilter()) {
					short[] buffer = this.scanlineBuffer.filterRuns(runBuffer, runCount, row);

					int len = buffer.length;

					for (copyIndex = 0; copyIndex < len; copyIndex++)
						lineBuffer[copyIndex] = buffer[copyIndex];

					this.lineWriter.writeIntRuns(lineBuffer, len, row, sentRows, this.lineIndex, params, scanlineBuffer, true);
				} else {

					for (copyIndex = 0; copyIndex < runCount; copyIndex++)
						lineBuffer[copyIndex] = runBuffer[copyIndex];

					this.lineWriter.writeIntRuns(lineBuffer, runCount, row, sentRows, this.lineIndex, params, scanlineBuffer, true);
				}
			} else {
				this.lineWriter.writeRuns(runBuffer, runCount, sentRows, this.lineIndex, this.scanlineBuffer, params);
			}

			sentRows++;
			rowsDone++;
			runCount = 0;

			if (progress != null && !params.multiPage) {
				this.progressCountdown--;

				if (this.progressCountdown <= 0) {
					this.progressEvent.setValue("" + String.valueOf((100 * row / params.height)));
					this.progress.progressChanged(this.progressEvent);
					this.progressCountdown = this.progressStep;
				}
			}

			// Swaps the slots whatever was decoded, so this line becomes the reference for the
			// next.
			prevSlot = curSlot;
			curSlot = 1 - curSlot;
			curRefs = refLines[curSlot];
			refChanges = refLines[prevSlot];

			// Clears the reused slot only while rows remain, as decodeBlock does.
			if (row + 1 < lastRow) {
				System.arraycopy(zeroRow, 0, curRefs, 0, refCount);
				curRefs[0] = -1;
				refCount = changeCount;
			}

		} catch (Exception e) {
		}

		// Any exception inside the try, such as reading past dataBuffer, ends the line without
		// writing it or swapping references; only errorMsg reaches the caller.
		if (errorMsg != null) {
			throw new Exception(errorMsg);
		}
	}

}
