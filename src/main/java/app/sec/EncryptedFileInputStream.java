package app.sec;

import java.io.FileInputStream;

import ji.util.AppUtil;
import ji.util.FeatureFlags;
import ji.util.StringUtil;

import netscape.security.PrivilegeManager;

/**
 * Input stream that reads through an encrypted file when the encryption features are
 * enabled and the key is usable, and otherwise through a plain FileInputStream with the
 * Netcaster privilege enabled where needed.
 */
public class EncryptedFileInputStream extends java.io.InputStream
{
	FileInputStream stream = null;
	boolean privileged = false;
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
			// The file is opened read-only. If the cipher file is not open after construction, it
			// is dropped and the plain FileInputStream below is used.
			cipherFile = new EncryptedRandomAccessFile(fname, "r", key);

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


	public EncryptedFileInputStream(String fname, String key)
		throws Exception
	{
		super();
		this.fileName = fname;
		this.key = key;

		// Open encrypted first
		openEncrypted(fname, key);

		// If we didn't open encrypted, open it plain.
		if (!encrypted)
		{
			// The privilege decision is made once here and reused by every later read, skip,
			// available and close.
			refreshPrivilege();
			try
			{
				// A failure goes to Environment.privilegeFailed, which PrivilegedConnector shares.
				// After one failure, neither of them tries to enable the privilege again.
				if (privileged && !Environment.privilegeFailed)
					PrivilegeManager.enablePrivilege("Netcaster");
			}
			catch (Exception e)
			{
				Environment.privilegeFailed = true;
			}
			stream = new FileInputStream(fname);
		}
	}

	public final int read()
		throws java.io.IOException
	{
		// Cipher reads go straight through without enabling any privilege.
		if (encrypted)
			return cipherFile.read();

		// Plain storage
		try
		{
			if (privileged && !Environment.privilegeFailed)
				PrivilegeManager.enablePrivilege("Netcaster");
		}
		catch (Exception e)
		{
			Environment.privilegeFailed = true;
		}
		return stream.read();
	}

	public final int read(byte[] b)
		throws java.io.IOException
	{
		if (encrypted)
			return cipherFile.read(b, 0, b.length);

		// Plain storage
		try
		{
			if (privileged && !Environment.privilegeFailed)
				PrivilegeManager.enablePrivilege("Netcaster");
		}
		catch (Exception e)
		{
			Environment.privilegeFailed = true;
		}
		return stream.read(b);
	}

	public final int read(byte[] b, int off, int len)
		throws java.io.IOException
	{
		if (encrypted)
			return cipherFile.read(b, off, len);

		// Plain storage
		try
		{
			if (privileged && !Environment.privilegeFailed)
				PrivilegeManager.enablePrivilege("Netcaster");
		}
		catch (Exception e)
		{
			Environment.privilegeFailed = true;
		}
		return stream.read(b, off, len);
	}

	public final long skip(long n)
		throws java.io.IOException
	{
		if (encrypted)
		{
			// Get the current offset
			long off = cipherFile.getFilePointer();

			// Move past the skipped bytes
			cipherFile.seek(off+n);

			// Return the number of bytes skipped...
			return (int) (cipherFile.getFilePointer() - off);
		}

		// Plain storage
		try
		{
			if (privileged && !Environment.privilegeFailed)
				PrivilegeManager.enablePrivilege("Netcaster");
		}
		catch (Exception e)
		{
			Environment.privilegeFailed = true;
		}
		return stream.skip(n);
	}

	public final int available()
		throws java.io.IOException
	{
		if (encrypted)
		{
			// Get the available number of bytes
			return (int) ((cipherFile.length() - cipherFile.getFilePointer()));
		}

		// Plain storage
		try
		{
			if (privileged && !Environment.privilegeFailed)
				PrivilegeManager.enablePrivilege("Netcaster");
		}
		catch (Exception e)
		{
			Environment.privilegeFailed = true;
		}
		return stream.available();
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
				if (privileged && !Environment.privilegeFailed)
					PrivilegeManager.enablePrivilege("Netcaster");
			}
			catch (Exception e)
			{
				Environment.privilegeFailed = true;
			}
			stream.close();
		}

		// Clear values
		this.key = null;
		this.fileName = null;
	}

	protected void finalize()
		throws java.io.IOException
	{
		// Closing also clears the stored key and file name.
		close();
	}
}
