/*
 * Before each test, writes a three-page LZW TIFF to a temporary folder and creates a 100x100
 * Image2 with a grey canvas. It then opens the file the way the panel does: FilterEffect.decode
 * fills a ByteSink and returns DecodeParams, whose filter the test keeps. Tests show pages, change
 * zoom, rotation, flip, inversion and fit mode, paint into a 100x100 image and check pixels at
 * positions computed from the page geometry. Further tests cover printing, saving chosen pages, a
 * decode that fails and undoing a crop across documents.
 */
package app.image;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ji.filter.Filter;
import ji.filter.FilterEffect;
import ji.io.ByteSink;

/**
 * The page view as DocumentPanel2 drives it: a 3-page TIFF (page n has a 10x10 marker in its top
 * left corner, red on page 2 and blue elsewhere, on a white 40x20 page) decoded through the filter
 * chain, opened and shown, and painted into an offscreen image.
 */
class Image2Test {

    /**
     * These are the opaque ARGB values getRGB returns. GRAY matches the Color.gray canvas around
     * the page.
     */
    static final int RED = 0xFFFF0000;
    static final int WHITE = 0xFFFFFFFF;
    static final int GRAY = 0xFF808080;

    /**
     * JUnit supplies a fresh folder for each test.
     */
    @TempDir
    File dir;

    String path;
    Image2 view;
    Filter filter;

    static BufferedImage page(int n) {
        BufferedImage b = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        Graphics g = b.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 40, 20);
        g.setColor(n == 2 ? Color.red : Color.blue);
        g.fillRect(0, 0, 10, 10);
        g.dispose();
        return b;
    }

    @BeforeEach
    void openDocument() throws Exception {
        File f = new File(dir, "three.tif");
        ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(f)) {
            w.setOutput(out);
            ImageWriteParam p = w.getDefaultWriteParam();
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // LZW compression makes the open go through decompression.
            p.setCompressionType("LZW");
            w.prepareWriteSequence(null);
            for (int n = 1; n <= 3; n++)
                w.writeToSequence(new IIOImage(page(n), null, null), p);
            w.endWriteSequence();
        }
        path = f.getPath();
        // The view's bounds decide where the 40x20 page is centred.
        view = new Image2(null, null, "test", 0, false, false);
        view.setBounds(0, 0, 100, 100);
        view.setCanvasColor(Color.gray);
        open(path);
    }

    /** Opens the TIFF at p in the view, as the panel does. */
    void open(String p) throws Exception {
        ByteSink sink = new ByteSink(p, false, false, 0, null, "test");
        // The 100x100 size passed here matches the view's bounds.
        DecodeParams params = FilterEffect.decode(p, sink, p, p, null, false, null, "tif", "image/tiff",
                "test", false, 0, 0, 1, false, 0, new Dimension(100, 100), false, false, false, null, null, null,
                false, false, false, false);
        filter = params.filter;
        // The filter from the decode step is handed to the view, and a later test closes it to
        // make decoding fail.
        view.open(sink, p, p, p, null, null, false, params.filter, params, null, null, null, p, false);
    }

    BufferedImage paint() {
        BufferedImage out = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics g = out.getGraphics();
        view.paint(g);
        g.dispose();
        return out;
    }

    @Test
    void showsPageTwoCentredAtItsOwnSize() {
        view.showPage(2, 0);
        assertEquals(2, view.getCurrentPage());
        assertEquals(3, view.getPageCount());
        BufferedImage out = paint();
        // 40x20 page centred in 100x100: top left at (30, 40)
        assertEquals(new Rectangle(30, 40, 40, 20), view.getImageBounds());
        // The marker fills x 30..39 and y 40..49. The next pixel at (40, 50) is white page, (69,
        // 59) is the page's bottom-right pixel, and the points just outside the page show the grey
        // canvas.
        assertEquals(RED, out.getRGB(32, 42));
        assertEquals(RED, out.getRGB(39, 49));
        assertEquals(WHITE, out.getRGB(40, 50));
        assertEquals(WHITE, out.getRGB(69, 59));
        assertEquals(GRAY, out.getRGB(29, 45));
        assertEquals(GRAY, out.getRGB(50, 60));
    }

    @Test
    void zoomRotateFlipAndInvertChangeWhatIsPainted() {
        view.showPage(2, 0);
        view.setZoom(200);
        BufferedImage out = paint();
        // At 200 percent the page is 80x40, centred at (10, 30), and the marker covers x 10..29
        // and y 30..49.
        assertEquals(new Rectangle(10, 30, 80, 40), view.getImageBounds());
        assertEquals(RED, out.getRGB(29, 49));
        assertEquals(WHITE, out.getRGB(30, 50));

        view.setZoom(100);
        view.setRotation(90);
        out = paint();
        // turned clockwise: 20x40, the marker in the top right corner
        assertEquals(new Rectangle(40, 30, 20, 40), view.getImageBounds());
        // The turned page lies at (40, 30) and is 20x40; the marker moves to x 50..59, y 30..39.
        assertEquals(RED, out.getRGB(55, 32));
        assertEquals(WHITE, out.getRGB(45, 32));

        view.setRotation(0);
        view.setFlipped(true);
        out = paint();
        // Flipping left to right moves the marker from x 30..39 to x 60..69.
        assertEquals(RED, out.getRGB(65, 45));
        assertEquals(WHITE, out.getRGB(35, 45));

        view.setFlipped(false);
        view.setInvertFlag(true);
        out = paint();
        // Inverting turns red into cyan and white into black. (35, 45) is inside the marker; (60,
        // 55) is on white page.
        assertEquals(0xFF00FFFF, out.getRGB(35, 45));
        assertEquals(0xFF000000, out.getRGB(60, 55));
    }

    @Test
    void fitModesFollowTheViewSize() {
        view.showPage(1, 0);
        assertEquals(true, view.setFitWidth(true));
        // Fitting the width gives 100 / 40 = 2.5, shown as 250 percent. The page becomes 100x50
        // and is centred at y 25.
        assertEquals(250.0, view.getScale(), 1e-9);
        assertEquals(new Rectangle(0, 25, 100, 50), view.getImageBounds());
        view.setRotation(90);
        // fit width of the turned page (20 wide), less the vertical scroll bar it then needs
        assertEquals(420.0, view.getScale(), 1e-9);
        view.setFitPage(true);
        // Fitting the whole turned page, 20x40, into 100x100 takes the smaller of 100/20 and
        // 100/40, which is 2.5.
        assertEquals(250.0, view.getScale(), 1e-9);
    }

    @Test
    void showPageKeepsThePageInsideTheDocument() {
        // Page numbers outside 1..3 are clamped to the nearest end, so 7 gives 3 and -1 gives 1.
        view.showPage(7, 0);
        assertEquals(3, view.getCurrentPage());
        view.showPage(-1, 0);
        assertEquals(1, view.getCurrentPage());
        // Page 1 shows its blue marker where page 2 had red.
        assertEquals(0xFF0000FF, paint().getRGB(32, 42));
    }

    @Test
    void printPageFitsTheTurnedPageIntoThePrintArea() {
        view.showPage(2, 0);
        BufferedImage sheet = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics g = sheet.getGraphics();
        view.printPage(null, null, g, 72, new Dimension(200, 200), true, true, 90, null, false);
        g.dispose();
        // 20x40 after turning, times 5, centred: x 50..150, the marker at x 100..150, y 0..50
        assertEquals(RED, sheet.getRGB(140, 10));
        assertEquals(WHITE, sheet.getRGB(70, 10));
        // A new TYPE_INT_RGB image starts black, so (20, 10), left of the printed page, stays
        // black.
        assertEquals(0xFF000000, sheet.getRGB(20, 10));
        assertEquals(WHITE, sheet.getRGB(140, 190));
        assertEquals(1, view.getPrintedPageCount());
    }

    @Test
    void saveWritesTheChosenPagesAsOneTiff() throws Exception {
        view.showPage(1, 0);
        File target = new File(dir, "out.tif");
        ByteSink out = new ByteSink(target.getPath(), true, false, 0, null, "test");
        // Only pages 2 and 3 are chosen, and the returned array reports which pages were written.
        boolean[] saved = view.save(new boolean[] { false, true, true }, out, null, true, false, false, 0, 0, false, null);
        // The sink is closed before the file is read back, so all its bytes are on disk.
        out.close();
        assertArrayEquals(new boolean[] { false, true, true }, saved);
        try (ImageInputStream in = ImageIO.createImageInputStream(target)) {
            Iterator it = ImageIO.getImageReaders(in);
            ImageReader r = (ImageReader) it.next();
            r.setInput(in);
            // Passing true makes the reader search the whole file, so both pages are counted.
            assertEquals(2, r.getNumImages(true));
            BufferedImage first = r.read(0);
            assertNotNull(first);
            // The first saved page is the original page 2, with its red marker; the second is page
            // 3, with blue.
            assertEquals(RED, first.getRGB(2, 2));
            assertEquals(0xFF0000FF, r.read(1).getRGB(2, 2));
        }
    }

    /** A page that cannot be decoded leaves the view empty, not showing the page shown before it. */
    @Test
    void aPageThatFailsToDecodeShowsNoOtherPage() {
        view.showPage(1, 0);
        // Closing the filter makes the next page decode fail.
        filter.close();
        view.showPage(2, 0);
        assertEquals(2, view.getCurrentPage());
        // Page 2 becomes current, but the marker area shows the grey canvas, not page 1's blue.
        assertEquals(GRAY, paint().getRGB(32, 42));
    }

    /** Undo of a crop made before another document opened leaves the new document's page alone. */
    @Test
    void undoOfACropDoesNotReachTheNextDocument() throws Exception {
        view.showPage(1, 0);
        view.setCropMode(true);
        // a drag over the right half of the page, which lies at (30, 40) to (70, 60)
        view.mousePressed(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, 0, 50, 40, 1, false));
        view.mouseReleased(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, 0, 0, 70, 60, 1, false));
        // The drag from (50, 40) to (70, 60) covers page columns 20..39, so the crop leaves a page
        // 20 wide.
        assertEquals(20, view.getImage(false).getWidth());
        File other = new File(dir, "red.tif");
        // The second document holds one page with a red marker.
        ImageIO.write(page(2), "tiff", other);
        open(other.getPath());
        view.showPage(1, 0);
        // After the new document is opened, undo must leave its page unchanged, so the red marker
        // stays where it was.
        view.undo();
        assertEquals(RED, paint().getRGB(32, 42));
    }
}
