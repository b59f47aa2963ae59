/*
 * Keeps one Properties object per preferences path in a static table, so every PrefReader built
 * for the same path reads and writes the same values, and the file is loaded only the first time
 * that path is seen. Reads go through get and parse the stored text into the type asked for.
 * Writes go through put, which skips an unchanged value and otherwise sets it and calls save,
 * rewriting the whole file under the store's lock. reset reloads from disk, and apply merges many
 * values with a single save. Each public accessor is a thin wrapper that fixes one key and one
 * type.
 */
package ji.io;

import ji.util.Environment;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The user's preferences: a properties file, viewer.properties in the folder .jiviewer under the
 * user's home. Every reader of the same file shares one store; a changed value is written to the
 * file at once. A read answers the given default when nothing is stored or the stored text does
 * not parse. The owner argument of the accessors is not used.
 * <p>
 * The named accessors read and write one key each, e.g. readLinkPage/setLinkPage the key
 * "linkPage". Rectangles are stored as "x,y,width,height", points and sizes as "x,y", colours as
 * their RGB number.
 */
public class PrefReader
{
    /**
     * Maps String.valueOf(file) to the shared Properties; readers with no home folder all use the
     * key "null", so they share one store that is never written to disk.
     */
    private static final Hashtable stores = new Hashtable();

    /**
     * Used only as the log tag when loading or saving fails.
     */
    private final String tag;
    private final File file;
    /**
     * Shared with every reader of the same path; it is also the lock taken by put, save and reset.
     */
    private final Properties store;

    public PrefReader(String tag)
    {
        this.tag = tag;
        // A sandboxed applet may not read user.home: its preferences then live in memory only.
        String home = Environment.getValue("user.home");
        // With no home folder, file stays null: load then finds nothing and save returns at once,
        // so values live only in the shared store.
        this.file = home == null ? null : new File(new File(home, ".jiviewer"), "viewer.properties");
        // The lock on the static table makes the look-up and the first load one step, so two
        // readers created at the same moment cannot each load and register a store of their own.
        synchronized (stores)
        {
            Properties p = (Properties) stores.get(String.valueOf(file));
            if (p == null)
            {
                p = new Properties();
                // Loading before the put keeps other threads from seeing a half-filled store under
                // this key.
                load(p);
                stores.put(String.valueOf(file), p);
            }
            store = p;
        }
    }

    private void load(Properties p)
    {
        // A missing file, or a path that is a folder, leaves p as it was; for a new store that
        // means empty, so every read answers its default.
        if (file == null || !file.isFile())
            return;
        try
        {
            InputStream in = new FileInputStream(file);
            try
            {
                // Properties.load reads the standard properties format in ISO 8859-1 with escapes,
                // the same format that store writes back in save.
                p.load(in);
            }
            finally
            {
                // Closed in finally, so the file handle is released even when parsing fails.
                in.close();
            }
        }
        catch (IOException e)
        {
            // A failed read is only logged at debug level, and the reader goes on with whatever
            // the store holds.
            Log.debug(tag, "Preferences not read: " + e);
        }
    }

    /**
     * Writes the store to the file.
     */
    public final void save(boolean force, Object owner)
    {
        // force and owner are not read, and the whole store is written on each call; holding the
        // store lock keeps a put from another thread out while the pairs are written.
        synchronized (store)
        {
            if (file == null)
                return;
            try
            {
                File dir = file.getParentFile();
                // The .jiviewer folder is created on the first save; if mkdirs fails, opening the
                // stream throws and the failure is logged below.
                if (!dir.isDirectory())
                    dir.mkdirs();
                // FileOutputStream truncates the file, so afterwards it holds the full current
                // store rather than an appended change.
                OutputStream out = new FileOutputStream(file);
                try
                {
                    store.store(out, null);
                }
                finally
                {
                    out.close();
                }
            }
            catch (IOException e)
            {
                // Callers are not told of a failed save; the value stays in memory and reaches the
                // file with the next save that succeeds.
                Log.debug(tag, "Preferences not saved: " + e);
            }
        }
    }

    public final void close()
    {
        // Closing only saves; the reader and its shared store stay usable afterwards.
        save(true, null);
    }

    /**
     * Reads the file again; values changed since are replaced by the stored ones.
     */
    public final void reset()
    {
        synchronized (store)
        {
            // Clearing first drops keys that are no longer in the file; if the file is gone or
            // unreadable, the store ends empty and reads return their defaults. Nothing is saved
            // here, so the file is left as it is.
            store.clear();
            load(store);
        }
    }

    /**
     * Takes every key and value of source, a Map or a text of key=value lines, into the store.
     */
    public final void apply(Object source, Object owner) throws IOException
    {
        // A null source changes nothing and does not save.
        if (source == null)
            return;
        Properties values = new Properties();
        // A Map's entries are copied as they stand; any other object is read as properties text
        // through its toString, e.g. "zoom=150\nlinkPage=true" gives two pairs.
        if (source instanceof Map)
            values.putAll((Map) source);
        else
            values.load(new StringReader(source.toString()));
        synchronized (store)
        {
            for (Enumeration e = values.keys(); e.hasMoreElements();)
            {
                Object k = e.nextElement();
                // Keys and values are turned into text with String.valueOf, so a Map value of
                // Integer 3 is stored as "3" and later reads back through getInt.
                store.put(String.valueOf(k), String.valueOf(values.get(k)));
            }
        }
        // Unlike put, apply saves once after all values are in, and it saves even when none of
        // them changed.
        save(true, owner);
    }

    // ---- typed store

    private String get(String key)
    {
        // Not synchronized here: Properties is a Hashtable, whose getProperty takes its own lock.
        return store.getProperty(key);
    }

    private void put(String key, String value)
    {
        synchronized (store)
        {
            // value must not be null; an unchanged value returns before save, so calling a setter
            // again with the same value does not rewrite the file.
            if (value.equals(store.getProperty(key)))
                return;
            store.setProperty(key, value);
            // save takes the store lock again while this thread already holds it, which Java
            // monitors allow.
            save(true, null);
        }
    }

    public final boolean getBoolean(String key, boolean def, Object owner)
    {
        String v = get(key);
        // Case is ignored, so "TRUE" and "False" parse; any other text, such as "1" or "yes",
        // gives def.
        if ("true".equalsIgnoreCase(v))
            return true;
        if ("false".equalsIgnoreCase(v))
            return false;
        return def;
    }

    public final void putBoolean(String key, boolean value, Object owner)
    {
        put(key, String.valueOf(value));
    }

    public final void setBoolean(String key, boolean value, Object owner)  { putBoolean(key, value, owner); }
    public final boolean resolveFlag(String key, boolean def, Object owner) { return getBoolean(key, def, owner); }

    public final int getInt(String key, int def, Object owner)
    {
        try
        {
            String v = get(key);
            // Surrounding spaces are trimmed, so " 42 " reads as 42, while "4.2" or "" throws and
            // falls back to def.
            return v == null ? def : Integer.parseInt(v.trim());
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    public final void putInt(String key, int value, Object owner)
    {
        put(key, String.valueOf(value));
    }

    public final double getDouble(String key, double def, Object owner)
    {
        try
        {
            String v = get(key);
            // Same rule as getInt, using Double.parseDouble: "1.5" reads as 1.5 and "abc" gives
            // def.
            return v == null ? def : Double.parseDouble(v.trim());
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    public final void putDouble(String key, double value, Object owner)
    {
        put(key, String.valueOf(value));
    }

    private int[] getNumbers(String key, int count)
    {
        String v = get(key);
        if (v == null)
            return null;
        // The count must match exactly: with count 4, "10,20,300,200" gives {10, 20, 300, 200},
        // while "10,20" gives null. StringTokenizer skips empty fields, so "10,,20" counts as two
        // tokens.
        StringTokenizer st = new StringTokenizer(v, ",");
        if (st.countTokens() != count)
            return null;
        int[] n = new int[count];
        try
        {
            // Each token is trimmed, so "10, 20" parses as 10 and 20; a single bad token makes the
            // whole value null.
            for (int i = 0; i < count; i++)
                n[i] = Integer.parseInt(st.nextToken().trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        return n;
    }

    public final Point getPoint(String key, Point def, Object owner)
    {
        int[] n = getNumbers(key, 2);
        // A null from getNumbers, whether the value is missing, has the wrong count or holds a bad
        // number, becomes def.
        return n == null ? def : new Point(n[0], n[1]);
    }

    public final void putPoint(String key, Point value, Object owner)
    {
        // A null point is ignored rather than stored, so the old value stays.
        if (value != null)
            put(key, value.x + "," + value.y);
    }

    private Dimension getSize(String key, Dimension def)
    {
        int[] n = getNumbers(key, 2);
        return n == null ? def : new Dimension(n[0], n[1]);
    }

    private void putSize(String key, Dimension value)
    {
        if (value != null)
            put(key, value.width + "," + value.height);
    }

    private Rectangle getRectangle(String key)
    {
        int[] n = getNumbers(key, 4);
        // Unlike the point and size readers there is no default here: a missing or malformed value
        // gives null.
        return n == null ? null : new Rectangle(n[0], n[1], n[2], n[3]);
    }

    private void putRectangle(String key, Rectangle r)
    {
        if (r != null)
            put(key, r.x + "," + r.y + "," + r.width + "," + r.height);
    }

    private Color getColor(String key, Color def)
    {
        // Integer.MIN_VALUE marks a missing or unparsable value, so a stored "-2147483648" also
        // yields def. new Color(int) takes the low 24 bits as RGB, e.g. 16711680 (0xFF0000) is
        // opaque red.
        int v = getInt(key, Integer.MIN_VALUE, null);
        return v == Integer.MIN_VALUE ? def : new Color(v);
    }

    private String getString(String key)
    {
        return get(key);
    }

    private void putString(String key, String value)
    {
        // null is skipped because put calls value.equals.
        if (value != null)
            put(key, value);
    }

    // ---- window and view

    /** The stored window bounds, or null. */
    public final Rectangle loadBounds(Object owner)               { return getRectangle("windowBounds"); }
    /**
     * getWindowBounds and storeBounds are aliases of loadBounds and saveBounds and use the same
     * "windowBounds" key.
     */
    public final Rectangle getWindowBounds(Object owner)          { return loadBounds(owner); }
    public final void saveBounds(Rectangle r, Object owner)       { putRectangle("windowBounds", r); }
    public final void storeBounds(Rectangle r, Object owner)      { saveBounds(r, owner); }

    /**
     * readSize reads "viewSize", the key that saveViewSize writes.
     */
    public final Dimension readSize(Dimension def, Object owner)  { return getSize("viewSize", def); }
    public final void saveViewSize(Dimension d, Object owner)     { putSize("viewSize", d); }
    /** The page size. */
    public final Dimension b(Dimension def, Object owner)         { return getSize("pageSize", def); }
    /** Stores the divider size, read back by d. */
    public final void c(Dimension d, Object owner)                { putSize("dividerSize", d); }
    public final Dimension d(Dimension def, Object owner)         { return getSize("dividerSize", def); }

    public final void storeViewX(int v, Object owner)             { putInt("viewX", v, owner); }
    public final void storeViewY(int v, Object owner)             { putInt("viewY", v, owner); }
    public final void storeViewZ(int v, Object owner)             { putInt("viewZ", v, owner); }
    public final void storeDisplayMode(int v, Object owner)       { putInt("displayMode", v, owner); }
    public final void storeEditing(boolean v, Object owner)       { putBoolean("editing", v, owner); }
    /**
     * Each flag is a separate put, so changing both rewrites the file twice.
     */
    public final void saveViewFlags(boolean a, boolean b, Object owner)
    {
        putBoolean("viewFlag1", a, owner);
        putBoolean("viewFlag2", b, owner);
    }

    /**
     * The boolean "viewMode" and the int "viewModeIndex" are separate keys, so these two pairs of
     * view-mode accessors do not affect each other.
     */
    public final boolean readViewMode(boolean def, Object owner)  { return getBoolean("viewMode", def, owner); }
    public final void writeViewMode(boolean v, Object owner)      { putBoolean("viewMode", v, owner); }
    public final int getViewMode(int def, Object owner)           { return getInt("viewModeIndex", def, owner); }
    public final void setViewMode(int v, Object owner)            { putInt("viewModeIndex", v, owner); }

    /**
     * Read as an RGB number through getColor; a missing or non-numeric value gives def.
     */
    public final Color readBackground(Color def, Object owner)    { return getColor("background", def); }
    public final Color readForeground(Color def, Object owner)    { return getColor("foreground", def); }
    public final boolean readToolbarShown(boolean def, Object owner)  { return getBoolean("toolbarShown", def, owner); }
    public final boolean readVisibleFlag(boolean def, Object owner)   { return getBoolean("visible", def, owner); }
    public final boolean readShowHints(boolean def, Object owner)     { return getBoolean("showHints", def, owner); }
    public final boolean readRemember(boolean def, Object owner)      { return getBoolean("remember", def, owner); }
    public final boolean readAutoScroll(boolean def, Object owner)    { return getBoolean("autoScroll", def, owner); }
    public final boolean readScrollEnabled(boolean def, Object owner) { return getBoolean("scrollEnabled", def, owner); }
    public final int readScrollMode(int def, Object owner)            { return getInt("scrollMode", def, owner); }
    public final boolean readColorEnabled(boolean def, Object owner)  { return getBoolean("colorEnabled", def, owner); }
    public final void setColorPrint(boolean v, Object owner)          { putBoolean("colorPrint", v, owner); }
    public final void setClipVisible(boolean v, Object owner)         { putBoolean("clipVisible", v, owner); }
    public final boolean readFlag(boolean def, Object owner)          { return getBoolean("flag", def, owner); }
    public final void writeFlag(boolean v, Object owner)              { putBoolean("flag", v, owner); }

    // progressive display and performance switches
    public final boolean readZoomEnabled(boolean def, Object owner)        { return getBoolean("progressiveDisplay1", def, owner); }
    /**
     * setProgressiveDisplay1 writes the key that readZoomEnabled reads, and setProgressiveDisplay2
     * writes the key that readScrollbarsEnabled reads.
     */
    public final void setProgressiveDisplay1(boolean v, Object owner)      { putBoolean("progressiveDisplay1", v, owner); }
    public final boolean readScrollbarsEnabled(boolean def, Object owner)  { return getBoolean("progressiveDisplay2", def, owner); }
    public final void setProgressiveDisplay2(boolean v, Object owner)      { putBoolean("progressiveDisplay2", v, owner); }
    public final boolean readOptimizePerformance(boolean def, Object owner) { return getBoolean("optimizePerformance", def, owner); }
    public final void setOptimizePerformance(boolean v, Object owner)      { putBoolean("optimizePerformance", v, owner); }

    // tool panels: stored collapsed, set through their visibility
    public final boolean isToolPanel1Collapsed(boolean def, Object owner)  { return getBoolean("toolPanel1Collapsed", def, owner); }
    public final boolean isToolPanel2Collapsed(boolean def, Object owner)  { return getBoolean("toolPanel2Collapsed", def, owner); }
    public final boolean isToolPanel3Collapsed(boolean def, Object owner)  { return getBoolean("toolPanel3Collapsed", def, owner); }
    /**
     * Visibility is stored inverted: setToolPanel1Visible(true) stores toolPanel1Collapsed=false,
     * and isToolPanel1Collapsed then answers false.
     */
    public final void setToolPanel1Visible(boolean visible, Object owner)  { putBoolean("toolPanel1Collapsed", !visible, owner); }
    public final void setToolPanel2Visible(boolean visible, Object owner)  { putBoolean("toolPanel2Collapsed", !visible, owner); }
    public final void setToolPanel3Visible(boolean visible, Object owner)  { putBoolean("toolPanel3Collapsed", !visible, owner); }

    // ---- printing

    public final boolean readPrintOriginalSize(boolean def, Object owner) { return getBoolean("printOriginalSize", def, owner); }
    public final boolean getPrintOriginalSize(boolean def, Object owner)  { return readPrintOriginalSize(def, owner); }
    public final void setPrintOriginalSize(boolean v, Object owner)       { putBoolean("printOriginalSize", v, owner); }
    public final boolean isWarningShown(boolean def, Object owner)        { return getBoolean("warningShown", def, owner); }
    public final void setWarningShown(boolean v, Object owner)            { putBoolean("warningShown", v, owner); }

    // ---- resolution

    public final int getResolution(Object owner)                 { return getInt("resolution", 0, owner); }
    public final void setResolution(int v, Object owner)         { putInt("resolution", v, owner); }
    public final boolean getAutoLimit(Object owner)              { return getBoolean("autoLimit", false, owner); }
    public final void setAutoLimit(boolean v, Object owner)      { putBoolean("autoLimit", v, owner); }
    /**
     * The oi values fall back to the plain ones: with resolution=300 and no oiResolution,
     * readOiResolution answers 300; with neither key stored it answers 0.
     */
    public final int readOiResolution(Object owner)              { return getInt("oiResolution", getResolution(owner), owner); }
    public final boolean readOiAutoLimit(Object owner)           { return getBoolean("oiAutoLimit", getAutoLimit(owner), owner); }

    // ---- quick start

    public final boolean getQuickStart(boolean def, Object owner)    { return getBoolean("quickStart", def, owner); }
    /**
     * Each of these quick-start readers is an alias of getQuickStart and reads the same
     * "quickStart" key.
     */
    public final boolean isQuickStart(boolean def, Object owner)     { return getQuickStart(def, owner); }
    public final boolean isQuickStartEnabled(boolean def, Object owner)  { return getQuickStart(def, owner); }
    public final boolean readQuickstartPreference(boolean def, Object owner)  { return getQuickStart(def, owner); }
    public final boolean getState(boolean def, Object owner)         { return getQuickStart(def, owner); }
    /**
     * True for any stored text, even one that getBoolean would not parse, e.g. "maybe".
     */
    public final boolean isQuickStartConfigured(Object owner)        { return get("quickStart") != null; }
    public final void setQuickStart(boolean v, Object owner)         { putBoolean("quickStart", v, owner); }
    public final void writeQuickStart(boolean v, Object owner)       { setQuickStart(v, owner); }

    // ---- folders

    /** The folder last used in a file dialog, or null. */
    public final String getLastDirectory(Object owner)              { return getString("lastDirectory"); }
    /**
     * The folder is stored as given; a null folder is ignored by putString.
     */
    public final String getDirectory(Object owner)                  { return getLastDirectory(owner); }
    public final void setLastDirectory(String dir, Object owner)    { putString("lastDirectory", dir); }
    public final void setDirectory(String dir, Object owner)        { setLastDirectory(dir, owner); }

    // ---- links between views, search options

    public final boolean readLinkPage(boolean def, Object owner)      { return getBoolean("linkPage", def, owner); }
    /**
     * Each read method shares its key with the set method of the same suffix, e.g. readLinkZoom
     * and setLinkZoom both use "linkZoom".
     */
    public final boolean readLinkViewMode(boolean def, Object owner)  { return getBoolean("linkViewMode", def, owner); }
    public final boolean readLinkZoom(boolean def, Object owner)      { return getBoolean("linkZoom", def, owner); }
    public final boolean readLinkScroll(boolean def, Object owner)    { return getBoolean("linkScroll", def, owner); }
    public final boolean readLinkMagnifier(boolean def, Object owner) { return getBoolean("linkMagnifier", def, owner); }
    public final boolean readLinkInvert(boolean def, Object owner)    { return getBoolean("linkInvert", def, owner); }
    public final boolean readLinkFlip(boolean def, Object owner)      { return getBoolean("linkFlip", def, owner); }
    public final boolean readLinkRotate(boolean def, Object owner)    { return getBoolean("linkRotate", def, owner); }
    public final boolean readLinkShowAnnotations(boolean def, Object owner) { return getBoolean("linkShowAnnotations", def, owner); }
    public final boolean readShowDate(boolean def, Object owner)      { return getBoolean("showDate", def, owner); }
    public final void setLinkPage(boolean v, Object owner)            { putBoolean("linkPage", v, owner); }
    public final void setLinkViewMode(boolean v, Object owner)        { putBoolean("linkViewMode", v, owner); }
    public final void setLinkThumbs(boolean v, Object owner)          { putBoolean("linkThumbs", v, owner); }
    public final void setLinkZoom(boolean v, Object owner)            { putBoolean("linkZoom", v, owner); }
    public final void setLinkScroll(boolean v, Object owner)          { putBoolean("linkScroll", v, owner); }
    public final void setLinkMagnifier(boolean v, Object owner)       { putBoolean("linkMagnifier", v, owner); }
    public final void setLinkInvert(boolean v, Object owner)          { putBoolean("linkInvert", v, owner); }
    public final void setLinkFlip(boolean v, Object owner)            { putBoolean("linkFlip", v, owner); }
    public final void setLinkRotate(boolean v, Object owner)          { putBoolean("linkRotate", v, owner); }
    public final void setLinkShowAnnotations(boolean v, Object owner) { putBoolean("linkShowAnnotations", v, owner); }
    public final void setCaseSensitive(boolean v, Object owner)       { putBoolean("caseSensitive", v, owner); }
    public final void setWholeWord(boolean v, Object owner)           { putBoolean("wholeWord", v, owner); }
}
