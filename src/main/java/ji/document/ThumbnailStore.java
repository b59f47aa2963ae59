package ji.document;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps the thumbnail images made for each viewer, by page, so a view can reuse them and can
 * throw them away.
 */

public class ThumbnailStore
{
  private static ThumbnailStore defaultStore = null;

  private Hashtable viewers = new Hashtable();

  public static synchronized ThumbnailStore getDefault()
  {
    if (defaultStore == null)
      defaultStore = new ThumbnailStore();
    return defaultStore;
  }

  public synchronized void put(String viewer, int page, Object thumbnail)
  {
    Hashtable pages = (Hashtable) viewers.get(viewer);
    if (pages == null)
    {
      pages = new Hashtable();
      viewers.put(viewer, pages);
    }
    pages.put(Integer.valueOf(page), thumbnail);
  }

  public synchronized Object get(String viewer, int page)
  {
    Hashtable pages = (Hashtable) viewers.get(viewer);
    return pages == null ? null : pages.get(Integer.valueOf(page));
  }

  /**
   * Page -1 removes every thumbnail of the viewer.
   */
  public synchronized void remove(String viewer, int page)
  {
    if (viewer == null)
      return;
    if (page == -1)
    {
      viewers.remove(viewer);
      return;
    }
    Hashtable pages = (Hashtable) viewers.get(viewer);
    if (pages != null)
      pages.remove(Integer.valueOf(page));
  }
}
