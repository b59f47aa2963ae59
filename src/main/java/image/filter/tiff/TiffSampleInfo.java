/*
 * Holds per-sample bit depth, format, count, label and flags, which start at zero or null.
 */
package image.filter.tiff;

public class TiffSampleInfo {
	public int bitsPerSample;
	public int sampleFormat;
	public int sampleCount;
	public String label;
	public int flags;

	public TiffSampleInfo() {
		bitsPerSample = 0;
		sampleFormat = 0;
		sampleCount = 0;
		label = null;
		flags = 0;
	}

}
