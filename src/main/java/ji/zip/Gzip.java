package ji.zip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip compression of whole byte arrays (annotation data sent or saved compressed).
 */
public class Gzip
{
	public static byte[] compress(byte[] data) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length / 2));
		GZIPOutputStream gz = new GZIPOutputStream(out);
		gz.write(data);
		gz.close();
		return out.toByteArray();
	}
}
