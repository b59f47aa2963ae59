package app.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.image.Image2;
import ji.document.Viewers;
import netscape.javascript.JSObject;

/**
 * The applet's page-script methods, one group each, called as a page's script calls them on the
 * applet behind its licence check (PageHost), checked on the panel's state or output.
 */
class PageScriptTest {

    @TempDir
    File dir;

    /** The page's applet with doc.tif (3 pages, 400 x 520) beside it, opened with openFile. */
    private PageHost open(String... parameters) throws Exception {
        Viewers.tiff(dir, "doc.tif", "CCITT T.6", 3);
        PageHost h = new PageHost(dir, parameters);
        h.applet.openFile("doc.tif", 1);
        Viewers.waitFor(() -> h.panel.getPageCount() == 3 && h.panel.getPageNumber() == 1 && h.applet.isImageOK(), 15000);
        return h;
    }

    private static void write(File f, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("ISO-8859-1"));
        }
    }

    private static Image2 view(PageHost h) {
        return (Image2) Viewers.field(h.panel.getEngine(), ji.document.DocumentPanel2.class, "engine");
    }

    @Test
    void openAndClose() throws Exception {
        PageHost h = open();
        try {
            assertEquals(3, h.applet.getNumPages());
            h.applet.setPage(3);
            assertTrue(Viewers.waitFor(() -> h.applet.getPage() == 3, 5000), "page 3");
            h.applet.closeDocument();
            assertTrue(Viewers.waitFor(() -> !h.panel.hasOpenDocument(), 5000), "closed");
            assertEquals(0, h.applet.getNumPages());
            assertEquals(1, h.applet.getPage(), "a ready viewer answers page 1, not the closed document's page");
            assertFalse(h.applet.isMultipageTif());
            // The panel's least page size, which it answers without decode parameters.
            assertEquals(10, h.applet.getImageWidth());
            assertEquals(10, h.applet.getImageHeight());
        } finally {
            h.close();
        }
    }

    @Test
    void documentListSwitchesDocuments() throws Exception {
        Viewers.tiff(dir, "two.tif", null, 2);
        write(new File(dir, "one.txt"), "filename=doc.tif\n");
        write(new File(dir, "two.txt"), "filename=two.tif\n");
        PageHost h = open();
        try {
            h.applet.initializeDocumentArray(2);
            h.applet.setDocumentArray("one.txt", 0);
            h.applet.setDocumentArray("two.txt", 1);
            h.applet.openDocumentArray(1);
            assertTrue(Viewers.waitFor(() -> h.panel.getPageCount() == 3, 10000), "first document");
            h.applet.nextDoc();
            assertTrue(Viewers.waitFor(() -> h.panel.getPageCount() == 2, 10000), "next document");
            assertEquals(2, h.applet.getDocIndex());
            assertEquals(2, h.applet.getNumDocs());
        } finally {
            h.close();
        }
    }

    /** The document buttons go through the applet's doc1..docN parameter files (first and last: feature 229). */
    @Test
    void documentButtonsSwitchTheDocumentsOfTheParameters() throws Exception {
        ji.util.FeatureFlags.set(229, true);
        Viewers.tiff(dir, "doc.tif", "CCITT T.6", 3);
        Viewers.tiff(dir, "two.tif", null, 2);
        write(new File(dir, "one.txt"), "filename=doc.tif\n");
        write(new File(dir, "two.txt"), "filename=two.tif\n");
        PageHost h = new PageHost(dir, "doc1", "one.txt", "doc2", "two.txt");
        try {
            assertTrue(Viewers.waitFor(() -> h.panel.getPageCount() == 3, 10000), "doc1 at the start");
            int[][] steps = { { 2, 2 }, { 1, 3 }, { 2, 2 }, { 1, 3 } };
            String[] buttons = { "nextd", "prevd", "lastd", "firstd" };
            for (int i = 0; i < buttons.length; i++) {
                int[] want = steps[i];
                app.graphic.jiImageButton button = Viewers.toolbarButton(h.panel, buttons[i]);
                // the last switch has ended on the applet's command thread (a running command stays queued)
                // and its open thread: a switch closes the document that open still waits for
                assertTrue(Viewers.waitFor(() -> jiApplet.getCommandQueue(h.applet).isEmpty() && button.isEnabled()
                        && !(Boolean) Viewers.field(h.applet, jiApplet.class, "openInProgress"), 10000), buttons[i] + " ready");
                click(button);
                assertTrue(Viewers.waitFor(() -> h.applet.getDocIndex() == want[0] && h.panel.getPageCount() == want[1], 10000), buttons[i]);
            }
        } finally {
            ji.util.FeatureFlags.set(229, false);
            h.close();
        }
    }

    /**
     * The backgroundImage parameter's picture is drawn with the page, and the adjust image
     * dialog's → moves it right when its background choice is on (the button shows with
     * features 59 and 63, as the applet's overlayAdjustmentUI parameters set them).
     */
    @Test
    void backgroundImageIsTheLayerTheAdjustDialogMoves() throws Exception {
        ji.util.FeatureFlags.set(59, true);
        ji.util.FeatureFlags.set(63, true);
        Viewers.tiff(dir, "doc.tif", "CCITT T.6", 3);
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(400, 520, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = picture.createGraphics();
        g.setColor(java.awt.Color.white);
        g.fillRect(0, 0, 400, 520);
        g.setColor(java.awt.Color.red);
        g.fillRect(200, 340, 160, 140);
        g.setColor(java.awt.Color.white);
        g.fillRect(220, 360, 120, 100);
        g.dispose();
        javax.imageio.ImageIO.write(picture, "png", new File(dir, "frame.png"));
        PageHost h = new PageHost(dir, "filename", "doc.tif", "backgroundImage", "frame.png");
        try {
            // at row 410 the frame's left side spans x 200-219; the page is white there
            java.util.function.IntPredicate red = x -> (view(h).getDisplayImage().getRGB(x, 410) & 0xffffff) == 0xff0000;
            java.util.function.BooleanSupplier page = () -> Viewers.showsPage(view(h).getDisplayImage(), new Rectangle(0, 0, 400, 520), 1);
            assertTrue(Viewers.waitOnEventThread(() -> page.getAsBoolean() && red.test(202) && !red.test(222), 10000), "the frame is drawn with the page");
            app.graphic.jiImageButton button = Viewers.toolbarButton(h.panel, "adjustimage");
            assertTrue(Viewers.waitFor(button::isEnabled, 5000), "the adjust image button is on");
            click(button);
            ji.adjustment.AdjustmentDialog[] dialog = { null };
            assertTrue(Viewers.waitFor(() -> (dialog[0] = (ji.adjustment.AdjustmentDialog) Viewers.field(h.panel, ji.document.DocumentPanel.class, "adjustmentDialog")) != null
                    && dialog[0].isShowing(), 5000), "the dialog shows");
            java.awt.Checkbox background = (java.awt.Checkbox) Viewers.field(dialog[0], ji.adjustment.AdjustmentDialog.class, "background");
            for (java.awt.Component c : ((java.awt.Container) Viewers.field(dialog[0], ji.adjustment.AdjustmentDialog.class, "controls")).getComponents())
                if (c instanceof java.awt.Button && "right".equals(((java.awt.Button) c).getActionCommand()))
                    EventQueue.invokeAndWait(() -> {
                        background.setState(true);
                        c.dispatchEvent(new java.awt.event.ActionEvent(c, java.awt.event.ActionEvent.ACTION_PERFORMED, "right"));
                    });
            assertTrue(Viewers.waitOnEventThread(() -> page.getAsBoolean() && !red.test(202) && red.test(222), 5000), "→ moves the frame right, not the page");
        } finally {
            h.panel.setAdjustmentShown(false);
            ji.util.FeatureFlags.set(59, false);
            ji.util.FeatureFlags.set(63, false);
            h.close();
        }
    }

    static void click(java.awt.Component c) throws Exception {
        EventQueue.invokeAndWait(() -> {
            long t = System.currentTimeMillis();
            for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
                c.dispatchEvent(new MouseEvent(c, id, t, java.awt.event.InputEvent.BUTTON1_DOWN_MASK, 3, 3, 1, false, MouseEvent.BUTTON1));
        });
    }

    /**
     * Right-clicks the middle of the page, checks that the panel's menu opened on it, and closes it
     * with Escape; first it waits, as a user does, for the command that runs to end (the panel is
     * disabled meanwhile and keeps its menu shut).
     */
    private static java.awt.PopupMenu rightClickMenu(PageHost h) throws Exception {
        Image2 v = view(h);
        assertTrue(Viewers.waitFor(h.panel::isEnabled, 5000), "no command runs");
        Rectangle b = v.getImageBounds();
        EventQueue.invokeAndWait(() -> v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                java.awt.event.InputEvent.BUTTON3_MASK, b.x + b.width / 2, b.y + b.height / 2, 1, true, MouseEvent.BUTTON3)));
        java.awt.PopupMenu menu = (java.awt.PopupMenu) Viewers.field(h.panel, ji.document.DocumentPanel.class, "menuContainer");
        assertTrue(menu.getParent() == h.panel && menu.getItemCount() > 0, "the menu opens on the panel");
        java.awt.Robot robot = new java.awt.Robot();
        robot.keyPress(java.awt.event.KeyEvent.VK_ESCAPE);
        robot.keyRelease(java.awt.event.KeyEvent.VK_ESCAPE);
        return menu;
    }

    /**
     * The open's reports, which refresh the tools too, are all in: its layout waiter has ended, the
     * panel's event queue, which delivers them late, is empty and no command runs (the panel is
     * disabled meanwhile).
     */
    private static void openSettled(PageHost h) throws Exception {
        java.util.Vector<?> events = (java.util.Vector<?>) Viewers.field(Viewers.field(h.panel, ji.document.DocumentPanel.class, "eventHandler"), ji.v1event.EventHandler.class, "queue");
        assertTrue(Viewers.waitFor(() -> Viewers.field(h.panel.getEngine(), ji.document.DocumentPanel2.class, "loaderThread") == null && events.isEmpty()
                && h.panel.isEnabled(), 5000), "the open settled");
    }

    /**
     * A click on the edit button as a user makes it: once the open has settled and the button is
     * enabled (the open's command keeps the toolbar off until it ends, which can come after the
     * page shows; a click on the button while it is off is lost).
     */
    static void clickEditButton(PageHost h) throws Exception {
        openSettled(h);
        assertTrue(Viewers.waitFor(() -> Viewers.toolbarButton(h.panel, "annedit").isEnabled(), 5000), "the edit button");
        click(Viewers.toolbarButton(h.panel, "annedit"));
    }

    /** The toolbar's crop button and a drag of the mouse over the middle of the page, as a user crops. */
    private static void crop(PageHost h) throws Exception {
        Image2 v = view(h);
        openSettled(h);
        click(Viewers.toolbarButton(h.panel, "crop"));
        assertTrue(Viewers.waitFor(v::isCropMode, 5000), "the crop button arms the crop");
        Rectangle b = v.getImageBounds();
        java.awt.Point o = v.getLocationOnScreen();
        java.awt.Robot robot = new java.awt.Robot(); // the mouse, as a user drags it: its release also reaches the panel
        robot.mouseMove(o.x + b.x + b.width / 4, o.y + b.y + b.height / 4);
        robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseMove(o.x + b.x + b.width / 2, o.y + b.y + b.height / 2);
        robot.mouseMove(o.x + b.x + b.width * 3 / 4, o.y + b.y + b.height * 3 / 4);
        robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
        assertTrue(Viewers.waitFor(() -> v.getImage(false).getWidth() < 400, 5000), "the drag crops the page");
        robot.waitForIdle(); // the release's own pass on the event thread, which refreshes the menus, has run
    }

    /** A right click on the page opens the panel's menu (an applet has no menu bar); its items run. */
    @Test
    void rightClickOpensTheMenu() throws Exception {
        PageHost h = open();
        try {
            java.awt.PopupMenu menu = rightClickMenu(h);
            // the menus are built again as the open's reports come in, on the panel's threads too
            java.awt.MenuItem[] rotate = new java.awt.MenuItem[1];
            assertTrue(Viewers.waitFor(() -> (rotate[0] = Viewers.menuItem(menu, "rotr")) != null, 5000), "the rotate item");
            EventQueue.invokeAndWait(() -> rotate[0].dispatchEvent(new java.awt.event.ActionEvent(rotate[0], java.awt.event.ActionEvent.ACTION_PERFORMED, "rotr")));
            assertTrue(Viewers.waitFor(() -> view(h).getRotation() == 90, 5000), "its rotate item turns the page");
        } finally {
            h.close();
        }
    }

    /**
     * cropOptions and saveAllOptions put crop and save all pages in the page's menu; after a crop
     * from the toolbar and a drag of the mouse, the page's annotation is still drawn over what it
     * marked, the toolbar's undo is on and its click gives the whole page back.
     */
    @Test
    void cropAndSaveAllParametersTurnTheirItemsOn() throws Exception {
        write(new File(dir, "marked.ant"), "[rectangle]\r\npage=1\r\nx=150\r\ny=200\r\nwidth=100\r\nheight=100\r\ncolor=255, 0, 0\r\nlinewidth=3\r\n");
        PageHost h = open("cropOptions", "true", "saveAllOptions", "true", "annotationFile", "marked.ant");
        try {
            Image2 v = view(h);
            app.graphic.jiImageButton undo = Viewers.toolbarButton(h.panel, "undo");
            assertFalse(undo.isEnabled(), "no undo before a crop");
            crop(h);
            // the rectangle's left side (x 150, y 200 to 300 of the page, give or take its line) in the view of the crop area
            assertTrue(Viewers.waitOnEventThread(() -> {
                Rectangle c = v.getCropArea(), b = v.getImageBounds();
                java.awt.image.BufferedImage shot = new java.awt.image.BufferedImage(v.getWidth(), v.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
                v.paint(shot.getGraphics());
                return java.util.stream.IntStream.rangeClosed(148, 152).anyMatch(x -> (shot.getRGB(b.x + (x - c.x) * b.width / c.width,
                        b.y + (250 - c.y) * b.height / c.height) & 0xffffff) == 0xff0000);
            }, 5000), "the rectangle stays over what it marked");
            assertTrue(Viewers.waitFor(undo::isEnabled, 5000), "the crop turns the toolbar's undo on");
            click(undo);
            assertTrue(Viewers.waitFor(() -> v.getImage(false).getWidth() == 400 && !undo.isEnabled(), 5000), "its click gives the whole page back, and it turns off");
            java.awt.PopupMenu menu = rightClickMenu(h);
            java.util.function.Predicate<String> enabledItem = action -> {
                java.awt.MenuItem item = Viewers.menuItem(menu, action);
                return item != null && item.isEnabled();
            };
            assertTrue(Viewers.waitFor(() -> enabledItem.test("crop"), 5000), "crop is in the menu");
            assertTrue(Viewers.waitFor(() -> enabledItem.test("saveall"), 5000), "save all pages is in the menu");
        } finally {
            h.close();
        }
    }

    /**
     * After the edit button has turned editing on, the select tool has been armed and the edit
     * button has turned editing off again, a right click on the page opens the menu, and a crop
     * turns the menu's undo on.
     */
    @Test
    void afterEditingTheRightClickOpensTheMenuAndACropTurnsItsUndoOn() throws Exception {
        PageHost h = open("cropOptions", "true", "annotationEditButton", "true");
        try {
            clickEditButton(h);
            assertTrue(Viewers.waitFor(() -> AnnotationParametersTest.editBarToolEnabled(h.panel, "annselect"), 5000), "the edit bar");
            click(AnnotationParametersTest.editBarButton(h.panel, "annselect"));
            assertTrue(Viewers.waitFor(() -> view(h).getActiveType() == 15, 5000), "its click arms the select tool");
            click(Viewers.toolbarButton(h.panel, "annedit"));
            assertTrue(AnnotationParametersTest.editBar(h.panel, false), "the edit bar is put away");
            // the off disarms the view's tool after it hides the bar; an armed tool keeps the menu shut
            assertTrue(Viewers.waitFor(() -> h.panel.getEngine().getActiveType() < 0, 5000), "its off disarms the select tool");
            rightClickMenu(h);
            crop(h);
            java.awt.PopupMenu menu = rightClickMenu(h);
            // the menus are built again as the crop's reports come in, on the panel's threads too
            assertTrue(Viewers.waitFor(() -> {
                java.awt.MenuItem undo = Viewers.menuItem(menu, "undo");
                return undo != null && undo.isEnabled();
            }, 5000), "the crop turns the menu's undo on");
        } finally {
            h.close();
        }
    }

    /**
     * After the toolbar's close, the document chosen in the open button's file dialog takes the
     * mouse: the edit button shows the edit bar, whose rectangle tool draws, and a drag crops.
     */
    @Test
    void afterACloseTheOpenButtonsDocumentIsDrawnOnAndCropped() throws Exception {
        PageHost h = open("cropOptions", "true", "annotationEditButton", "true");
        try {
            click(Viewers.toolbarButton(h.panel, "close"));
            assertTrue(Viewers.waitFor(() -> !h.panel.hasOpenDocument(), 5000), "closed");
            click(Viewers.toolbarButton(h.panel, "open"));
            Viewers.answerFileDialog(new File(dir, "doc.tif"));
            assertTrue(Viewers.waitFor(() -> h.applet.isImageOK() && h.panel.getPageCount() == 3 && h.panel.getAnnotations() != null, 15000), "opened");
            clickEditButton(h);
            assertTrue(AnnotationParametersTest.editBar(h.panel, true), "the edit bar, once the button's command ends");
            AnnotationParametersTest.drawRectangle(h.panel, true);
            crop(h);
        } finally {
            h.close();
        }
    }

    @Test
    void pagesAreSet() throws Exception {
        PageHost h = open();
        try {
            h.applet.setPage(3);
            assertTrue(Viewers.waitFor(() -> h.panel.getPageNumber() == 3 && h.applet.getPage() == 3, 5000), "setPage");
            h.applet.previousPage();
            assertTrue(Viewers.waitFor(() -> h.panel.getPageNumber() == 2 && h.applet.getPage() == 2, 5000), "previousPage");
            h.applet.selectPage(1);
            h.applet.selectPage(3);
            assertEquals("1,3", h.applet.getSelection());
            h.applet.clearSelections();
            assertEquals("", h.applet.getSelection());
        } finally {
            h.close();
        }
    }

    @Test
    void theIdleTimeoutSwitchesThePanelOffAndWakeUpBringsItBack() throws Exception {
        PageHost h = open("annotationEditButton", "true");
        try {
            clickEditButton(h);
            assertTrue(AnnotationParametersTest.editBar(h.panel, true), "the edit bar");
            h.applet.setTimeout(1);
            assertTrue(Viewers.waitFor(() -> h.applet.isTimedOut() && !h.panel.isEnabled() && !Viewers.toolbarButton(h.panel, "annedit").isEnabled(), 10000), "switched off");
            assertEquals(0, h.applet.getTimeLeft());
            h.applet.wakeUp();
            assertTrue(Viewers.waitFor(() -> !h.applet.isTimedOut() && h.panel.isEnabled(), 5000), "back");
            click(view(h)); // the toolbar comes back at the first click on the page
            clickEditButton(h);
            assertTrue(AnnotationParametersTest.editBar(h.panel, true), "the edit button's first click after the wake shows the bar");
        } finally {
            h.close();
        }
    }

    @Test
    void zoomChangesTheScale() throws Exception {
        PageHost h = open();
        try {
            h.applet.setZoom(200);
            assertTrue(Viewers.waitFor(() -> h.applet.getZoom() == 200, 5000), "setZoom: " + h.applet.getZoom());
            h.applet.zoomIn();
            assertTrue(Viewers.waitFor(() -> h.applet.getZoom() > 200, 5000), "zoomIn: " + h.applet.getZoom());
            h.applet.zoom100();
            assertTrue(Viewers.waitFor(() -> h.applet.getZoom() == 100, 5000), "zoom100: " + h.applet.getZoom());
        } finally {
            h.close();
        }
    }

    @Test
    void rotateAndAdjust() throws Exception {
        PageHost h = open();
        try {
            h.applet.rotateClockwise();
            assertTrue(Viewers.waitFor(() -> view(h).getRotation() == 90, 5000), "rotateClockwise");
            assertEquals(90, h.applet.getRotation());
            // The image size stays the page's, 400 x 520, after a quarter turn.
            assertEquals(400, h.applet.getImageWidth());
            assertEquals(520, h.applet.getImageHeight());
            h.applet.setBrightness(70);
            assertTrue(Viewers.waitFor(() -> h.applet.getBrightness() == 70, 5000), "brightness " + h.applet.getBrightness());
        } finally {
            h.close();
        }
    }

    /** With no printer here the job goes to the PostScript file named in the dialog. */
    @Test
    void printWritesThePages() throws Exception {
        PageHost h = open();
        try {
            File all = new File(dir, "all.ps"), visible = new File(dir, "visible.ps");
            h.applet.printDocument();
            Viewers.answerFileDialog(all);
            assertTrue(Viewers.waitFor(() -> pages(all) == 3, 20000), "printDocument: " + pages(all));
            h.applet.printVisible();
            Viewers.answerFileDialog(visible);
            assertTrue(Viewers.waitFor(() -> pages(visible) == 1, 20000), "printVisible: " + pages(visible));
        } finally {
            h.close();
        }
    }

    /** Closes the save's notice, which the save does not wait for. */
    private static void confirmNotice() throws Exception {
        app.graphic.InputDialog d = Viewers.dialog();
        assertTrue(d != null, "the save's notice");
        d.confirm();
    }

    /** The pages of a finished PostScript file, or -1. */
    private static int pages(File ps) {
        try {
            String s = new String(java.nio.file.Files.readAllBytes(ps.toPath()), "ISO-8859-1");
            return s.contains("%%EOF") ? s.split("%%Page:").length - 1 : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /** save and savePage write the document (savePage: the shown page) and its annotations to the path. */
    @Test
    void saveWritesTheDocumentOrPageAndItsAnnotations() throws Exception {
        PageHost h = open();
        try {
            write(new File(dir, "in.ant"), "[rectangle]\r\npage=1\r\nx=40\r\ny=40\r\nwidth=100\r\nheight=80\r\n\r\n"
                    + "[oval]\r\npage=2\r\nx=40\r\ny=40\r\nwidth=100\r\nheight=80\r\n\r\n");
            h.applet.setAnnotationFile("in.ant");
            h.applet.reloadAnnotations();
            assertTrue(Viewers.waitFor(() -> h.panel.getAnnotations() != null && h.panel.getAnnotations().count() == 2, 5000), "loaded");
            h.applet.save(new File(dir, "all.tif").getPath());
            assertTrue(Viewers.waitFor(h.applet::isSaveComplete, 5000), "save complete");
            confirmNotice();
            assertEquals(3, Viewers.pagesIn(new File(dir, "all.tif"), "tif").length);
            String all = new String(java.nio.file.Files.readAllBytes(new File(dir, "all.ant").toPath()), "UTF-8");
            assertTrue(all.startsWith("[rectangle]\r\npage=1\r\n") && all.contains("[oval]\r\npage=2\r\n"), all);
            h.applet.savePage(new File(dir, "page.tif").getPath());
            assertTrue(Viewers.waitFor(h.applet::isSaveComplete, 5000), "savePage complete");
            confirmNotice();
            assertEquals(1, Viewers.pagesIn(new File(dir, "page.tif"), "tif").length);
            String page = new String(java.nio.file.Files.readAllBytes(new File(dir, "page.ant").toPath()), "UTF-8");
            assertTrue(page.startsWith("[rectangle]\r\npage=1\r\n") && !page.contains("[oval]"), page);
        } finally {
            h.close();
        }
    }

    @Test
    void annotationFileIsLoadedAndSaved() throws Exception {
        PageHost h = open();
        try {
            write(new File(dir, "review.ant"), "[rectangle]\r\npage=1\r\nx=40\r\ny=40\r\nwidth=100\r\nheight=80\r\n\r\n");
            h.applet.setAnnotationFile("review.ant");
            h.applet.reloadAnnotations();
            assertTrue(Viewers.waitFor(() -> h.panel.getAnnotations() != null && h.panel.getAnnotations().count() == 1, 5000), "loaded");
            h.applet.saveAnnotations();
            File saved = new File(dir, "doc.ant");
            assertTrue(Viewers.waitFor(saved::isFile, 5000), "saved beside the document");
            assertTrue(new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8").startsWith("[rectangle]\r\n"));
        } finally {
            h.close();
        }
    }

    @Test
    void annotationsAreAddedAndDeleted() throws Exception {
        PageHost h = open();
        try {
            h.applet.addAnnotation("[RECTANGLE]\r\nPAGE=1\r\nLABEL=box\r\nX=40\r\nY=40\r\nWIDTH=100\r\nHEIGHT=80\r\n");
            assertTrue(Viewers.waitFor(() -> h.panel.getAnnotations() != null && h.panel.getAnnotations().count() == 1, 5000), "added");
            String box = h.applet.getAnnotation("rectangle"); // by its name: the section it was read from
            assertTrue(box.contains("label=box"), box);
            assertTrue(h.applet.deleteAnnotation(box));
            assertTrue(Viewers.waitFor(() -> h.panel.getAnnotations().count() == 0, 5000), "deleted");
            h.applet.addAnnotation("[NOTE]\r\nPAGE=2\r\nX=40\r\nY=40\r\nWIDTH=100\r\nHEIGHT=30\r\nTEXT=second\r\n");
            assertTrue(Viewers.waitFor(() -> h.panel.getAnnotations().count() == 1, 5000), "note added");
            assertEquals("second", h.applet.getAnnotationLabels("note", 2, 0));
            assertEquals("", h.applet.getAnnotationLabels("note", 1, 0));
        } finally {
            h.close();
        }
    }

    @Test
    void annotationOnPageIsOneOfThatPage() throws Exception {
        PageHost h = open();
        try {
            h.applet.addAnnotation("[LINE]\r\nPAGE=2\r\nX1=10\r\nY1=20\r\nX2=300\r\nY2=400\r\n");
            assertTrue(Viewers.waitFor(() -> h.panel.getAnnotations() != null && h.panel.getAnnotations().count() == 1, 5000), "added");
            assertEquals("NONE", h.applet.getAnnotationOnPage("Line", 1));
            assertTrue(h.applet.getAnnotationOnPage("Line", 2).contains("page=2"), h.applet.getAnnotationOnPage("Line", 2));
        } finally {
            h.close();
        }
    }

    @Test
    void toolbarGroupsAreSwitched() throws Exception {
        PageHost h = open();
        try {
            java.awt.Component open = Viewers.toolbarButton(h.panel, "open");
            assertTrue(open.isShowing());
            h.applet.setFileButtons(false);
            assertFalse(h.applet.isFileButtons());
            assertTrue(Viewers.waitFor(() -> !open.isShowing(), 5000), "file buttons hidden");
            h.applet.setFileButtons(true);
            assertTrue(Viewers.waitFor(open::isShowing, 5000), "shown again");
        } finally {
            h.close();
        }
    }

    @Test
    void eventsReachThePageHandler() throws Exception {
        PageHost h = open("mayscript", "true");
        try {
            h.applet.setEventHandler("onViewerEvent");
            h.applet.registerEventInterest(34);
            h.applet.setPage(2);
            JSObject window = JSObject.getWindow(h.applet);
            String expected = "eval(onViewerEvent(34, 'page rendered: page 2 of 3'))";
            assertTrue(Viewers.waitFor(() -> window.calls.contains(expected), 5000), window.calls.toString());
        } finally {
            h.close();
        }
    }

    @Test
    void queriesDescribeThePage() throws Exception {
        PageHost h = open();
        try {
            assertTrue(h.applet.isReady());
            assertEquals(400, h.applet.getImageWidth());
            assertEquals(520, h.applet.getImageHeight());
            assertEquals(3, h.applet.getNumPages());
            assertTrue(h.applet.isMultipageTif());
            writeTiff(new File(dir, "dpi.tif"), 300, 200);
            h.applet.openFile("dpi.tif", 1);
            assertTrue(Viewers.waitFor(() -> h.applet.getNumPages() == 1 && h.applet.getImageWidth() == 160, 10000), "dpi.tif");
            assertEquals(300, h.applet.getXResolution());
            assertEquals(200, h.applet.getYResolution());
            assertFalse(h.applet.isMultipageTif());
        } finally {
            h.close();
        }
    }

    /** An open while a page change decodes the last document's page: the view shows the opened document, open. */
    @Test
    void anOpenDuringAPageChangeShowsItsPage() throws Exception {
        java.awt.image.BufferedImage[] pages = new java.awt.image.BufferedImage[3];
        for (int i = 0; i < 3; i++) pages[i] = Viewers.page(i + 1, 4000, 5200); // one strip each, so a page decodes long
        java.nio.file.Files.write(new File(dir, "big.tif").toPath(), app.decode.TiffSamples.write(pages, "CCITT T.6", 5200, 0, 0));
        writeTiff(new File(dir, "dpi.tif"), 300, 200);
        PageHost h = new PageHost(dir);
        try {
            h.applet.openFile("big.tif", 1);
            assertTrue(Viewers.waitFor(() -> h.panel.getPageCount() == 3 && h.panel.getPageNumber() == 1 && h.panel.isLoadFinished(), 15000), "big.tif");
            h.applet.setPage(2);
            assertTrue(Viewers.waitFor(() -> h.panel.getPageNumber() == 2, 5000), "page 2 decoding");
            h.applet.openFile("dpi.tif", 1);
            Thread worker = (Thread) Viewers.field(h.panel, ji.document.DocumentPanel.class, "worker");
            assertTrue(Viewers.waitFor(() -> h.panel.getPageCount() == 1 && h.panel.isLoadFinished() && !worker.isAlive(), 10000), "dpi.tif");
            assertEquals(160, view(h).getPageObject().getWidth());
            assertTrue(h.panel.hasOpenDocument());
        } finally {
            h.close();
        }
    }

    /** A 160 x 120 page with the given X and Y resolution (dpi). */
    private static void writeTiff(File f, int xdpi, int ydpi) throws Exception {
        java.awt.image.BufferedImage page = Viewers.page(1, 160, 120);
        javax.imageio.ImageWriter writer = javax.imageio.ImageIO.getImageWritersByFormatName("tiff").next();
        javax.imageio.ImageWriteParam param = writer.getDefaultWriteParam();
        javax.imageio.plugins.tiff.TIFFDirectory tags = javax.imageio.plugins.tiff.TIFFDirectory.createFromMetadata(
                writer.getDefaultImageMetadata(new javax.imageio.ImageTypeSpecifier(page), param));
        javax.imageio.plugins.tiff.BaselineTIFFTagSet base = javax.imageio.plugins.tiff.BaselineTIFFTagSet.getInstance();
        tags.addTIFFField(new javax.imageio.plugins.tiff.TIFFField(base.getTag(282), 5, 1, new long[][] { { xdpi, 1 } }));
        tags.addTIFFField(new javax.imageio.plugins.tiff.TIFFField(base.getTag(283), 5, 1, new long[][] { { ydpi, 1 } }));
        tags.addTIFFField(new javax.imageio.plugins.tiff.TIFFField(base.getTag(296), 2));
        try (javax.imageio.stream.ImageOutputStream out = javax.imageio.ImageIO.createImageOutputStream(f)) {
            writer.setOutput(out);
            writer.write(new javax.imageio.IIOImage(page, null, tags.getAsMetadata()));
        }
    }

    @Test
    void indexListAndHyperlink() throws Exception {
        PageHost h = open();
        try {
            write(new File(dir, "index.txt"), "Introduction\r\nSummary\r\n");
            h.applet.setIndexListFile("index.txt");
            ji.document.PageLayout index = (ji.document.PageLayout) Viewers.field(h.panel.getEngine(), ji.document.DocumentPanel2.class, "noteHandler");
            assertTrue(Viewers.waitFor(() -> index.getNoteList() != null && index.getNoteList().length == 2, 5000), "index list");
            assertEquals("Summary", index.getNoteList()[1]);
            h.applet.setHyperlink("next.html", false);
            Image2 v = view(h);
            Rectangle r = v.getImageBounds();
            EventQueue.invokeAndWait(() -> v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1)));
            URL expected = new URL(dir.toURI().toURL(), "next.html");
            assertTrue(Viewers.waitFor(() -> PageHost.shown.contains(expected), 5000), PageHost.shown.toString());
        } finally {
            h.close();
        }
    }
}
