package app.sec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A file whose contents are stored encrypted under a key, readable and writable at any
 * position like a RandomAccessFile.
 * <p>
 * The file starts with a header: the four bytes "JIEF" and a 16-byte random starting counter.
 * The data follows, XORed with an AES counter-mode key stream (key: SHA-256 of the key text;
 * block n of the data uses the starting counter plus n), so any byte can be read or rewritten
 * on its own. Positions, lengths and seeks count data bytes only.
 * <p>
 * A file that cannot be opened, or (read-only) one without the header, leaves the object
 * closed: {@link #isOpen()} tells the caller to use the file as a plain one.
 */
public class EncryptedRandomAccessFile
{
	static final byte[] MAGIC = { 'J', 'I', 'E', 'F' };
	static final int HEADER = MAGIC.length + 16;

	private RandomAccessFile file = null;
	private Cipher cipher = null;
	private final byte[] counter0 = new byte[16];
	/** Data position. */
	private long pos = 0;
	/** Key stream of the block last used. */
	private final byte[] stream = new byte[16];
	private long streamBlock = -1;

	/**
	 * @param name file name
	 * @param mode "r" or "rw" as for RandomAccessFile ("rw" creates the file)
	 * @param key key text
	 */
	public EncryptedRandomAccessFile(String name, String mode, String key)
	{
		try
		{
			byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
			cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"));
			if ("r".equals(mode) && !new File(name).isFile())
				return;
			file = new RandomAccessFile(name, mode);
			if (file.length() == 0 && !"r".equals(mode))
				writeHeader();
			else if (!readHeader())
			{
				file.close();
				file = null;
			}
		}
		catch (Exception e)
		{
			try
			{
				if (file != null)
					file.close();
			}
			catch (IOException ignored)
			{
			}
			file = null;
		}
	}

	/** Writes the header with a new random starting counter at the file pointer. */
	private void writeHeader() throws IOException
	{
		new SecureRandom().nextBytes(counter0);
		file.write(MAGIC);
		file.write(counter0);
	}

	private boolean readHeader() throws IOException
	{
		if (file.length() < HEADER)
			return false;
		byte[] magic = new byte[MAGIC.length];
		file.seek(0);
		file.readFully(magic);
		for (int i = 0; i < MAGIC.length; i++)
			if (magic[i] != MAGIC[i])
				return false;
		file.readFully(counter0);
		return true;
	}

	public boolean isOpen()
	{
		return file != null;
	}

	/** The key stream byte for data position p. */
	private byte streamByte(long p) throws IOException
	{
		long block = p >>> 4;
		if (block != streamBlock)
		{
			byte[] ctr = counter0.clone();
			long add = block;
			// 128-bit big-endian addition of the block number
			for (int i = 15; i >= 0 && add != 0; i--)
			{
				long sum = (ctr[i] & 0xff) + (add & 0xff);
				ctr[i] = (byte) sum;
				add = (add >>> 8) + (sum >>> 8);
			}
			try
			{
				cipher.doFinal(ctr, 0, 16, stream, 0);
			}
			catch (Exception e)
			{
				throw new IOException(e.toString());
			}
			streamBlock = block;
		}
		return stream[(int) (p & 15)];
	}

	private void check() throws IOException
	{
		if (file == null)
			throw new IOException("Encrypted file not open");
	}

	/** The next data byte, or -1 at the end. */
	public int read() throws IOException
	{
		check();
		file.seek(HEADER + pos);
		int b = file.read();
		if (b < 0)
			return -1;
		b = (b ^ streamByte(pos)) & 0xff;
		pos++;
		return b;
	}

	/** Reads up to len data bytes; -1 at the end. */
	public int read(byte[] b, int off, int len) throws IOException
	{
		check();
		file.seek(HEADER + pos);
		int n = file.read(b, off, len);
		if (n <= 0)
			return n;
		for (int i = 0; i < n; i++)
			b[off + i] ^= streamByte(pos + i);
		pos += n;
		return n;
	}

	public void write(int b) throws IOException
	{
		check();
		file.seek(HEADER + pos);
		file.write((b ^ streamByte(pos)) & 0xff);
		pos++;
	}

	/**
	 * Writes len data bytes at the current position.
	 *
	 * @param sync also force them to the storage device
	 */
	public void write(byte[] b, int off, int len, boolean sync) throws IOException
	{
		check();
		byte[] enc = new byte[len];
		for (int i = 0; i < len; i++)
			enc[i] = (byte) (b[off + i] ^ streamByte(pos + i));
		file.seek(HEADER + pos);
		file.write(enc);
		pos += len;
		if (sync)
			file.getFD().sync();
	}

	public void seek(long p) throws IOException
	{
		check();
		pos = Math.max(0, p);
	}

	public long getFilePointer() throws IOException
	{
		check();
		return pos;
	}

	/** Number of data bytes. */
	public long length() throws IOException
	{
		check();
		return Math.max(0, file.length() - HEADER);
	}

	/**
	 * Cuts the data to none. The header gets a new random starting counter, so the data written
	 * next is not XORed with the key stream the old data used.
	 */
	public void truncate() throws IOException
	{
		check();
		file.setLength(0);
		file.seek(0);
		writeHeader();
		streamBlock = -1;
		pos = 0;
	}

	/** Closes the file; closing a closed one does nothing. */
	public void close() throws IOException
	{
		RandomAccessFile f = file;
		file = null;
		if (f != null)
			f.close();
	}
}
