package ji.secure;

import java.util.Hashtable;

/**
 * The applet parameters given encrypted in the encConfig parameter.
 * <p>
 * The encryption belongs to the product's configuration tool and its key is not part of this
 * program, so no encConfig text can be read here: construction fails as it does for an invalid
 * string, and the applet reports it (message 1010) and stops reading parameters.
 */
public class EncryptedParameters
{
	private final Hashtable values = new Hashtable();

	public EncryptedParameters(String data) throws Exception
	{
		if (data == null || data.length() == 0)
			throw new Exception("Encrypted parameter string empty");
		throw new Exception("Encrypted parameter string cannot be read without its key");
	}

	/** The decrypted value of a parameter, or null. */
	public String getParameter(String name)
	{
		return name == null ? null : (String) values.get(name.toLowerCase());
	}
}
