/*
 * Describes one TIFF tag entry: its number, type, count, offsets, value and a cached display name.
 * lookupTagName maps three tag numbers to fixed text entries. It resolves every other number
 * through a shared ItemMap, which is filled on first use from TiffConstants.tagIds paired by index
 * with localized strings.
 */
package image.filter.tiff;

import ji.awt.ItemMap;
import ji.util.AppUtil;

public class TiffTag {
	public int  tag        = 0,
	     type       = 0,
	     count      = 0,
	     offset     = 0,
	     ifd        = 0,
	     valueOffset= 0,
	     valueLength= 0,
	     index      = 0;

	public double scale    = 0.0;
	public Object value    = null;
	static ItemMap tagNames = null;
	static
	String[]
	       tagNameStrings =
	       null;

	String name = null;

	public int position = 0;

	public boolean dirty = false;

	public String toString() {
		// Formats as tag-type/ifd, so tag 256 of type 3 in ifd 0 gives "256-3/0".
		return new StringBuffer(
			String.valueOf(tag)).append(
			"-").append(
			type).append(
			"/").append(
			ifd).
			toString();
	}

	public final String localizedName(String s) {
		// The name is looked up once and cached, so later calls ignore s even when it differs.
		if(this.name == null) {
			this.name = lookupTagName(tag, s);
		}

		return this.name;
	}

	public final static String lookupTagName(int tagId, String s) {
		String result = null;
		try {
			switch(tagId) {
				case 512:
					return AppUtil.text(1169, s);
				case 515:
					return AppUtil.text(1170, s);
				case 530:
					return AppUtil.text(1171, s);
				default:
					// build the tag number to name table on first use
					if (tagNames == null) {
						tagNames = new ItemMap("jiFilterTIFFTagNames");
						// The strings are fetched only while tagNameStrings is null, using s from
						// that first call, and the nth id in tagIds is paired with the nth string.
						if (tagNameStrings == null) {
							tagNameStrings = new String[TiffConstants.tagIds.length];
							for (int n = 0; n < tagNameStrings.length; ++n) {
								tagNameStrings[n] = AppUtil.text(874 + n, s);
							}
						}
						for (int n = 0; n < TiffConstants.tagIds.length; ++n) {
							try {
								tagNames.put("".concat(String.valueOf(TiffConstants.tagIds[n])), tagNameStrings[n]);
							}
							catch (Exception ex) {}
						}
					}
					result = (String) tagNames.get("".concat(String.valueOf(tagId)));
			}
		}
		catch (Exception ex2) {}
		// Returns null for numbers missing from the map and whenever a lookup throws.
		return result;
	}

	public TiffTag() {}

	public TiffTag(int tag) {
		this.tag = tag;
	}

	public TiffTag(int tag, int type, int ifd) {
		this.tag = tag;
		this.type = type;
		this.ifd = ifd;
	}

	public TiffTag(int tag, int type, Integer[] values) {
		this.tag = tag;
		this.type = type;
		this.value = values;
		// count follows the array length.
		this.count = values.length;
	}

	public TiffTag(int tag, int type, int first, int second, int third) {
		this.tag = tag;
		this.type = type;
		Integer[] ints = new Integer[3];
		ints[0] = new Integer(first);
		ints[1] = new Integer(second);
		ints[2] = new Integer(third);
		this.value = ints;
		this.count = 3;
	}

}
