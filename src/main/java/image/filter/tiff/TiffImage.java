/*
 * Holds a TIFF image's header values, per-sample info, strip and tile buffers, colour map and
 * directory list as public fields that other code fills in. The constructor installs one default
 * TiffSampleInfo, so sampleInfos has one entry right after construction. copy builds a new
 * TiffImage, copies each listed scalar, and gives the copy fresh arrays for the strip, tile,
 * alpha, colour map, strip byte count and strip offset data. It rebuilds the sample infos and
 * directories field by field. Arrays that are null in the source stay null in the copy.
 */
package image.filter.tiff;

public class TiffImage {
	public int imageWidth,
		imageHeight,
		samplesPerPixel;
	public TiffDirectory directories[] = null;
	public int photometric              = 0,
		compression             = 0;
	public long fileOffset             = 0L;
	public short colorMap[]             = null;
	public boolean bigEndian           = false;
	public int planarConfig            = 0,
		predictor               = 0;
	public boolean hasAlpha            = false;
	public int rowsPerStrip            = 0,
		orientation             = 0,
		resolutionUnit          = 0,
		sampleFormat            = 1,
		extraSamples            = 1,
		tileWidth               = 0,
		tileHeight              = 0,
		stripCount              = 0,
		tileCount               = 0,
		fillOrder               = 1;
	public int stripByteCounts[]        = null;
	public int planes                   = 1,
		startX                   = 0,
		startY                   = 0,
		endX                     = 0,
		endY                     = 0,
		startZ                   = 0,
		endZ                     = 0,
		pixelStride              = 0,
		lineStride               = 0;
	public byte stripData[][]           = null,
		tileData[][]            = null,
		alphaData[][]           = null;
	public int tileOffset               = 0,
		tileIndex               = 0;
	public byte rawBytes[]              = null;
	public int padding                  = 0;
	public TiffSampleInfo sampleInfos[] = null;
	public int stripOffsets[]           = null;
	public String description           = null;

	public
	TiffImage() {
		// The single default entry has all its fields at zero or null.
		sampleInfos = (new TiffSampleInfo[1]);
		sampleInfos[0] = new TiffSampleInfo();
	}

	/**
	 * copy reads sampleInfos.length unconditionally, so it needs sampleInfos to be non-null.
	 */
	public TiffImage copy() {
		TiffImage tiffImage = new TiffImage();
		tiffImage.imageWidth = imageWidth;
		tiffImage.imageHeight = imageHeight;
		tiffImage.samplesPerPixel = samplesPerPixel;
		tiffImage.photometric = photometric;
		tiffImage.compression = compression;
		tiffImage.fileOffset = fileOffset;
		tiffImage.planarConfig = planarConfig;
		tiffImage.predictor = predictor;
		tiffImage.hasAlpha = hasAlpha;
		tiffImage.rowsPerStrip = rowsPerStrip;
		tiffImage.orientation = orientation;
		tiffImage.resolutionUnit = resolutionUnit;
		tiffImage.sampleFormat = sampleFormat;
		tiffImage.extraSamples = extraSamples;
		tiffImage.tileWidth = tileWidth;
		tiffImage.tileHeight = tileHeight;
		tiffImage.stripCount = stripCount;
		tiffImage.tileCount = tileCount;
		tiffImage.fillOrder = fillOrder;
		tiffImage.planes = planes;
		tiffImage.startX = startX;
		tiffImage.padding = padding;
		tiffImage.startY = startY;
		tiffImage.endX = endX;
		tiffImage.endY = endY;
		tiffImage.startZ = startZ;
		tiffImage.endZ = endZ;
		tiffImage.pixelStride = pixelStride;
		tiffImage.lineStride = lineStride;
		tiffImage.tileOffset = tileOffset;
		tiffImage.tileIndex = tileIndex;
		tiffImage.description = description;
		// Copied strip rows keep their own lengths; tile and alpha rows are sized from row 0.
		if(stripData != null) {
			tiffImage.stripData = new byte[stripData.length][];
			for(int i = 0; i < stripData.length; i++) {
				tiffImage.stripData[i] = new byte[stripData[i].length];
				for(int j = 0; j < stripData[i].length; j++) {
					tiffImage.stripData[i][j] = stripData[i][j];
				}
			}
		}
		if(tileData != null) {
			// For example, tile rows of 4, 4 and 2 bytes give a copy of three 4-byte rows in which
			// the last two bytes of the third row stay 0.
			tiffImage.tileData = new byte[tileData.length][tileData[0].length];
			for(int i = 0; i < tileData.length; i++) {
				for(int j = 0; j < tileData[i].length; j++) {
					tiffImage.tileData[i][j] = tileData[i][j];
				}
			}
		}
		if (alphaData != null) {
			tiffImage.alphaData = new byte[alphaData.length][alphaData[0].length];
			for (int i = 0; i < alphaData.length; i++) {
				for (int j = 0; j < alphaData[i].length; j++) {
					tiffImage.alphaData[i][j] = alphaData[i][j];
				}
			}
		}
		// Only bitsPerSample, sampleFormat and sampleCount are carried over, so label and flags
		// keep their constructor defaults of null and 0.
		tiffImage.sampleInfos = new TiffSampleInfo[sampleInfos.length];
		for(int i = 0; i < sampleInfos.length; i++) {
			tiffImage.sampleInfos[i] = new TiffSampleInfo();
			tiffImage.sampleInfos[i].bitsPerSample = sampleInfos[i].bitsPerSample;
			tiffImage.sampleInfos[i].sampleFormat = sampleInfos[i].sampleFormat;
			tiffImage.sampleInfos[i].sampleCount = sampleInfos[i].sampleCount;
		}
		if(directories != null) {
			tiffImage.directories = new TiffDirectory[directories.length];
			// Each copied directory gets only firstIndex and entryCount, and its tag tables, flags
			// and buffers start as they are after construction.
			for(int i = 0; i < directories.length; i++) {
				tiffImage.directories[i] = new TiffDirectory();
				tiffImage.directories[i].firstIndex = directories[i].firstIndex;
				tiffImage.directories[i].entryCount = directories[i].entryCount;
			}
		}
		if(colorMap != null) {
			tiffImage.colorMap = new short[colorMap.length];
			for(int i = 0; i < colorMap.length; i++) {
				tiffImage.colorMap[i] = colorMap[i];
			}
		}
		if(stripByteCounts != null) {
			tiffImage.stripByteCounts = new int[stripByteCounts.length];
			for(int i = 0; i < stripByteCounts.length; i++) {
				tiffImage.stripByteCounts[i] = stripByteCounts[i];
			}
		}
		if(stripOffsets != null) {
			tiffImage.stripOffsets = new int[stripOffsets.length];
			for(int i = 0; i < stripOffsets.length; i++) {
				tiffImage.stripOffsets[i] = stripOffsets[i];
			}
		}
		tiffImage.bigEndian = bigEndian;
		// rawBytes is assigned, not copied, so the two images share the same array.
		tiffImage.rawBytes = rawBytes;
		return tiffImage;
	}
}
