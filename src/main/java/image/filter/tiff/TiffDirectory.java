/*
 * Stores a directory's tags in three hashtables keyed by the tag number written as a decimal
 * string: a main set, a pending set and an extra set. Each put replaces any entry with the same
 * number, and each clear drops its table to null so that the next put builds a new one.
 * flushExtraTags moves the extra set into the main set and then discards the extra set. getTags
 * returns the main set ordered by a local stable merge sort on the key strings. None of the tag
 * methods reads the remaining public fields.
 */
package image.filter.tiff;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ji.util.FeatureFlags;

public class TiffDirectory {
	/**
	 * Each table stays null until its first put, and lookups and counts on a null table return
	 * null or 0.
	 */
	private Hashtable tagTable = null,
		pendingTable   = null,
		extraTable     = null;
	public int firstIndex,
		entryCount;
	public boolean sorted = false,
	        ordered        = false,
	        closed         = false,
	        complete       = false,
	        modified       = false;
	public TiffSampleInfo samples[] = null;
	public Vector strips = null;
	public int stripIndex = 0;
	public boolean littleEndianFlag = true;
	public int rowCount = 0;
	public int columnCount = 0;
	public byte rawData[] = null;
	public long dataStart     = 0L,
	     dataEnd       = 0L,
	     offsetBase    = 0L,
	     lengthBase    = 0L,
	     totalLength   = 0L;
	public byte redData[][]   = null,
	     greenData[][] = null,
	     blueData[][]  = null;

	public TiffDirectory() {
		this.firstIndex = 0;
		this.entryCount = 0;
		this.sorted = false;
		this.ordered = false;
		this.closed = false;
		this.complete = false;
		this.modified = false;
		this.samples = null;
		this.offsetBase = 0L;
		this.lengthBase = 0L;
		this.totalLength = 0L;
		this.rawData = null;
		this.redData = null;
		this.greenData = null;
		this.blueData = null;
	}

	public
	final void putTag(TiffTag tiffTag) {
		if(tagTable == null) {
			tagTable = new Hashtable();
		}
		// A tag already stored under the same number is replaced, so a table holds at most one tag
		// per number.
		if(getTag(tiffTag.tag) != null) {
			tagTable.remove("".concat(String.valueOf(tiffTag.tag)));
		}
		tagTable.put("".concat(String.valueOf(tiffTag.tag)), tiffTag);
	}

	public
	final TiffTag getTag(int i) {
		if(tagTable != null) {
			return (TiffTag) tagTable.get("".concat(String.valueOf(i)));
		} else {
			return null;
		}
	}

	public
	final void removeTag(int i) {
		if(tagTable != null) {
			tagTable.remove("".concat(String.valueOf(i)));
		}
	}

	public
	final int tagCount() {
		if(tagTable != null) {
			return tagTable.size();
		} else {
			return 0;
		}
	}

	/**
	 * Keys are compared as text, not as numbers: keys "256", "1000" and "273" come back as 1000,
	 * 256, 273. Returns null when no table exists or when the sort throws, and a zero-length array
	 * when every tag has been removed.
	 */
	public final
	TiffTag[] getTags() {
		if(tagTable != null) {
			try {
				TiffTag tiffTags[] = new TiffTag[tagTable.size()];
				Enumeration enumeration = tagTable.keys();
				String s[] = new String[tagTable.size()];
				int i = 0;
				while(enumeration.hasMoreElements()) {
					s[i++] = (String) enumeration.nextElement();
				}
				sortStrings(s);
				for(int j = 0; j < s.length; j++) {
					tiffTags[j] = (TiffTag) tagTable.get(s[j]);
				}
				return tiffTags;
			}
			catch(Exception exception) {
				if(FeatureFlags.isEnabled(5)) {
					exception.printStackTrace();
				}
				return null;
			}
		}
		return null;
	}

	public static void sortStrings(String[] strings) throws CloneNotSupportedException {
		// Sorts in place: the clone serves as scratch space and the merged result lands in the
		// caller's array.
		mergeSort((String[]) strings.clone(), strings, 0, strings.length, 0);
	}

	// merge sort of src into dest; small ranges fall back to insertion sort
	private static void mergeSort(String[] src, String[] dest, int low, int high, int off) {
		int length = high - low;
		// Ranges shorter than 7 are insertion-sorted directly in dest, which works because src and
		// dest hold the same values in the range on entry.
		if(length < 7) {
			for(int i = low; i < high; i++) {
				for(int j = i; j > low && dest[j - 1].compareTo(dest[j]) > 0; j--) {
					swap(dest, j, j - 1);
				}
			}
			return;
		}
		int destLow = low;
		int destHigh = high;
		// off starts at 0 and negating 0 leaves it 0, so the source and destination ranges always
		// coincide.
		int srcLow = low + off;
		int srcHigh = high + off;
		int mid = (srcLow + srcHigh) >> 1;
		// The roles swap on recursion, so each half is sorted into src with dest as scratch.
		mergeSort(dest, src, srcLow, mid, -off);
		mergeSort(dest, src, mid, srcHigh, -off);
		// If the left half's last key is not above the right half's first key, the halves are
		// already in order and are copied as one block.
		if(src[mid - 1].compareTo(src[mid]) <= 0) {
			System.arraycopy(src, srcLow, dest, destLow, length);
			return;
		}
		int p = srcLow;
		int q = mid;
		for(int i = destLow; i < destHigh; i++) {
			// Takes from the right only when the left half is used up or its key is strictly
			// greater, so equal keys keep their order.
			if(q < srcHigh && (p >= mid || src[p].compareTo(src[q]) > 0)) {
				dest[i] = src[q++];
			} else {
				dest[i] = src[p++];
			}
		}
	}

	private static void swap(Object[] objects, int first, int second) {
		Object obj = objects[first];
		objects[first] = objects[second];
		objects[second] = obj;
	}

	public final void clearTags() {
		try {
			if(tagTable != null) {
				tagTable.clear();
				tagTable = null;
			}
		}
		catch(Exception exception) {
		}
	}

	public
	final void putPendingTag(TiffTag tiffTag) {
		if(pendingTable == null) {
			pendingTable = new Hashtable();
		}
		if(pendingTable.get("".concat(String.valueOf(tiffTag.tag))) != null) {
			pendingTable.remove("".concat(String.valueOf(tiffTag.tag)));
		}
		pendingTable.put("".concat(String.valueOf(tiffTag.tag)), tiffTag);
	}

	public
	final TiffTag getPendingTag(int i) {
		if(pendingTable != null) {
			return (TiffTag) pendingTable.get("".concat(String.valueOf(i)));
		} else {
			return null;
		}
	}

	public
	final int pendingTagCount() {
		if(pendingTable != null) {
			return pendingTable.size();
		} else {
			return 0;
		}
	}

	public final void clearPendingTags() {
		try {
			if(pendingTable != null) {
				pendingTable.clear();
				pendingTable = null;
			}
		}
		catch(Exception exception) {
		}
	}

	public
	final void putExtraTag(TiffTag tiffTag) {
		if(extraTable == null) {
			extraTable = new Hashtable();
		}
		if(getExtraTag(tiffTag.tag) != null) {
			extraTable.remove("".concat(String.valueOf(tiffTag.tag)));
		}
		extraTable.put("".concat(String.valueOf(tiffTag.tag)), tiffTag);
	}

	/**
	 * Extras overwrite main tags that have the same number, and the extra table is then set to
	 * null.
	 */
	public
	final void flushExtraTags() {
		if(extraTable != null) {
			for(Enumeration enumeration = extraTable.keys(); enumeration.hasMoreElements();) {
				Object obj = enumeration.nextElement();
				putTag((TiffTag) extraTable.get(obj));
			}
			clearExtraTags();
		}
	}

	private
	final TiffTag getExtraTag(int i) {
		if(extraTable != null) {
			return (TiffTag) extraTable.get("".concat(String.valueOf(i)));
		} else {
			return null;
		}
	}

	private
	final void clearExtraTags() {
		try {
			if(extraTable != null) {
				extraTable.clear();
				extraTable = null;
			}
		}
		catch(Exception exception) {
		}
	}

}
