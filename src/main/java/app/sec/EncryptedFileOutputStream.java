package app.sec;

import java.io.FileOutputStream;

import ji.util.AppUtil;
import ji.util.FeatureFlags;
import ji.util.StringUtil;

import netscape.security.PrivilegeManager;

/**
 * Output stream that writes through an encrypted file when the encryption features are
 * enabled and the key is usable, and otherwise through a plain FileOutputStream with the
 * Netcaster privilege enabled where needed.
 */
public class EncryptedFileOutputStream extends java.io.OutputStream
{
	FileOutputStream stream = null;
	boolean privileged = false;
	/**
	 * Static, so one failed enablePrivilege stops every instance of this class from trying again.
	 * This flag is not Environment.privilegeFailed, which the input stream and connector use.
	 */
	static boolean privilegeFailed = false;
	boolean encrypted = false;
	EncryptedRandomAccessFile cipherFile = null;
	String fileName = null;
	String key = null;

	private final void refreshPrivilege()
	{
		privileged = Environment.usesPrivilegeManager() && !Environment.isPrivilegeBypassed();
	}

	private final void openEncrypted(String fname, String key)
		throws Exception
	{
		// Can we even have this feature?
		if (!FeatureFlags.isEnabled(185) ||
			 !FeatureFlags.isEnabled(198))
			return;

		// Try to use the cipher
		if (cipherFile == null &&
			 StringUtil.hasValue(key) &&
			 AppUtil.isValidKey(key) == true)
		{
			// A cipher file that is not open after construction is closed and dropped below. Then
			// encrypted stays false and the constructor opens a plain FileOutputStream instead.
			cipherFile = new EncryptedRandomAccessFile(fname, "rw", key);

			// Did it fail to open?
			if (!cipherFile.isOpen())
			{
				cipherFile.close();
				cipherFile = null;
			}
			else
			{
				// Success!
				encrypted = true;
			}
		}
	}

	public EncryptedFileOutputStream(String fname, String key)
		throws Exception
	{
		this(fname, false, key);
	}

	public EncryptedFileOutputStream(String fname, boolean append, String key)
		throws Exception
	{
		this.fileName = fname;
		this.key = key;

		// Open encrypted first; as a FileOutputStream, it writes after the old data when appending
		// and starts the file empty otherwise
		openEncrypted(fname, key);
		if (encrypted && append)
			cipherFile.seek(cipherFile.length());
		else if (encrypted)
			cipherFile.truncate();

		// If we didn't open encrypted, open it plain.
		if (!encrypted)
		{
			// The privilege decision is made once here and reused by write, flush and close.
			refreshPrivilege();
			try
			{
				if (privileged && !privilegeFailed)
					PrivilegeManager.enablePrivilege("Netcaster");
			}
			catch (Exception e)
			{
				privilegeFailed = true;
			}

			// Open the real file
			if (append == false)
				stream = new FileOutputStream(fname);
			else
				stream = new FileOutputStream(fname, append);
		}
	}

	public final void write(int b)
		throws java.io.IOException
	{
		if (encrypted)
			cipherFile.write(b);
		else
		{
			try
			{
				// Netscape privileges last only while the method that enabled them runs, so each
				// call on the plain stream enables the privilege again.
				if (privileged && !privilegeFailed)
					PrivilegeManager.enablePrivilege("Netcaster");
			}
			catch (Exception e)
			{
				// A failure is swallowed and the write still goes ahead.
				privilegeFailed = true;
			}
			stream.write(b);
		}
	}

	public final void write(byte b[])
		throws java.io.IOException
	{
		if (encrypted)
			cipherFile.write(b, 0, b.length, false);
		else
		{
			try
			{
				if (privileged && !privilegeFailed)
					PrivilegeManager.enablePrivilege("Netcaster");
			}
			catch (Exception e)
			{
				privilegeFailed = true;
			}
			stream.write(b);
		}
	}

	public final void write(byte b[], int off, int len)
		throws java.io.IOException
	{
		if (encrypted)
			cipherFile.write(b, off, len, false);
		else
		{
			try
			{
				if (privileged && !privilegeFailed)
					PrivilegeManager.enablePrivilege("Netcaster");
			}
			catch (Exception e)
			{
				privilegeFailed = true;
			}
			stream.write(b, off, len);
		}
	}

	/**
	 * Only the plain stream is flushed; encrypted output gets no flush call here.
	 */
	public final void flush()
		throws java.io.IOException
	{
		// Plain storage?
		if (!encrypted)
		{
			// Flush the data
			try
			{
				if (privileged && !privilegeFailed)
					PrivilegeManager.enablePrivilege("Netcaster");
			}
			catch (Exception e)
			{
				privilegeFailed = true;
			}
			stream.flush();
		}
	}

	public final void close()
		throws java.io.IOException
	{
		// Close it using the appropriate mechanism
		if (encrypted && cipherFile != null)
			cipherFile.close();
		else
		{
			try
			{
				if (privileged && !privilegeFailed)
					PrivilegeManager.enablePrivilege("Netcaster");
			}
			catch (Exception e)
			{
				privilegeFailed = true;
			}
			stream.close();
		}

		// Clear state
		this.key = null;
		this.fileName = null;
	}

	protected void finalize()
		throws java.io.IOException
	{
		// Flush comes before close so buffered plain output reaches the file when the stream is
		// collected unclosed.
		flush();
		close();
	}

}
