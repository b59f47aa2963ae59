package ji.encode;

import javax.imageio.ImageIO;

/**
 * Whether pages can be encoded for saving on this platform: that needs a TIFF image writer.
 */
public class EncodingSupport
{
	public static boolean isSaveSupported(Object document)
	{
		return ImageIO.getImageWritersByFormatName("tiff").hasNext();
	}
}
