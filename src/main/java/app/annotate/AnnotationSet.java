package app.annotate;

import java.util.Hashtable;
import java.util.Vector;

import ji.awt.AwtHelper;
import ji.awt.ItemMap;
import ji.document.DocumentPanel;

/**
 * The annotations of a document, in drawing order (the last one is drawn on top). Each is kept
 * under a key, the text of its serial number; keys() and the other iterators hand out these keys
 * and get(key) the annotation.
 */
public class AnnotationSet {

    private final String logName;
    private Vector order = new Vector();
    private Hashtable byKey = new Hashtable();
    private boolean batchMode;
    private boolean changed;
    private boolean partial;
    private boolean persistent;
    private boolean closing;
    private boolean discarded;
    /** Pages on which annotations were added or removed since the last commit. */
    private Hashtable changedPages = new Hashtable();

    public AnnotationSet(String logName) {
        this.logName = logName;
    }

    private static String keyOf(Annotation a) {
        return String.valueOf(a.getSerial());
    }

    // ------------------------------------------------------------------ adding and removing

    /** Adds an annotation on top; an annotation already in the set is left where it is. */
    public void add(Annotation a) {
        if (a != null && !byKey.containsKey(keyOf(a))) {
            order.addElement(a);
            byKey.put(keyOf(a), a);
            pageChanged(a);
        }
    }

    public void addAnnotation(Annotation a) {
        add(a);
    }

    public Annotation remove(Annotation a) {
        Annotation stored = a == null ? null : (Annotation) byKey.remove(keyOf(a));
        if (stored != null) {
            order.removeElement(stored);
            pageChanged(stored);
            return stored;
        }
        return null;
    }

    public Annotation remove(String key) {
        return remove(get(key));
    }

    private void pageChanged(Annotation a) {
        changedPages.put(new Integer(a.getPage(0)), Boolean.TRUE);
        changed = true;
    }

    public void clear() {
        for (int i = 0; i < order.size(); i++) {
            pageChanged((Annotation) order.elementAt(i));
        }
        order.removeAllElements();
        byKey.clear();
        changed = true;
    }

    public void ensureCapacity(int n) {
        order.ensureCapacity(n);
    }

    /** Adds every annotation of another set that is not in this one yet. */
    public void merge(AnnotationSet other) {
        if (other != null && other != this) {
            for (int i = 0; i < other.order.size(); i++) {
                add((Annotation) other.order.elementAt(i));
            }
        }
    }

    public void mergeWith(AnnotationSet other) {
        merge(other);
    }

    public void a(AnnotationSet other) {
        merge(other);
    }

    /**
     * Puts an annotation on top of the others; true when it was not on top already.
     */
    public boolean moveToTop(Annotation a, boolean notify) {
        if (a == null || !byKey.containsKey(keyOf(a))) {
            return false;
        }
        Annotation stored = get(keyOf(a));
        if (order.lastElement() == stored) {
            return false;
        }
        order.removeElement(stored);
        order.addElement(stored);
        changed = true;
        return true;
    }

    // ------------------------------------------------------------------ reading

    public int count() {
        return order.size();
    }

    public int size() {
        return order.size();
    }

    public int getCount() {
        return order.size();
    }

    public int d() {
        return order.size();
    }

    /** How many annotations show on a page. */
    public int countOnPage(int page) {
        int n = 0;
        for (int i = 0; i < order.size(); i++) {
            Annotation a = (Annotation) order.elementAt(i);
            if (!a.isSpecial() && a.isVisibleAt(page) == page) {
                n++;
            }
        }
        return n;
    }

    /**
     * The annotations of a type that show on a page, in drawing order (the print's note pages ask
     * for the notes of each page). withText keeps only those that have text; the user, group and
     * disabled arguments select nothing here, as the set holds no owner or group of its own.
     */
    public Annotation[] getAnnotations(int page, int type, boolean visible, String user, String group,
            boolean disabled, boolean withText) {
        Vector v = new Vector();
        for (int i = 0; i < order.size(); i++) {
            Annotation a = (Annotation) order.elementAt(i);
            if (a.getType() == type && !a.isSpecial() && a.isVisibleAt(page) == page
                    && (!withText || (a.getText() != null && a.getText().length() > 0))) {
                v.addElement(a);
            }
        }
        Annotation[] r = new Annotation[v.size()];
        v.copyInto(r);
        return r;
    }

    public Annotation get(String key) {
        return key == null ? null : (Annotation) byKey.get(key);
    }

    public Annotation getItem(String key) {
        return get(key);
    }

    public Annotation b(String key) {
        return get(key);
    }

    public Annotation getAnnotation(String key) {
        return get(key);
    }

    public Annotation getAnnotationRev(String key) {
        return get(key);
    }

    /** The annotation at a drawing position (0 is the bottom). */
    public Annotation getAt(int index) {
        return (Annotation) order.elementAt(index);
    }

    /** This set's annotation with the same serial as a, or null. */
    public Annotation lookup(Annotation a) {
        return a == null ? null : get(keyOf(a));
    }

    /** The annotation with a server id (or, failing that, a document id). */
    public Annotation find(String id) {
        if (id == null) {
            return null;
        }
        for (int i = 0; i < order.size(); i++) {
            Annotation a = (Annotation) order.elementAt(i);
            if (id.equals(a.getAnnotationId())) {
                return a;
            }
        }
        for (int i = 0; i < order.size(); i++) {
            Annotation a = (Annotation) order.elementAt(i);
            if (id.equals(a.getDocumentId())) {
                return a;
            }
        }
        return null;
    }

    /** The annotations as an array in drawing order. */
    public Annotation[] toArray() {
        Annotation[] a = new Annotation[order.size()];
        order.copyInto(a);
        return a;
    }

    /**
     * A name for a new annotation: base followed by the first number no annotation of the set
     * uses ("Line 1", "Line 2", ...).
     */
    public String getLabel(String base) {
        if (base == null) {
            base = "";
        }
        int n = 1;
        while (true) {
            String candidate = base + " " + n;
            boolean used = false;
            for (int i = 0; i < order.size() && !used; i++) {
                String name = ((Annotation) order.elementAt(i)).getName();
                used = name != null && name.equalsIgnoreCase(candidate);
            }
            if (!used) {
                return candidate;
            }
            n++;
        }
    }

    /** The annotations on a numbering level, keyed by serial. */
    public ItemMap getLevel(int level, String docKey) {
        ItemMap map = new ItemMap("jiAnnotateLevel");
        for (int i = 0; i < order.size(); i++) {
            Annotation a = (Annotation) order.elementAt(i);
            if (a.level(0) == level) {
                map.put(keyOf(a), a);
            }
        }
        return map;
    }

    // ------------------------------------------------------------------ iterating

    private AwtHelper iterate(boolean reverse) {
        Vector keys = new Vector(order.size());
        int n = order.size();
        for (int i = 0; i < n; i++) {
            keys.addElement(keyOf((Annotation) order.elementAt(reverse ? n - 1 - i : i)));
        }
        return new AwtHelper(keys);
    }

    /** The keys of the annotations, bottom first. */
    public AwtHelper keys() {
        return iterate(false);
    }

    public AwtHelper iterator() {
        return iterate(false);
    }

    public AwtHelper elements() {
        return iterate(false);
    }

    public AwtHelper indexIterator() {
        return iterate(false);
    }

    public AwtHelper g() {
        return iterate(false);
    }

    /** The keys, top first. */
    public AwtHelper reverseIterator() {
        return iterate(true);
    }

    // ------------------------------------------------------------------ state

    /** Turns batch mode on or off and returns the previous setting. */
    public boolean setBatchMode(boolean on) {
        boolean previous = batchMode;
        batchMode = on;
        return previous;
    }

    public boolean isBatchMode() {
        return batchMode;
    }

    /** Ends a round of changes: the set and its annotations count as unchanged again. */
    public void commit() {
        for (int i = 0; i < order.size(); i++) {
            ((Annotation) order.elementAt(i)).setChanged(false);
        }
        changedPages.clear();
        changed = false;
    }

    /**
     * True when annotations on the page (or on every page) were added or removed, or one of them
     * changed, since the last commit.
     */
    public boolean isPageChanged(int page) {
        if (changedPages.containsKey(new Integer(page)) || changedPages.containsKey(new Integer(0))) {
            return true;
        }
        for (int i = 0; i < order.size(); i++) {
            Annotation a = (Annotation) order.elementAt(i);
            if (a.isVisibleAt(page) == page && a.isChanged()) {
                return true;
            }
        }
        return false;
    }

    public void setChanged(boolean b) {
        changed = b;
    }

    public void c(boolean b) {
        setChanged(b);
    }

    /** True when annotations were added, removed or reordered, or one of them changed. */
    public boolean isChanged() {
        if (changed) {
            return true;
        }
        for (int i = 0; i < order.size(); i++) {
            if (((Annotation) order.elementAt(i)).isChanged()) {
                return true;
            }
        }
        return false;
    }

    /** Marks every annotation for repaint and numbers the stacking levels (1 the bottom). */
    public void refresh() {
        for (int i = 0; i < order.size(); i++) {
            ((Annotation) order.elementAt(i)).setRepaintNeeded(true);
            ((Annotation) order.elementAt(i)).setStackLevel(i + 1);
        }
    }

    public void reset() {
        commit();
    }

    /** Only some pages' annotations are in the set (an update of those pages). */
    public void setPartial(boolean b) {
        partial = b;
    }

    public boolean isPartial() {
        return partial;
    }

    public void setPersistent(boolean b) {
        persistent = b;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setClosing(boolean b) {
        closing = b;
    }

    public void setDiscarded(boolean b) {
        discarded = b;
    }

    public boolean isDiscarded() {
        return discarded;
    }

    /** A copy holding the same annotations, to restore later. */
    public AnnotationSet copy(DocumentPanel doc) {
        AnnotationSet s = new AnnotationSet(logName);
        s.merge(this);
        s.partial = partial;
        s.changed = changed;
        return s;
    }

    /** The annotations to save for a panel (the whole set). */
    public AnnotationSet forPanel(DocumentPanel panel) {
        return copy(panel);
    }

    public AnnotationSet getArea() {
        return this;
    }

    /** Puts back the annotations of a copy. */
    public void restore(AnnotationSet backup) {
        if (backup != null && backup != this) {
            for (int i = 0; i < order.size(); i++) {
                Annotation a = (Annotation) order.elementAt(i);
                if (backup.lookup(a) == null) {
                    pageChanged(a);
                }
            }
            order = new Vector();
            byKey = new Hashtable();
            merge(backup);
            changed = true;
        }
    }

    public void dispose() {
        order.removeAllElements();
        byKey.clear();
    }

    public void close() {
        dispose();
    }

    public void m() {
        dispose();
    }

    public String getLogName() {
        return logName;
    }
}
