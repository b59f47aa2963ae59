/*
 * TIFF tag numbers in ascending order, the order a TIFF directory sorts its entries in. typeSizes
 * gives the bytes per value of each field type, indexed by the type's code; code 0 is not a TIFF
 * type, so its size is 0. tagIds lists the tags that have a display name.
 */
package image.filter.tiff;

/**
 * TIFF tag numbers and field types.
 */
public class TiffConstants {

	public static final int NEW_SUBFILE_TYPE = 254;
	public static final int IMAGE_WIDTH = 256;
	public static final int IMAGE_LENGTH = 257;
	public static final int BITS_PER_SAMPLE = 258;
	public static final int COMPRESSION = 259;
	public static final int PHOTOMETRIC = 262;
	public static final int FILL_ORDER = 266;
	public static final int IMAGE_DESCRIPTION = 270;
	/**
	 * Strip offsets and strip byte counts are read as pairs: entry i of each describes strip i.
	 */
	public static final int STRIP_OFFSETS = 273;
	public static final int ORIENTATION = 274;
	public static final int SAMPLES_PER_PIXEL = 277;
	public static final int ROWS_PER_STRIP = 278;
	public static final int STRIP_BYTE_COUNTS = 279;
	public static final int X_RESOLUTION = 282;
	public static final int Y_RESOLUTION = 283;
	public static final int PLANAR_CONFIG = 284;
	public static final int PAGE_NAME = 285;
	/**
	 * Options for the CCITT Group 3 and Group 4 fax compressions.
	 */
	public static final int T4_OPTIONS = 292;
	public static final int T6_OPTIONS = 293;
	public static final int RESOLUTION_UNIT = 296;
	public static final int PREDICTOR = 317;
	public static final int COLOR_MAP = 320;
	public static final int TILE_WIDTH = 322;
	public static final int TILE_LENGTH = 323;
	/**
	 * A tiled image uses tile offsets and tile byte counts in place of the strip ones, and entry i
	 * of each describes tile i.
	 */
	public static final int TILE_OFFSETS = 324;
	public static final int TILE_BYTE_COUNTS = 325;
	public static final int EXTRA_SAMPLES = 338;
	public static final int SAMPLE_FORMAT = 339;

	/** Field types: BYTE, ASCII, SHORT, LONG, RATIONAL, SBYTE, UNDEFINED, SSHORT, SLONG, SRATIONAL, FLOAT, DOUBLE. */
	public static final int[] typeSizes = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};

	/**
	 * The tags that have a name in the message table: entry n is named by text 874 + n.
	 */
	public static final int[] tagIds = {
		254, 255, 256, 257, 258, 259, 262, 263, 264, 265, 266, 269, 270, 271, 272, 273,
		274, 277, 278, 279, 280, 281, 282, 283, 284, 285, 286, 287, 288, 289, 290, 291,
		292, 293, 296, 297, 301, 305, 306, 315, 316, 317, 318, 319, 320, 321, 322, 323,
		324, 325, 332, 333, 334, 336, 337, 338, 339, 340, 341, 342, 513, 514, 517, 518,
		519, 520, 521, 529, 531, 532, 33432
	};
}
