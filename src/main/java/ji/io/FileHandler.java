package ji.io;

import java.applet.Applet;

import ji.res.ProductInfo;

/**
 * The licence state of a viewer instance, and the start steps that go with it. No licence is
 * delivered with this build and none can be installed: the instance is unlicensed, holds no
 * licence name, owner or detail, accepts no access code, and its start steps install nothing.
 * Nothing here asks for a code, so the start does not prompt for one.
 */
public class FileHandler
{
    private final Applet applet;

    /**
     * @param appletMode not used
     * @param tag        not used
     */
    public FileHandler(boolean appletMode, Applet applet, String tag)
    {
        this.applet = applet;
    }

    // ---- licence

    public final boolean isUnlicensed()
    {
        return true;
    }

    /** No licence, so no trial either that could have run out. */
    public final boolean isTimedOut()
    {
        return false;
    }

    /** The licence summary, empty: no licence is held. */
    public final String getLicenseSummary()   { return ""; }
    public final String getLicenseName()      { return ""; }
    public final String getLicenseDetail()    { return ""; }
    /** The licence owner, null: no licence is held. */
    public final String getOwner()            { return null; }
    /** The check values a licence carries: none. */
    public final Object getCheckValue()       { return null; }
    public final Object getSecondCheckValue() { return null; }
    public final Object getPrimaryOption()    { return null; }
    public final Object getSecondaryOption()  { return null; }

    /** The start's licence status; see {@link #getLicenseSummary()}. */
    public final String getStatusText()
    {
        return getLicenseSummary();
    }

    /** The outcome of the start steps: none ran. */
    public final Object getResult()
    {
        return null;
    }

    /** No access code is asked for. */
    public final boolean needsAccessCode(Object owner)
    {
        return false;
    }

    /** No code unlocks anything: there is no key to check it against. */
    public final boolean acceptCode(String code)
    {
        return false;
    }

    public final boolean isDownloadMode()
    {
        return false;
    }

    /** No licence file is read, so none fails to load. */
    public final boolean hasLoadError()  { return false; }
    public final boolean isFileError()   { return false; }
    public final boolean isModified()    { return false; }

    /** There is no licence file to read again. */
    public final void update(String tag)
    {
    }

    /**
     * The start steps that would install a licence from the source, the path given with an access
     * code, or a downloaded licence; there is none to install.
     * @return the error of the step: null, none
     */
    public final String openDocument(Object source, Object owner, boolean flag, Object arg, boolean check)
    {
        return null;
    }

    public final String openPath(String path, Object owner)     { return null; }
    public final String processPath(String path, Object owner)  { return null; }

    // ---- program

    public final String getVersion()
    {
        return ProductInfo.getVersion(applet, true);
    }

    public final String getDescription()
    {
        return getVersion();
    }

    /** Nothing restricts saving, file access, antialiasing or prefetching. */
    public final boolean canWrite()              { return true; }
    public final boolean canWriteLocal()         { return true; }
    public final boolean isLocalAccessAllowed()  { return true; }
    public final boolean isRemoteAccessAllowed() { return true; }
    public final boolean allowsAntialias()       { return true; }
    public final boolean isPrefetchEnabled()     { return true; }
}
