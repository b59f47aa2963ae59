package app.annotate;

import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import ji.awt.NamedThread;
import ji.awt.ItemMap;
import ji.awt.PointList;
import ji.awt.PathPoint;
import ji.awt.Rect;
import ji.awt.ViewControl;
import ji.document.DocumentPanel;
import app.graphic.ColorSelectionListener;
import app.image.Image2;
import app.image.DecodeParams;
import ji.util.AppUtil;
import ji.util.FeatureFlags;
import ji.v1base.jiPanel;
import ji.v1event.ClipboardEvent;

public class AnnotationDialog {
    private static Object lock = new Object();
    private AnnotationContext host;
    private boolean annotationVisible = false;
    private String title2 = null;
    private int pageWidth;
    private Rect bounds2;
    private boolean active;
    static int instanceCount = 0;
    private ViewControl control = null;
    private DecodeParams decodeParams = null;
    private static int nextId = 1;
    private Image2 canvas = null;
    private DocumentPanel document = null;
    private Rect cursorArea = null;
    private int interval = 60;
    private double scale = 0.0;
    private int offsetX = 0;
    private int offsetY = 0;
    private static int openCount = 0;
    private int selectedIndex = -1;
    private ColorSelectionListener currentTask = null;
    private ItemMap dialogs = new ItemMap("jiAnnotateDialogs");
    private PopupWindow writer = null;
    private String padding = null;
    private jiPanel panel = null;
    private ActionListener actionListener = null;
    private CheckboxGroup checkboxGroup = null;
    private boolean editable = false;
    private ToolItem startHandle = null;
    private ToolItem endHandle = null;
    private ToolItem clipboard = null;
    private ToolItem addTool = null;
    private ToolItem deleteTool = null;
    private static String PropertyId = null;
    private String logName = null;
    private String label = null;
    protected Caret caret = null;
    private ItemMap pending = null;
    private boolean changed = false;
    private ItemMap bindings = null;

    class RefreshTask implements Runnable {
        @Override
        public void run() {
            if (canvas != null) {
                canvas.fireEvent(new ClipboardEvent(canvas, 2));
            }
        }
    }

    public final boolean setFieldText(Markup markup,
            String value,
            String targetId,
            boolean createNew) {
        boolean isChanged = false;
        if (value != null) {
            if (AppUtil.isEmpty(value)) {
                value = "";
            }
            if (!AppUtil.isEmpty(value) || createNew) {
                isChanged = (AppUtil.isEmpty(targetId) && !createNew)
                        || !value.equals(targetId);
                if (isChanged) {
                    this.updateMarkupText(this.document, markup, value);
                    markup.setStamp(AppUtil.currentStamp(), this.title2);
                    markup.setImageSize(new Dimension(decodeParams.width, decodeParams.height), decodeParams.resolution);
                    this.add(markup);
                }
                return isChanged || createNew;
            }
        }
        return false;
    }

    public void showMessage(Markup markup) {
        try {
            if (markup.getType() == 8) {
                String message = markup.getText();
                String title = this.getResourceText(482);
                if (AppUtil.isEmpty(message)) {
                    message = this.getResourceText(483);
                }
                int icon = title.length() - message.length();
                String s = String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(message)))).append(" \n \n").append(AppUtil.format(markup.getDetails(), true))));
                if (this.currentTask == null) {
                    this.currentTask = new ColorSelectionListener(this.logName);
                }
                if (FeatureFlags.isEnabled(109)) {
                    this.currentTask.show(this.getResourceText(482), "", s, this.canvas, true, false, this.logName, 48, '\u0000', false, true, false, null, AppUtil.dialogStyle, 0, 1);
                } else {
                    this.currentTask.show(this.getResourceText(482), "", s, this.canvas, true, false, this.logName, 48, '\u0000', false, true, false, null, AppUtil.dialogStyle, 0, 0);
                }
            }
        } catch (Exception ex) {
            if (AppUtil.isDebug()) {
                ex.printStackTrace();
            }
        }
    }

    public final void openPopup() {
        try {
            if (this.writer == null) {
                this.writer = new PopupWindow(this.logName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void closePopup() {
        try {
            if (this.writer != null) {
                this.writer.dispose();
            }
        } catch (Exception ignored) {
        }
        this.writer = null;
    }

    public void reset2() {
        try {
            this.pending = null;
            this.startHandle = null;
            this.deleteTool = null;
            this.endHandle = null;
            this.addTool = null;
            this.clipboard = null;
            this.close2();
            this.clearItemMap();
            this.closePopup();
            this.release();
            this.releaseSecurityLibrary();
            this.cursorArea = null;
            this.reset();
            this.canvas = null;
            this.releaseResources();
            if (this.host != null) {
                this.host.dispose();
            }
            try {
                if (this.currentTask != null) {
                    this.currentTask.dispose();
                }
            } catch (Exception ex) {
            }
            try {
                if (this.bindings != null) {
                    for (int i = 0; i < this.bindings.size(); ++i) {
                        AnnotationTextListener binding = (AnnotationTextListener) this.bindings.get(i);
                        binding.release();
                    }
                    this.bindings.clear();
                }
            } catch (Exception ex) {
            }
            try {
                if (this.dialogs != null) {
                    for (int i = 0; i < this.dialogs.size(); ++i) {
                        ColorSelectionListener dialog = (ColorSelectionListener) this.dialogs.get(i);
                        dialog.dispose();
                    }
                    this.dialogs.clear();
                }
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
        }
    }

    public final void updateMarkupText(Component source, Markup markup, String newText) {
        String oldText = markup.getText();
        if (oldText != null && newText != null) {
            if (!oldText.equals(newText)) {
                if (markup.isCached() || markup.isRendered()) {
                    markup.invalidate();
                }
                markup.setText(source, newText);
            } else {
                markup.setText(source, newText);
            }
        } else if (oldText == null && newText != null) {
            markup.setText(source, newText);
        } else if (oldText != null && newText == null) {
            if (markup.isCached() || markup.isRendered()) {
                markup.invalidate();
            }
            markup.setText(source, newText);
        } else {
            markup.setText(source, newText);
        }
        if (this.canvas != null) {
            this.canvas.refresh(this.canvas.getViewArea());
        }
    }

    public boolean isEditKey(KeyEvent e) {
        int keyCode = e.getKeyCode();
        char keyChar = e.getKeyChar();
        if (keyCode >= KeyEvent.VK_SPACE) {
            return true;
        }
        if (keyCode == KeyEvent.VK_ENTER) {
            return true;
        }
        return keyCode == KeyEvent.VK_UNDEFINED && keyChar != KeyEvent.CHAR_UNDEFINED;
    }

    public final boolean handleKey(Image2 host, DocumentPanel source,
            Markup markup,
            KeyEvent keyEvent,
            PointList refreshRegions,
            ItemMap allMarkups) {
        boolean consumed = false;
        boolean textInserted = false;
        boolean selectionDeleted = false;
        int keyCode = keyEvent.getKeyCode();
        String text = markup.getText();
        int textLengthBefore = Math.max(markup.getCharCount(), 0);
        int[] oldXs = null;
        int[] oldYs = null;
        int[] oldWs = null;
        int[] oldHs = null;
        String[] oldIds = null;
        Rectangle bounds = markup.getShape().getBounds();
        PointList damagedPoints = new PointList();
        int margin = 4;
        int oldSelectionStart = markup.getSelectionStart();
        int oldSelectionEnd = markup.getSelectionEnd();
        boolean textChanged = false;
        markup.setFullRepaint(false);
        if (markup.getCharXs() != null) {
            int[] v = markup.getCharXs();
            oldXs = new int[v.length];
            System.arraycopy(v, 0, oldXs, 0, v.length);
            v = markup.getCharYs();
            oldYs = new int[v.length];
            System.arraycopy(v, 0, oldYs, 0, v.length);
            v = markup.getCharWidths();
            oldWs = new int[v.length];
            System.arraycopy(v, 0, oldWs, 0, v.length);
            v = markup.getCharHeights();
            oldHs = new int[v.length];
            System.arraycopy(v, 0, oldHs, 0, v.length);
            String[] vs = markup.getCharIds();
            oldIds = new String[vs.length];
            System.arraycopy(vs, 0, oldIds, 0, vs.length);
        }
        try {
            if ((!AppUtil.liveUpdate || !markup.isOnPage(this.pageWidth)) && this.host != null) {
                this.host.setModified(true);
            }
            boolean markRect = AppUtil.liveUpdate && markup.isOnPage(this.pageWidth);
            boolean repeat = true;
            while (repeat) {
                repeat = false;
                boolean isShiftDown = (keyEvent.getModifiers() & 1) > 0;
                boolean isControlDown = (keyEvent.getModifiers() & 2) > 0;
                boolean isAltDown = (keyEvent.getModifiers() & 8) > 0;
                String current = markup.getText();
                switch (keyCode) {
                    case 35: {
                        consumed = true;
                        if (isShiftDown) {
                            textChanged = true;
                        }
                        if (isControlDown) {
                            markup.moveToTextEnd(isShiftDown);
                        } else {
                            markup.moveToLineEnd(isShiftDown);
                        }
                        break;
                    }
                    case 36: {
                        consumed = true;
                        if (isShiftDown) {
                            textChanged = true;
                        }
                        if (isControlDown) {
                            markup.moveToTextStart(isShiftDown);
                        } else {
                            markup.moveToLineStart(isShiftDown);
                        }
                        break;
                    }
                    case 37: {
                        consumed = true;
                        if (isShiftDown) {
                            textChanged = true;
                        }
                        if (isControlDown) {
                            markup.moveWordLeft(isShiftDown);
                        } else {
                            markup.moveLeft(isShiftDown);
                        }
                        break;
                    }
                    case 40: {
                        consumed = true;
                        if (isShiftDown) {
                            textChanged = true;
                        }
                        markup.moveDown(isShiftDown);
                        break;
                    }
                    case 39: {
                        consumed = true;
                        if (isShiftDown) {
                            textChanged = true;
                        }
                        if (isControlDown) {
                            markup.moveWordRight(isShiftDown);
                        } else {
                            markup.moveRight(isShiftDown);
                        }
                        break;
                    }
                    case 38: {
                        if (isShiftDown) {
                            textChanged = true;
                        }
                        consumed = true;
                        markup.moveUp(isShiftDown);
                        break;
                    }
                    case 9: {
                        this.ensurePadding();
                        this.insertText(source, markup, this.padding, false, PropertyId);
                        textInserted = true;
                        textChanged = true;
                        break;
                    }
                    case 33:
                    case 34: {
                        break;
                    }
                    case 8: {
                        if (!AppUtil.isEmpty(current)) {
                            markup.saveUndo();
                            markup.moveLeft(false);
                            this.updateMarkupText(source, markup, current.substring(0, markup.getCaretPosition()) + current.substring(markup.getCaretPosition() + 1));
                            textChanged = true;
                        }
                        break;
                    }
                    case 127: {
                        if (!AppUtil.isEmpty(current)) {
                            if (markup.getSelectionStart() >= 0 && markup.getSelectionEnd() >= 0) {
                                this.extractSelection(markup, true, true);
                                textChanged = true;
                                selectionDeleted = true;
                                break;
                            }
                            if (markup.getCaretPosition() >= AppUtil.safeLength(markup.getText())) {
                                break;
                            }
                            markup.saveUndo();
                            this.updateMarkupText(source, markup, current.substring(0, markup.getCaretPosition()) + current.substring(markup.getCaretPosition() + 1));
                            textChanged = true;
                        }
                        break;
                    }
                    case 155: {
                        if (!isShiftDown) break;
                        this.insertText(source, markup, markup.getClipboardText(), true, PropertyId);
                        textInserted = true;
                        textChanged = true;
                        break;
                    }
                    default: {
                        boolean keyAccepted = true;
                        if (this.isEditKey(keyEvent)) {
                            String clip;
                            if ((keyCode == 88 || keyCode == 120) && isControlDown) {
                                this.extractSelection(markup, true, true);
                                selectionDeleted = true;
                                keyAccepted = false;
                                textChanged = true;
                            } else if ((keyCode == 86 || keyCode == 118) && isControlDown && (clip = this.readClipboard()) != null) {
                                if (AppUtil.isEmpty(clip)) {
                                    clip = markup.getClipboardText();
                                }
                                this.insertText(source, markup, clip, true, PropertyId);
                                textInserted = true;
                                keyAccepted = false;
                                textChanged = true;
                            } else if ((keyCode == 90 || keyCode == 122) && isControlDown) {
                                this.requestFocus(markup);
                                textChanged = true;
                                keyAccepted = false;
                            } else if ((keyCode == 67 || keyCode == 99) && isControlDown) {
                                this.extractSelection(markup, true, false);
                                selectionDeleted = true;
                                textChanged = true;
                                keyAccepted = false;
                            }
                            ShortcutKeys shortcutManager = AppUtil.getShortcuts();
                            for (int i = 0; i < shortcutManager.size(); ++i) {
                                if (!shortcutManager.getKeyName(i).equals(KeyEvent.getKeyText(keyCode)) || shortcutManager.isControl(i) != isControlDown || shortcutManager.isShift(i) != isShiftDown || shortcutManager.isAlt(i) != isAltDown)
                                    continue;
                                if (markup.getSelectionStart() >= 0 && markup.getSelectionEnd() >= 0) {
                                    this.extractSelection(markup, false, true);
                                    selectionDeleted = true;
                                }
                                this.insertText(source, markup, shortcutManager.getText(i), true, PropertyId);
                                textInserted = true;
                                textChanged = true;
                                keyAccepted = false;
                            }
                            if (keyAccepted) {
                                if (markup.getSelectionStart() >= 0 && markup.getSelectionEnd() >= 0) {
                                    this.extractSelection(markup, false, true);
                                    selectionDeleted = true;
                                }
                                this.insertText(source, markup, "" + keyEvent.getKeyChar(), true, PropertyId);
                                textInserted = true;
                                textChanged = true;
                            }
                        }
                        break;
                    }
                }
                if (allMarkups == null || allMarkups.size() <= 0) continue;
                keyEvent = (KeyEvent) allMarkups.get(0);
                allMarkups.remove(0);
                repeat = true;
            }
            if (markRect && AppUtil.liveUpdate && markup.isOnPage(this.pageWidth)) {
                if (textChanged) {
                    markup.layoutText(source, this.decodeParams);
                }
                // Collects the character boxes whose layout changed, so only that area is repainted.
                try {
                    if (oldXs != null) {
                        int[] xs = markup.getCharXs();
                        int[] ys = markup.getCharYs();
                        int[] ws = markup.getCharWidths();
                        int[] hs = markup.getCharHeights();
                        String[] ids = markup.getCharIds();
                        try {
                            int newLength = markup.getText().length();
                            int oldLength = text.length();
                            int firstOld = oldLength;
                            int lastOld = -1;
                            int firstNew = newLength;
                            int lastNew = -1;
                            for (int i = 0; i < oldLength; ++i) {
                                boolean found = false;
                                String id = oldIds[i];
                                for (int j = 0; j < newLength; ++j) {
                                    if (!ids[j].equals(id)) continue;
                                    found = true;
                                    break;
                                }
                                if (found || i >= oldLength) continue;
                                damagedPoints.addPoint(oldXs[i], oldYs[i]);
                                damagedPoints.addPoint(oldXs[i] + oldWs[i], oldYs[i] + oldHs[i]);
                                firstOld = Math.min(i, firstOld);
                                lastOld = Math.max(i, lastOld);
                            }
                            for (int i = 0; i < newLength; ++i) {
                                boolean found = false;
                                String id = ids[i];
                                for (int j = 0; j < oldIds.length; ++j) {
                                    if (!oldIds[j].equals(id)) continue;
                                    found = true;
                                    break;
                                }
                                if (found) continue;
                                damagedPoints.addPoint(xs[i], ys[i]);
                                damagedPoints.addPoint(xs[i] + ws[i], ys[i] + hs[i]);
                                firstNew = Math.min(i, firstNew);
                                lastNew = Math.max(i, lastNew);
                            }
                            if (textInserted) {
                                try {
                                    int k = Math.max(markup.getCharCount() - 1, 0);
                                    for (int i2 = textLengthBefore; i2 <= k; ++i2) {
                                        damagedPoints.addPoint(xs[i2], ys[i2]);
                                        damagedPoints.addPoint(xs[i2] + ws[i2] * 3, ys[i2] + hs[i2]);
                                        firstNew = Math.min(i2, firstNew);
                                        lastNew = Math.max(i2, lastNew);
                                    }
                                } catch (Exception ex) {
                                }
                            }
                            int cc = markup.getSelectionStart();
                            int ce = markup.getSelectionEnd();
                            if (cc >= 0 && ce >= 0) {
                                for (int i = cc; i < ce + 1; ++i) {
                                    if (oldSelectionStart >= 0 && oldSelectionEnd >= 0) {
                                        if ((i < oldSelectionStart || i > oldSelectionEnd) && i < xs.length) {
                                            damagedPoints.addPoint(xs[i], ys[i]);
                                            damagedPoints.addPoint(xs[i] + ws[i], ys[i] + hs[i]);
                                            firstNew = Math.min(i, firstNew);
                                            lastNew = Math.max(i, lastNew);
                                        }
                                    } else if (i < xs.length) {
                                        damagedPoints.addPoint(xs[i], ys[i]);
                                        damagedPoints.addPoint(xs[i] + ws[i], ys[i] + hs[i]);
                                        firstNew = Math.min(i, firstNew);
                                        lastNew = Math.max(i, lastNew);
                                    }
                                }
                            }
                            if (oldSelectionStart >= 0 && oldSelectionEnd >= 0) {
                                for (int i = oldSelectionStart; i < oldSelectionEnd + 1; ++i) {
                                    if (cc >= 0 && ce >= 0) {
                                        if ((i < cc || i > ce) && i < oldXs.length) {
                                            damagedPoints.addPoint(oldXs[i], oldYs[i]);
                                            damagedPoints.addPoint(oldXs[i] + oldWs[i], oldYs[i] + oldHs[i]);
                                            firstOld = Math.min(i, firstOld);
                                            lastOld = Math.max(i, lastOld);
                                        }
                                    } else if (i < oldXs.length) {
                                        damagedPoints.addPoint(oldXs[i], oldYs[i]);
                                        damagedPoints.addPoint(oldXs[i] + oldWs[i], oldYs[i] + oldHs[i]);
                                        firstOld = Math.min(i, firstOld);
                                        lastOld = Math.max(i, lastOld);
                                    }
                                }
                            }
                            for (int i = firstOld; i < lastOld; ++i) {
                                damagedPoints.addPoint(oldXs[i], oldYs[i]);
                                damagedPoints.addPoint(oldXs[i] + oldWs[i], oldYs[i] + oldHs[i]);
                            }
                            for (int i = firstNew; i < lastNew; ++i) {
                                damagedPoints.addPoint(xs[i], ys[i]);
                                damagedPoints.addPoint(xs[i] + ws[i], ys[i] + hs[i]);
                            }
                            if (damagedPoints.pointCount() == 0 && textLengthBefore != Math.max(markup.getCharCount(), 0) && textLengthBefore < oldLength) {
                                damagedPoints.addPoint(oldXs[textLengthBefore] - margin, oldYs[textLengthBefore]);
                                damagedPoints.addPoint(oldXs[textLengthBefore] + oldWs[textLengthBefore] + margin, oldYs[textLengthBefore] + oldHs[textLengthBefore]);
                            }
                        } catch (Exception ex) {
                        }
                    }
                } catch (Exception ex) {
                }
                if (selectionDeleted) {
                    markup.setFullRepaint(true);
                } else {
                    int left = Math.min(bounds.x, bounds.x + bounds.width);
                    int top = Math.max(bounds.y, bounds.y + bounds.height);
                    Polygon damage = new PointList();
                    try {
                        if (markup.getRotation() + markup.getPageRotation() == 0) {
                            for (int i = 0; i < damagedPoints.pointCount(); ++i) {
                                PathPoint p = damagedPoints.getPoint(i);
                                damage.addPoint((int) (left + p.x), (int) (top - (bounds.height - p.y)));
                            }
                        } else {
                            for (int i = 0; i < damagedPoints.pointCount(); ++i) {
                                PathPoint p = damagedPoints.getPoint(i);
                                damage.addPoint((int) (left + p.x), (int) (top - p.y));
                            }
                        }
                    } catch (Exception ex) {
                    }
                    bounds = damage.getBounds();
                    bounds.width += 2;
                    bounds.x -= 4;
                    bounds.width += 8;
                    if (!markup.isHidden()) {
                        refreshRegions.addRegion(new Rect(bounds));
                    }
                }
            }
        } catch (Exception exception) {
        }
        if (!consumed) {
            markup.setLastEditTime(System.currentTimeMillis());
        }
        return consumed;
    }

    // Asks the viewer for the clipboard text and waits up to ten seconds for the answer.
    private final String readClipboard() {
        String clip = "";
        try {
            if (this.canvas != null) {
                AppUtil.resetClipboard();
                new NamedThread(this.logName, new RefreshTask()).start();
                int waited = 0;
                int INC = 100;
                int LIMIT = 10000;
                while (!AppUtil.isClipboardReady() && waited < LIMIT) {
                    waited += INC;
                    AppUtil.sleep(INC, 1002, this.logName);
                }
                clip = AppUtil.getClipboardText();
            }
        } catch (Exception ex) {
        }
        return clip;
    }

    private final void ensurePadding() {
        try {
            if (this.padding == null) {
                char[] padChars = new char[AppUtil.getTabSize()];
                for (int i = 0; i < padChars.length; ++i) {
                    padChars[i] = 32;
                }
                this.padding = new String(padChars);
            }
        } catch (Exception ex) {
        }
    }

    private final void requestFocus(Markup markup) {
        try {
            markup.undo((Component) this.document);
        } catch (Exception ex) {
        }
    }

    private final String extractSelection(Markup markup,
            boolean isCut,
            boolean notify) {
        String sel = null;
        try {
            String value = markup.getText();
            if (!AppUtil.isEmpty(value)) {
                sel = this.getSelectedText(markup, isCut);
                if (!AppUtil.isEmpty(sel) && sel != null && notify) {
                    int caret = markup.getCaretPosition();
                    markup.saveUndo();
                    this.updateMarkupText(this.document, markup, value.substring(0, markup.getSelectionStart()) + value.substring(markup.getSelectionEnd() + 1));
                    markup.clearSelection();
                    markup.setCaretPosition(caret);
                }
            }
        } catch (Exception ex) {
        }
        return sel;
    }

    public final String getSelectedText(Markup markup, boolean useSelection) {
        String sel = null;
        try {
            String value = markup.getText();
            if (!AppUtil.isEmpty(value)) {
                if (markup.getSelectionStart() >= 0 && markup.getSelectionEnd() >= 0) {
                    sel = value.substring(markup.getSelectionStart(), markup.getSelectionEnd() + 1);
                } else {
                    sel = value;
                }
                if (!AppUtil.isEmpty(sel) && useSelection) {
                    markup.setClipboardText(sel);
                    if (this.canvas != null) {
                        this.canvas.fireEvent(new ClipboardEvent(this.canvas, 1, sel));
                    }
                }
            }
        } catch (Exception ex) {
        }
        return sel;
    }

    public final void insertText(Component source, Markup markup, String value, boolean move, String encoding) {
        try {
            if (!AppUtil.isEmpty(value)) {
                try {
                    if (encoding != null) {
                        value = new String(value.getBytes(encoding), encoding);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                String original = markup.getText();
                String before = "";
                String after = "";
                if (AppUtil.isEmpty(original)) {
                    original = "";
                }
                if (move) {
                    markup.saveUndo();
                }
                if (AppUtil.isEmpty(original)) {
                    this.updateMarkupText(source, markup, value);
                    markup.moveToLineEnd(false);
                } else if (markup.isCaretAtEnd()) {
                    this.updateMarkupText(source, markup, original + value);
                    markup.moveToTextEnd(false);
                } else {
                    before = original.substring(0, Math.min(markup.getCaretPosition(), original.length()));
                    after = original.substring(Math.min(markup.getCaretPosition(), original.length()));
                    this.updateMarkupText(source, markup, "" + before + value + after);
                    for (int i = 0; i < value.length(); ++i) {
                        markup.moveRight(false);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }
}
