package app.annotate;

import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.event.KeyAdapter;
import ji.awt.ItemMap;
import ji.awt.PathPoint;
import ji.awt.PointList;
import ji.awt.Rect;
import ji.awt.XAllIterator;
import ji.document.DocumentPanel;
import ji.document.DocumentPanel2;
import app.image.DecodeParams;
import app.image.Image2;
import ji.render.ViewOffset;
import ji.util.AppUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1event.EventFlag;
import ji.v1event.ProgressListener;

/**
 * Holds the view transform for annotations and hit-tests them by level. findItemAt overwrites
 * zoom, view area, bounds, rotation and page height whenever its map is present.
 */
public class AnnotationDialog {

    private static Object syncLock = new Object();

    private Application application;

    private boolean enabled = false;

    private boolean superUser = false;

    private String currentUser = null;

    private double zoom;

    private int rotation;

    private int pageHeight;

    private Rect viewArea;

    private Rect bounds;

    private Rect displayArea;

    private DecodeParams decodeParams = null;

    private Image2 imageCanvas = null;

    private Rect activeItemArea = null;

    private int markerSize = 40;

    private double scale = 0.0;

    /**
     * Bit 1 mirrors x and bit 2 mirrors y in mapPoint.
     */
    private int flipFlags = 0;

    /**
     * Only 90, 180 and 270 rotate; any other value leaves points unrotated.
     */
    private int pageRotation = 0;

    private int layerMask = 0;

    private int imageWidth = 0;

    private int imageHeight = 0;

    private int savedImageWidth = 0;

    private int savedImageHeight = 0;

    private long originX = 0L;

    private long originY = 0L;

    private boolean rawTest = false;

    private boolean scaleToImage = false;

    private long extraOffsetX = 0L;

    private long extraOffsetY = 0L;

    private boolean useSavedTransform = false;

    /**
     * 0 means nothing is pushed.
     */
    private double savedScale = 0.0;

    private Rect savedArea = null;

    private boolean filterLocked = false;

    private boolean useOrigin = false;

    private Rect originArea = null;

    private KeyAdapter keyAdapter = null;

    private ChoiceListener choiceListener = null;

    private CheckboxGroup checkboxGroup = null;

    private Label label = null;

    private String labelText = null;

    private int selectedIndex = 0;

    /**
     * Extra hit area added to the right and bottom of selected items.
     */
    private int anchorSize = 0;

    private AnnotationMarker firstMarker = null;

    private AnnotationMarker secondMarker = null;

    private AnnotationMarker thirdMarker = null;

    private String displayMode = null;

    /**
     * Hit-test cache keyed by level as a decimal string; null means rebuild.
     */
    private ItemMap selectItems = null;

    private int highestLevel = 0;

    private int lowestLevel = 0;

    private boolean useCanvasOffset = false;

    private boolean hideLocked = false;

    private boolean preview = false;

    private int viewWidth = 0;

    private int viewHeight = 0;

    private boolean modified = false;

    public final Annotation findItemAt(Annotation rectItem, DecodeParams sz, int x, int y,
                                       AnnotationSet set, double azoom, Rect viewArea, Rect bnd,
                                       Graphics g, int rotate, int pHite, boolean bCheckStamps,
                                       boolean bCheckPixels, int groupId, boolean bTextOnly,
                                       boolean bMoveToFront, boolean bKeepSearching, boolean bRawTest,
                                       DocumentPanel document) {
        if (set == null) return null;
        try {
            // A point inside the active item area returns rectItem at once, before any level
            // search.
            if (activeItemArea != null && activeItemArea.contains(x, y) && rectItem != null)
                return rectItem;

            int nLowest;
            int nQClip;
            // The level map is built once and kept until clearItemMap sets it to null. Later calls
            // reuse both the map and the cached level range, so changes to the set go unseen until
            // then.
            if (selectItems == null) {
                selectItems = new ItemMap("selectItems");
                set.refresh();
                // The top starts at baseIndex, which is 0, and the bottom at the item count. For
                // three items at levels 5, 6 and 7, the range is 3 to 7, and levels 4 and 3 find
                // nothing.
                nQClip = baseIndex();
                nLowest = set.getCount();
                try {
                    XAllIterator all = set.keys();
                    while (all.hasNext()) {
                        Annotation ok = set.get(all.next());
                        if (ok.maskGroup(groupId) == groupId && ok.isVisible()) {
                            if (bTextOnly) {
                                // In text-only mode only type 8 items are considered, and the
                                // continue keeps them out of the general path. The level range
                                // still widens for locked items that are left out of the map.
                                if (ok.getType() == 8) {
                                    if (this.filterLocked) {
                                        if (!ok.isLockedFor(this.currentUser, this.superUser) && !this.hideLocked)
                                            selectItems.put("" + ok.getLevel(), ok);
                                    } else
                                        selectItems.put("" + ok.getLevel(), ok);

                                    nQClip = Math.max(nQClip, ok.getLevel());
                                    nLowest = Math.min(nLowest, ok.getLevel());
                                }
                                continue;
                            }
                            if (this.filterLocked) {
                                if (!ok.isLockedFor(this.currentUser, this.superUser) && !this.hideLocked)
                                    selectItems.put("" + ok.getLevel(), ok);
                            } else
                                selectItems.put("" + ok.getLevel(), ok);
                            nQClip = Math.max(nQClip, ok.getLevel());
                            nLowest = Math.min(nLowest, ok.getLevel());
                        }
                    }
                } catch (Exception er) {
                    // A failure here leaves a partial map in place, and later calls reuse it as
                    // though it were complete.
                    if (AppUtil.isDebug())
                        er.printStackTrace();
                }
                this.highestLevel = nQClip;
                this.lowestLevel = nLowest;
            } else {
                nQClip = this.highestLevel;
                nLowest = this.lowestLevel;
            }
            Annotation xMyfix = null;
            int amt = 6;
            int amt2 = amt / 2;
            if (selectItems != null) {
                // Group 0 is raised to 1 for this check, while the map was built with the group as
                // given.
                int genus = Math.max(groupId, 1);
                this.decodeParams = sz;
                this.zoom = azoom;
                this.rawTest = bRawTest;
                this.viewArea = new Rect(viewArea);
                this.bounds = bnd;
                this.rotation = rotate;
                this.pageHeight = pHite;
                // The bounds are widened by one because inRange compares strictly. With levels 2
                // to 5 and feature 257 off, the search visits 5, 4, 3, 2. With it on, it visits 2,
                // 3, 4, 5.
                int cii = startIndex(nLowest, nQClip);
                nQClip++;
                nLowest--;

                Annotation o;

                while (inRange(cii, nQClip, nLowest)) {

                    boolean okToLocate = true;
                    o = null;
                    try {
                        o = (Annotation) selectItems.get("" + cii);
                    } catch (Exception es) {
                    }
                    // The index advances before the item is tested, so the continue in the
                    // keep-searching branch moves on to the next level.
                    cii = stepIndex(cii);
                    if ((o != null) && (o.maskGroup(genus) == genus)) {
                        if (!bCheckStamps && o.isStamp())
                            okToLocate = false;
                        if (!bCheckPixels && !o.isStamp())
                            okToLocate = false;
                        if (okToLocate) {
                            // isSelected is passed as bIgnorePad, so selected items are measured
                            // with their padded bounds merged in.
                            Rect xmyBounds = computeItemBounds(o, g, o.isSelected(), true, sz);
                            if (xmyBounds != null) {
                                // Items at least 6 pixels wide and not selected grow by 1 on each
                                // side. Narrower or selected ones grow by 3, so a 2-pixel line
                                // becomes 8 pixels wide before the steps below.
                                if (xmyBounds.width >= amt && !o.isSelected()) {
                                    xmyBounds.x -= ((1));
                                    xmyBounds.width += ((2));
                                } else {
                                    xmyBounds.x -= ((amt2));
                                    xmyBounds.width += ((amt));
                                }
                                if (xmyBounds.height >= amt && !o.isSelected()) {
                                    xmyBounds.y -= ((1));
                                    xmyBounds.height += ((2));
                                } else {
                                    xmyBounds.y -= ((amt2));
                                    xmyBounds.height += ((amt));
                                }
                                // The anchor allowance is added only on the right and bottom.
                                if (o.isSelected()) {
                                    xmyBounds.width += (this.anchorSize);
                                    xmyBounds.height += (this.anchorSize);
                                }

                                // This adds 1 pixel on the left and top while the right and bottom
                                // edges stay where they were.
                                xmyBounds.x -= 1;
                                xmyBounds.y -= 1;
                                xmyBounds.width += 1;
                                xmyBounds.height += 1;

                                // At 180 degrees the area grows 4 pixels further to the right and
                                // bottom.
                                if (rotate == 180) {
                                    xmyBounds.width += ((4));
                                    xmyBounds.height += ((4));
                                }

                                if (xmyBounds.contains(x, y)) {
                                    if (bMoveToFront) {
                                        // Event 51 fires for every hit with bMoveToFront, whether
                                        // or not the item is raised afterwards.
                                        imageCanvas.fireEvent(new EventFlag(imageCanvas, 51, o.getEventData(document)));

                                        // raise only when another item at or above this level overlaps it
                                        boolean overlaps = false;
                                        try {
                                            XAllIterator all2 = set.keys();
                                            long theFocusID2 = o.getId();
                                            Rect bounds2 = o.getBounds();
                                            int theFocusLevel = o.getLevel();
                                            Annotation other;
                                            while (all2.hasNext()) {
                                                other = set.get(all2.next());
                                                // Only other items inside the level limit count.
                                                // With feature 257 off these are items at or above
                                                // the focus level; with it on, items at or below it.
                                                if (other.getId() == theFocusID2 || !withinLimit(other, theFocusLevel))
                                                    continue;
                                                Rect interR = other.getBounds();
                                                if (interR != null) {
                                                    Rect intersR3 = interR.intersection(bounds2);
                                                    if (intersR3 != null) {
                                                        // A zero-size intersection still counts as an
                                                        // overlap.
                                                        if (intersR3.width >= 0 && intersR3.height >= 0) {
                                                            overlaps = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Exception es) {
                                            es.printStackTrace();
                                            // If the scan fails, the item is treated as overlapped
                                            // so that it is still brought to the front.
                                            overlaps = true;
                                        }
                                        // moveToTop comes first in the condition, so it runs on
                                        // every hit. The canvas raises the item only when
                                        // moveToTop reports true, outside legacy mode, and when
                                        // something overlaps.
                                        if (set.moveToTop(o, false) && !AppUtil.isLegacyMode() && overlaps) {
                                            imageCanvas.bringToFront(o);
                                        }
                                    }

                                    Annotation xToCheck = set.lookup(o);
                                    // With bKeepSearching, the first hit is kept as a fallback and
                                    // the search goes on until an active item is hit. That item
                                    // alone decides the result through canSelect.
                                    if (bKeepSearching) {
                                        if (xMyfix == null)
                                            xMyfix = xToCheck;
                                        if (xToCheck.isActive()) {
                                            if (xToCheck.canSelect(currentUser, superUser))
                                                return xToCheck;
                                            else
                                                return null;
                                        }
                                        continue;
                                    }
                                    // Without bKeepSearching, the first hit ends the search. A hit
                                    // the user cannot select yields null rather than the item
                                    // below it.
                                    Annotation xToCheck2 = set.lookup(o);
                                    if (xToCheck2 != null) {
                                        if (xToCheck2.canSelect(currentUser, superUser))
                                            return xToCheck2;
                                        else
                                            return null;
                                    }
                                    return null;
                                }
                            }
                        }
                    }
                }

            }
            // The fallback is the first hit, returned as found.
            if (xMyfix != null)
                return xMyfix;
            return null;
        } catch (Exception e) {
            // Any failure drops the cached map, so the next call rebuilds it.
            clearItemMap();
            if (AppUtil.isDebug()) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // The search direction through the levels depends on feature 257.
    private int startIndex(int l, int h) {
        if (!FeatureFlags.isEnabled(257)) {
            return h;
        }
        return l;
    }

    /**
     * Steps down from the highest level with feature 257 off and up from the lowest with it on,
     * matching startIndex.
     */
    private int stepIndex(int i) {
        if (!FeatureFlags.isEnabled(257)) {
            return i - 1;
        }
        return i + 1;
    }

    /**
     * Both branches give 0.
     */
    private int baseIndex() {
        return FeatureFlags.isEnabled(257) ? 0 : 0;
    }

    /**
     * The comparisons are strict, so findItemAt widens the bounds by one to still visit the end
     * levels.
     */
    private boolean inRange(int cii, int nq, int nl) {
        if (!FeatureFlags.isEnabled(257)) {
            return cii > nl;
        }
        return cii < nq;
    }

    /**
     * Picks which neighbours count as in front of the focus item, in the same direction the search
     * starts from.
     */
    private boolean withinLimit(Annotation o2, int theFocusLevel) {
        if (!FeatureFlags.isEnabled(257)) {
            return theFocusLevel <= o2.getLevel();
        }
        return o2.getLevel() <= theFocusLevel;
    }

    /**
     * findItemAt rebuilds its level map only when it is null. Clearing it here is what lets the
     * next hit test see added, removed or relevelled items.
     */
    public final void clearItemMap() {
        try {
            if (selectItems != null) {
                selectItems.clear();
                selectItems = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Skips the padding merge and uses image bounds for type 5. The view offset is not used.
     */
    public final Rect itemBounds(Annotation o2, Graphics g, ViewOffset viewOffset, DecodeParams sz) {
        return itemBoundsWith(o2, g, viewOffset, false, true, sz);
    }

    private final Rect itemBoundsWith(Annotation o2, Graphics g, ViewOffset viewOffset, boolean bIgnorePad, boolean bIgnoreClip, DecodeParams sz) {
        return computeItemBounds(o2, g, bIgnorePad, bIgnoreClip, sz);

    }

    /**
     * Types 9 and 7 use their image bounds when positive. Type 5 uses them only with bIgnoreClip.
     * Otherwise the item bounds are mapped and offset with no view offset, so originX and originY
     * apply, and the result is at least 1 by 1.
     */
    private final Rect computeItemBounds(Annotation o2, Graphics g, boolean bIgnorePad, boolean bIgnoreClip, DecodeParams sz) {
        Rect imageBnd = null;

        if (o2.getType() == 9 || o2.getType() == 7 || o2.getType() == 5) {
            if (o2.getType() == 5) {
                if (bIgnoreClip) {
                    imageBnd = o2.getImageBounds();
                    if (imageBnd != null && (imageBnd.width <= 0 || imageBnd.height <= 0)) {
                        imageBnd = null;
                    }
                }
            } else {
                imageBnd = o2.getImageBounds();
                if (imageBnd != null && (imageBnd.width <= 0 || imageBnd.height <= 0)) {
                    imageBnd = null;
                }
            }
        }
        if (imageBnd == null) {
            imageBnd = viewBounds(mapRect(o2.getBounds(), o2, sz), g, null);
            imageBnd.width = Math.max(imageBnd.width, 1L);
            imageBnd.height = Math.max(imageBnd.height, 1L);
        }

        // Types other than 9 and 7 take the union with their padded bounds, cut to int. Image
        // 10,10,20x20 and padded 5,8,10x10 give 5,8,25x22.
        if (bIgnorePad && o2.getType() != 9 && o2.getType() != 7) {
            Rect pXBnd = o2.getPaddedBounds();
            if (pXBnd != null && imageBnd != null) {
                int n00 = Math.min((int) pXBnd.x, (int) imageBnd.x);
                int n01 = Math.min((int) pXBnd.y, (int) imageBnd.y);
                int n10 = Math.max((int) (pXBnd.x + pXBnd.width), (int) (imageBnd.x + imageBnd.width));
                int n11 = Math.max((int) (pXBnd.y + pXBnd.height), (int) (imageBnd.y + imageBnd.height));
                imageBnd.x = n00;
                imageBnd.y = n01;
                imageBnd.width = n10 - n00;
                imageBnd.height = n11 - n01;
            }
        }
        return imageBnd;
    }

    private final PathPoint transformPoint(PathPoint pt, Annotation annotation, DecodeParams sizeObject) {
        return mapPoint(pt.x, pt.y, annotation, sizeObject);
    }

    /**
     * A second call before popTransform overwrites the first. This does not set useSavedTransform,
     * which mapPoint also needs.
     */
    public final void pushTransform(Rect rnd) {
        savedScale = scale;
        savedImageWidth = imageWidth;
        savedImageHeight = imageHeight;
        savedArea = new Rect(rnd);
    }

    /**
     * Restores the saved values and zeroes them. A saved scale of 0 keeps mapPoint off the saved
     * path.
     */
    public final void popTransform() {
        scale = savedScale;
        imageWidth = savedImageWidth;
        imageHeight = savedImageHeight;
        savedScale = 0.0;
        savedImageWidth = 0;
        savedImageHeight = 0;
        savedArea = null;
    }

    /**
     * Maps an annotation point to view space in this order: optional rescale to the decoded size,
     * mirroring, page rotation, then scale. The final casts truncate toward zero.
     */
    private final PathPoint mapPoint(long x, long y, Annotation annotation, DecodeParams sizeObject) {

        long myIX = x;
        long myIY = y;
        long pixW = 0;
        long pixH = 0;

        // Integer division truncates. x 301 with image width 600 gives 602 at decoded width 1200
        // and 200 at decoded width 400.
        if (scaleToImage) {
            Dimension d = null;
            if (annotation != null) {
                d = annotation.getImageSize();
            }
            if (d != null && sizeObject != null) {
                if (d.width != sizeObject.width) {
                    myIX = myIX * sizeObject.width / d.width;
                }
                if (d.height != sizeObject.height) {
                    myIY = myIY * sizeObject.height / d.height;
                }
            }
        }

        long myxx;
        long myyy;
        // The saved values are used only when a scale was pushed and useSavedTransform is on.
        if (savedScale != 0.0 && useSavedTransform) {
            // Bit 1 mirrors horizontally and bit 2 vertically, against the image size in use.
            if ((flipFlags & 1) > 0) {
                myIX = savedImageWidth - myIX;
            }
            if ((flipFlags & 2) > 0) {
                myIY = savedImageHeight - myIY;
            }

            // Rotation 90 maps (x, y) to (H - y, x), so with a 100x50 image (10, 20) becomes (30,
            // 10). Rotation 270 maps (x, y) to (y, W - x).
            switch (pageRotation) {
                case 90: {
                    long tmp = myIX;
                    myIX = savedImageHeight - myIY;
                    myIY = tmp;
                }
                break;
                case 180: {
                    myIX = savedImageWidth - myIX;
                    myIY = savedImageHeight - myIY;
                }
                break;
                case 270: {
                    long tmp = myIY;
                    myIY = savedImageWidth - myIX;
                    myIX = tmp;
                }
                break;
                default:
                    break;
            }
            myxx = (long) (myIX * savedScale);
            myyy = (long) (myIY * savedScale);
        } else {
            if ((flipFlags & 1) > 0) {
                myIX = imageWidth - myIX;
            }

            if ((flipFlags & 2) > 0) {
                myIY = imageHeight - myIY;
            }

            switch (pageRotation) {
                case 90: {
                    long tmp = myIX;
                    myIX = imageHeight - myIY;
                    myIY = tmp;
                }
                break;
                case 180: {
                    myIX = imageWidth - myIX;
                    myIY = imageHeight - myIY;
                }
                break;
                case 270: {
                    long tmp = myIY;
                    myIY = imageWidth - myIX;
                    myIX = tmp;
                }
                break;
                default:
                    break;
            }
            myxx = (long) (myIX * scale);
            myyy = (long) (myIY * scale);
        }

        return new PathPoint(myxx, myyy);
    }

    private final PointList mapPoints(PointList pts, Annotation annotation, DecodeParams sizeObject) throws Exception {
        PointList newPt = new PointList();
        if (pts != null) {
            int n = pts.size();
            for (int i = 0; i < n; i++) {
                PathPoint pt = transformPoint(pts.get(i), annotation, sizeObject);
                newPt.add(pt);
            }
        }
        return newPt;
    }

    private final Rect mapRect(Rect rec, Annotation annotation, DecodeParams sizeObject) {

        // All four corners are mapped and their bounding box taken, because flips and rotation
        // change which corner ends up top left.
        PathPoint tl = mapPoint(rec.x, rec.y, annotation, sizeObject);
        PathPoint tr = mapPoint(rec.x + rec.width, rec.y, annotation, sizeObject);
        PathPoint br = mapPoint(rec.x + rec.width, rec.y + rec.height, annotation, sizeObject);
        PathPoint bl = mapPoint(rec.x, rec.y + rec.height, annotation, sizeObject);

        PointList working = new PointList();
        working.add(tl);
        working.add(tr);
        working.add(br);
        working.add(bl);
        Rect space = new Rect(working.getBounds());
        return space;
    }

    /**
     * Differs from 1 only with scaleToImage. Compares the decoded width with page width times page
     * scale, and the heights only if the widths match. Page width 850 at scale 2 against decoded
     * width 1275 gives 0.75.
     */
    private final double computeScale(Annotation annotation, DecodeParams sizeObject, DocumentPanel document) {
        double scaleDenominator = 1;

        if (document.hasOption(40)) {
            Dimension d = null;

            if (scaleToImage) {
                if (annotation != null) {
                    d = annotation.getPageSize();
                }
                int otherScale;
                otherScale = sizeObject == null ? 1 : sizeObject.getPageScale();
                // In multi-page overlay mode the larger of the document scale factor and the
                // linked page's scale is used. Without a linked page, the current page scale is
                // the other candidate.
                if (document.isMultiPage()) {
                    int xMy2 = otherScale;
                    if (document.isOverlayMode()) {
                        otherScale = document.getScaleFactor();
                        DocumentPanel2 econd = document.getLinkedPage();
                        if (econd != null) {
                            DecodeParams sizeObject2 = econd.getDecodeParams();
                            if (sizeObject2 != null) {
                                xMy2 = sizeObject2.getPageScale();
                            }
                        }
                        if (xMy2 > otherScale) {
                            otherScale = xMy2;
                        }
                    }
                }
                if (d != null && sizeObject != null) {
                    long newScale = d.width * otherScale;
                    if (newScale != sizeObject.width) {
                        double rat = ((double) sizeObject.width / (double) newScale);
                        scaleDenominator *= rat;
                    } else {
                        newScale = d.height * otherScale;
                        if (newScale != sizeObject.height) {
                            double rat = ((double) sizeObject.height / (double) newScale);
                            scaleDenominator *= rat;
                        }
                    }
                }
            }
        } else {
            // Without option 40, the document scale factor is used directly.
            if (scaleToImage) {
                Dimension d = null;
                int otherScale = document.getScaleFactor();
                if (annotation != null) {
                    d = annotation.getPageSize();
                }
                if (d != null && sizeObject != null) {
                    long newScale = d.width * otherScale;
                    if (newScale != sizeObject.width) {
                        double rat = ((double) sizeObject.width / (double) newScale);
                        scaleDenominator *= rat;
                    } else {
                        newScale = d.height * otherScale;
                        if (newScale != sizeObject.height) {
                            double rat = ((double) sizeObject.height / (double) newScale);
                            scaleDenominator *= rat;
                        }
                    }
                }
            }
        }

        return scaleDenominator;
    }

    /**
     * Uses the annotation's image size and no page scale. Image width 600 decoded at 1200 gives
     * 2.0.
     */
    private final double computeSimpleScale(Annotation annotation, DecodeParams sizeObject, boolean unused, DocumentPanel document) {
        double scaleDenominator = 1;
        if (scaleToImage) {
            Dimension d = null;
            if (annotation != null) {
                d = annotation.getImageSize();
            }
            if (d != null && sizeObject != null) {
                if (d.width != sizeObject.width) {
                    double scaleF = (sizeObject.width / (double) d.width);
                    scaleDenominator *= scaleF;
                } else if (d.height != sizeObject.height) {
                    double scaleF = (sizeObject.height / (double) d.height);
                    scaleDenominator *= scaleF;
                }
            }
        }
        return scaleDenominator;
    }

    protected final PathPoint transformViewPoint(PathPoint pt, Graphics g, ViewOffset viewOffset) {
        return viewOffsetPoint(pt.x, pt.y, g, viewOffset);
    }

    private final int offsetX(ViewOffset viewOffset) {
        return viewOffset.getX();
    }

    private final int offsetY(ViewOffset viewOffset) {
        return viewOffset.getY();
    }

    public final void setViewSize(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }

    public final void setPreview(boolean b) {
        preview = b;
    }

    /**
     * In most branches an offset of 0 or more becomes -1, while negative offsets pass through.
     */
    private final PathPoint viewOffsetPoint(long x, long y, Graphics g, ViewOffset viewOffset) {
        long ox;
        long oy;
        if (viewOffset != null) {
            int offsetX = offsetX(viewOffset);
            int offsetY = offsetY(viewOffset);

            if (useOrigin) {
                if (Environment.isEmbedded() && !preview) {

                    if (offsetX >= 0) {
                        offsetX = -1;
                    }
                    if (offsetY >= 0) {
                        offsetY = -1;
                    }
                    // On embedded hosts with canvas offsets, the canvas scroll position replaces
                    // the clamped offset.
                    if (useCanvasOffset) {
                        offsetX = imageCanvas.getScrollX();
                        offsetY = imageCanvas.getScrollY();
                    }
                } else if (preview) {
                    if (useCanvasOffset) {
                        if (originArea != null) {
                            offsetX = (int) originArea.x;
                            offsetY = (int) originArea.y + imageCanvas.getScrollY();
                        } else {
                            if (offsetX >= 0) {
                                offsetX = -1;
                            }
                            if (offsetY >= 0) {
                                offsetY = -1;
                            }
                        }
                    } else {
                        if (offsetX >= 0) {
                            offsetX = -1;
                        }
                        if (offsetY >= 0) {
                            offsetY = -1;
                        }
                    }
                } else {

                    // originArea is read here without a null check, so it must be set in this
                    // branch.
                    if (AppUtil.isSet(displayMode)) {
                        offsetX = (int) originArea.x;
                        offsetY = (int) originArea.y;
                        if (useCanvasOffset) {
                            if (imageCanvas.isScrolled()) {
                                offsetX = imageCanvas.getScrollX();
                                offsetY = imageCanvas.getScrollY();
                            }
                        }

                    } else {
                        offsetX = (int) originArea.x;
                        offsetY = (int) originArea.y;
                        if (useCanvasOffset) {
                            if (imageCanvas.isScrolled()) {
                                offsetX = imageCanvas.getScrollX();
                                offsetY = imageCanvas.getScrollY();
                            }
                        }

                    }
                }

            } else {
                if (offsetX >= 0) {
                    offsetX = -1;
                }
                if (offsetY >= 0) {
                    offsetY = -1;
                }
            }

            ox = (long) (x + offsetX);
            oy = (long) (y + offsetY);
            // scaleToImage adds 2 pixels on both axes in either branch.
            if (scaleToImage) {
                ox += ((2));
                oy += ((2));
            }

            // The extra offset from setExtraOffset applies only with a view offset. originX and
            // originY from setOffset apply only without one.
            ox += (extraOffsetX);
            oy += (extraOffsetY);
        } else {
            int offsetX = 0;
            int offsetY = 0;
            if (scaleToImage) {
                offsetX += 2;
                offsetY += 2;
            }
            ox = (long) (x + originX + offsetX);
            oy = (long) (y + originY + offsetY);
        }
        return new PathPoint(ox, oy);
    }

    /**
     * Width and height are absolute differences, so they stay positive, but x and y come from the
     * first corner rather than the minimum.
     */
    protected final Rect viewBounds(Rect rnd, Graphics g, ViewOffset viewOffset) {
        Rect ret = new Rect();

        PathPoint tl = viewOffsetPoint(rnd.x, rnd.y, g, viewOffset);
        PathPoint tr = viewOffsetPoint(rnd.x + rnd.width, rnd.y, g, viewOffset);
        PathPoint br = viewOffsetPoint(rnd.x + rnd.width, rnd.y + rnd.height, g, viewOffset);

        ret.x = tl.x;
        ret.y = tl.y;
        ret.width = Math.abs(tr.x - tl.x);
        ret.height = Math.abs(br.y - tr.y);
        return ret;
    }

    private final PointList viewPoints(PointList pts, Graphics g, ViewOffset viewOffset) {
        PointList newPt = new PointList();
        if (pts != null) {
            int n = pts.size();
            for (int i = 0; i < n; i++) {
                PathPoint pt = transformViewPoint(pts.get(i), g, viewOffset);
                newPt.add(pt);
            }
        }
        return newPt;
    }

    /**
     * Length 10 at scale 1.5 gives 15, then 30 when image width 600 is decoded at 1200. The width
     * ratio is preferred, and integer division truncates.
     */
    public final long scaleLength(long len, Annotation annotation, DecodeParams sizeObject) {
        long pixW = ((long) (len * this.scale));
        Dimension d = null;
        if (scaleToImage) {
            if (annotation != null) {
                d = annotation.getImageSize();
            }
            if (d != null && sizeObject != null) {

                if (d.width != sizeObject.width) {
                    pixW = pixW * sizeObject.width / d.width;
                } else if (d.height != sizeObject.height) {
                    pixW = pixW * sizeObject.height / d.height;
                }
            }
        }

        return pixW;
    }

    /**
     * Lays the item out when isInBounds holds or the item asks for a refresh.
     */
    public final void refreshItem(Component component, ProgressListener listener, Annotation o,
                                  double zoom2, int x, int y, int page, DecodeParams sizeObject, DocumentPanel document)
            throws Exception {
        if (isInBounds(zoom2, x, y, page, sizeObject) || o.needsRefresh()) {
            layoutItem(component, listener, o, sizeObject, document);
        }
    }

    protected final void layoutItem(Component c, ProgressListener l, Annotation o,
                                    DecodeParams sz, DocumentPanel document) throws Exception {
        if (o != null) {
            // Layout runs only for items that need it and pass the layer mask. The view scale
            // below is set in every case.
            if (o.needsLayout() && o.maskGroup(layerMask) == layerMask) {
                o.prepare(c, l, sz, currentUser, document);
                switch (o.getKind()) {
                    case 1:
                        o.setViewLabelRect(mapRect(o.getSelectionRect(), o, sz));
                        break;
                    case 2:
                        o.setViewShapeBounds(mapRect(o.getShapeBounds(), o, sz));
                        o.setViewTailBounds(mapRect(o.getTailBounds(), o, sz));
                        o.setViewLabelRect(mapRect(o.getLabelRect(), o, sz));
                        break;
                    case 3:
                    case 6:
                        o.setViewStrokeBounds(mapRect(o.getStrokeBounds(), o, sz));
                        break;
                    case 4:
                    case 5:
                        o.setViewShapeBounds(mapRect(o.getShapeBounds(), o, sz));
                        o.setViewFrameBounds(mapRect(o.getFrameBounds(), o, sz));
                        break;
                    case 7:
                    case 9:
                        o.setViewShapeBounds(mapRect(o.getShapeBounds(), o, sz));
                        // Minimum view bounds are at least 20 by 20 before mapping, or 1 by 1 with
                        // a zero pen, anchored at the shape's top left.
                        if (o.hasMinimumSize()) {
                            long minW;
                            long minH;
                            if (o.usesZeroPen()) {
                                minW = Math.max(o.getWidth(), 1L);
                                minH = Math.max(o.getHeight(), 1L);
                            } else {
                                minW = Math.max(o.getWidth(), 20L);
                                minH = Math.max(o.getHeight(), 20L);
                            }
                            o.setViewMinimumBounds(mapRect(new Rect(o.getShapeBounds().x, o.getShapeBounds().y, minW, minH), o, sz));
                        }
                        break;
                    default:
                        break;
                }
            }
            // Kind 9 items without a fixed scale use the page-based scale; everything else uses
            // the image-size ratio.
            if (o.getKind() == 9 && !o.hasFixedScale()) {
                if (o.getKind() == 9) {
                    o.setViewScale(computeScale(o, sz, document));
                }
            } else {
                o.setViewScale(computeSimpleScale(o, sz, document.isOverlayMode(), document));
            }
        }
    }

    public final void setOffset(long x, long y) {
        originX = x;
        originY = y;
    }

    public final void setExtraOffset(long o, long v) {
        extraOffsetX = o;
        extraOffsetY = v;
    }

}
