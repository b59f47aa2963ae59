package ji.ext;

import ji.io.Log;
import ji.util.FeatureFlags;

/**
 * Loader for the native print accelerator: a Java wrapper class loaded by name and the platform
 * library it links. The library is a Windows DLL that is not part of this program, so loading
 * fails as it does on any host without it, and the caller prints through Java.
 */
public class PageInfo
{
	private final String tag;
	private Object library = null;

	public PageInfo(String tag)
	{
		this.tag = tag;
	}

	/**
	 * Loads the wrapper class and its native library.
	 *
	 * @param className wrapper class name
	 * @param loaderClass file of the wrapper's loader class (in a local install)
	 * @param wrapperClass file of the wrapper class (in a local install)
	 * @param resourceId message id for a failed load
	 * @param libName library file name on this platform
	 * @param libFile library file name to install
	 * @return the wrapper instance
	 * @throws Exception when the wrapper or its library cannot be loaded
	 */
	public Object loadLibrary(String className, String loaderClass, String wrapperClass, int resourceId,
			String libName, String libFile, Object document, Object engine, String tag, boolean install,
			Object listener) throws Exception
	{
		if (FeatureFlags.isEnabled(40))
			Log.debug(tag, "Native print: loading " + className + " / " + libName);
		String lib = libName;
		if (lib.toLowerCase().endsWith(".dll"))
			lib = lib.substring(0, lib.length() - 4);
		try
		{
			// The library is linked first; a host without it fails here.
			System.loadLibrary(lib);
			library = Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (Throwable t)
		{
			library = null;
			throw new Exception("Native print library " + libName + " not loaded: " + t);
		}
		return library;
	}

	/** Drops the loaded wrapper. */
	public void a()
	{
		library = null;
	}

	public void dispose()
	{
		library = null;
	}
}
