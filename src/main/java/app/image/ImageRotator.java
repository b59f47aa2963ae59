/*
 * Rotates pixel images by any angle about a given center, with optional translation, into a new
 * image. The canvas is either grown to hold the rotated corners, kept at a fixed size, or extended
 * in height against a maximum canvas. getRotatedSizeOffset supplies the canvas size and the shift
 * that moves negative coordinates into range. The rotate methods then map each nonzero source
 * sample into a background-filled buffer, held in memory or, for file-backed sources, in a temp
 * file. A static cancel flag and key set through cancel are polled in the pixel loops, and
 * progress and busy state go to a listener and Environment.
 */
package app.image;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import ji.awt.PathPoint;
import ji.awt.PointList;
import ji.io.ByteSink;
import ji.io.DocumentReader;
import ji.util.Environment;
import ji.v1event.DocumentCommand;
import ji.v1event.ProgressListener;

public class ImageRotator
{
  /**
   * Background for int output: every destination pixel starts as this ARGB white and keeps it
   * unless a nonzero source pixel lands on it.
   */
  final static int WHITE_RGB = Color.white.getRGB();

  /**
   * Degrees to radians, e.g. 90 gives PI/2.
   */
  private static final double toRadians(double theta)
  {
    return (theta/180 * java.lang.Math.PI);
  }

  /**
   * Same as getRotatedSizeOffset with no translation; offset is still updated as an out-parameter.
   */
  public final static Dimension getRotatedSize(double theta, Dimension dim, Point rotateCenter, Point offset)
  {
    return getRotatedSizeOffset(theta, dim, rotateCenter, offset, 0, 0);
  }

  /**
   * Rotates only the corner points of dim about rotateCenter, shifted by offsetX/offsetY. offset
   * is both input and output: its incoming values join the minimum, and on return it holds the
   * smallest rotated x and y, which callers subtract to move the image into positive range.
   * Example: 100x50 at 90 degrees about (0,0) sends the corners to (0,0), (0,99), (-49,0) and
   * (-49,99), so offset becomes (-49,0) and the result is 49 by 99.
   */
  public final static Dimension getRotatedSizeOffset(double theta, Dimension dim, Point rotateCenter, Point offset, int offsetX, int offsetY)
  {
     double rad = toRadians(theta);
     double sin = Math.sin(rad);
     double cos = Math.cos(rad);
     int newX = 0;
     int newY = 0;
     int newXf = 0;
     int newYf = 0;

     // A step of height-1 visits only the first and last row; the max with 1 keeps the step above
     // zero, so a height of 1 visits row 0 only and the loop still advances.
     int step = java.lang.Math.max(dim.height-1, 1);
     for(int y = 0; y < dim.height; y += step)
     {
        int xStep = java.lang.Math.max(dim.width-1, 1);
        for(int x = 0; x < dim.width; x += xStep)
        {
           // rotate about rotCenter
           newX = (int) java.lang.Math.round(((x - rotateCenter.x) * cos - (y - rotateCenter.y) * sin)) + rotateCenter.x + offsetX;
           newY = (int) java.lang.Math.round(((x - rotateCenter.x) * sin + (y - rotateCenter.y) * cos)) + rotateCenter.y + offsetY;

           offset.y = java.lang.Math.min(offset.y, newY);
           offset.x = java.lang.Math.min(offset.x, newX);

           // newXf collects the largest rotated y (the height) and newYf the largest rotated x
           // (the width), which is why the Dimension below is built as (newYf, newXf).
           newXf = java.lang.Math.max(newXf, newY);
           newYf = java.lang.Math.max(newYf, newX);
        }
     }

     // The maxima start at 0, so subtracting a negative minimum adds the part of the rotated image
     // lying left of or below zero to the extent.
     if (offset.x < 0)
        newYf -= offset.x;
     if (offset.y < 0)
        newXf -= offset.y;
     newXf = Math.abs(newXf);
     newYf = Math.abs(newYf);

     Dimension newSize = new Dimension(newYf, newXf);
     return newSize;
  }

  /**
   * Shared by every rotation in the process; each rotate call clears it on entry, so only a cancel
   * issued while a rotation runs can stop it.
   */
  private static volatile boolean cancelled = false;
  /**
   * Compared with == against the caller's key, so cancel stops a rotation only when given the same
   * String instance (or an equal interned literal) that was passed to that rotation.
   */
  private static volatile String cancelKey = "";
  public static void cancel(String key)
  {
     cancelled = true;
     cancelKey = key;
  }

  /**
   * Each step has its own try so a failing close still lets the delete run; all exceptions are
   * dropped because the caller is already returning null.
   */
  private static void discardTemp(ByteSink sink, DocumentReader dr, String tmpFileName, Component owner)
  {
     try
     {
        if (sink != null)
           sink.close(owner);
     }
     catch (Exception e)
     {
     }
     try
     {
        if ((dr != null) && (tmpFileName != null))
           dr.deleteFile(tmpFileName);
     }
     catch (Exception e)
     {
     }
  }

  /**
   * Returns sourceImage itself when nothing moves, the rotated IntImage otherwise, and null on
   * cancel or any exception. Busy state and the start command go out only when a listener is
   * given, but the finally block always clears busy state.
   */
  public static final IntImage rotateIntImage(double theta, IntImage sourceImage, Component owner, String path, Point rotateCenter, boolean bResizeCanvas, int offsetX, int offsetY, ProgressListener listener, java.awt.Dimension maxCanvasSize, String cancelKeyParm, String origIdParm, boolean noGlobalZoom)
  {
      cancelled = false;
      ByteSink newOutput        = null;       // To hold large image.
      String tmpFileName        = null;
      DocumentReader dr        = null;
       try
       {
           String envId = "1050";

           // normalize theta
           while (theta >= 360)
               theta -= 360;
           // Together with the loop above, brings theta into [0, 360): -90 becomes 270 and 725
           // becomes 5, so 360 also counts as no rotation below.
           while (theta < 0)
               theta += 360;

           if ((theta ==0) && (offsetX == 0) && (offsetY == 0))
           {
               return sourceImage;
           }
           int hi = sourceImage.getHeight();
           int wi = sourceImage.getWidth();
           // Without canvas resize or a maximum canvas, the destination keeps the source's output
           // width and height, and pixels rotated outside it are dropped.
           int hf = sourceImage.getOutputHeight();
           int wf = sourceImage.getOutputWidth();
           double rad = toRadians(theta);
           double sin = Math.sin(rad);
           double cos = Math.cos(rad);
           int newX = 0;
           int newY = 0;

           int newXf = wf;
           int newYf = hf;

           Point offset = new Point(0,0);
           java.awt.Dimension d;
           if (listener != null) {
               if (listener != null) {
                   if (origIdParm != null)
                       Environment.setBusy(true, origIdParm);
                   else
                       Environment.setBusy(true, envId);
                   listener.handleCommand(new DocumentCommand(owner, 9, ""));
               }
           }
           // The canvas grows to the rotated bounds and offset receives the negative minimum,
           // which the per-pixel math subtracts so the lowest rotated coordinates land at 0.
           if (bResizeCanvas) {
               d = getRotatedSizeOffset(theta, new java.awt.Dimension(wi,hi), rotateCenter, offset, offsetX, offsetY);
               newXf = d.width;
               newYf = d.height;
           }
           else if (maxCanvasSize != null) {  // newYf is new height
               Point canvasOffset = new Point(0, 0);
               d = getRotatedSizeOffset(theta, new java.awt.Dimension(wi,hi), rotateCenter, canvasOffset, offsetX, offsetY);
               double hScale = ((double)maxCanvasSize.width)/(d.width+canvasOffset.x);
               // Only the vertical shift is applied: height becomes hi plus the rotated depth
               // below zero (a minimum y of -20 on 100 rows gives 120), width stays the output
               // width, and horizontal overflow is clipped.
               newYf = hi - canvasOffset.y;
               offset.y = canvasOffset.y;
           }
           int[] rowbuf2 = null;
           boolean useByteOutput = false;
           // Also bounds the index check below, for both the array and the temp file.
           int pixels = newXf * newYf;
           int ret = 0;
           DocumentCommand progress = new DocumentCommand(owner, 4, 0);
           // One progress tick per ninth of the destination height; when newYf is below 9 step is
           // 0, and the double remainder y % 0 is NaN, so no ticks fire.
           int step = (int)(((double)newYf)/9);
           // File-backed sources write into a temp file pre-filled with newYf white rows of newXf
           // ints, so single pixels can later be placed by seek and write; other sources use one
           // in-memory array of newXf*newYf.
           if (sourceImage.isFileBacked())
           {
              useByteOutput = true;
              dr = DocumentReader.getInstance(owner, path);
              tmpFileName = dr.getTempFileName();
              newOutput = new ByteSink(tmpFileName, true, false, 0, false, owner, path);
              int[] iout = new int[newXf];
              for (int i = 0; i < newXf; i++)
                 iout[i] = WHITE_RGB;
              for (int i = 0; i < newYf; i++)
              {
                 newOutput.write(iout); // constant rows
              }
           }
           else
           {
              rowbuf2 = new int[pixels];
              for (int i = 0; i < pixels; i++)
                 rowbuf2[i] = WHITE_RGB;
           }
           // One-element buffer so a single pixel can go through the same array write call.
           int[] row = new int[1];
           int lastIdx = -1;
           progress.setValue(10);
           if (listener != null)
               listener.handleCommand(progress);
           boolean stop = cancelled && (cancelKey == cancelKeyParm);
           // Half steps in both directions sample each source pixel about four times, which
           // reduces holes left by rounding; y counts up from the bottom row since the row read is
           // hi - y - 1.
           for(double y = 0; y < hi && !stop; y += 0.5)
           {
              int[] rowbuf = sourceImage.getRow((int) (hi - y - 1));
              int centerX = rotateCenter.x;
              int centerY = rotateCenter.y;
              for(double x = 0; x < wi && !stop; stop = cancelled && (cancelKey == cancelKeyParm), x += 0.5)
              {
                 row[0] = rowbuf[(int) x];
                 // Source pixels equal to 0 are never copied, so those destination positions keep
                 // the white fill.
                 if (row[0] != 0)
                 {

                    // rotate about rotCenter
                    newX = (int) java.lang.Math.round(
                                      (x - centerX) * cos -
                                      (y - centerY) * sin +
                           centerX - offset.x + offsetX);
                    newY = (int) java.lang.Math.round(
                                      (x - centerX) * sin +
                                      (y - centerY) * cos +
                           centerY - offset.y + offsetY);

                    // Only the fixed canvas discards out-of-range coordinates here; with a resized
                    // canvas the index check below is the only guard.
                    if (!bResizeCanvas &&
                        ((newX < 0) || (newY < 0) || (newX >= newXf) ||
                         (newY >= newYf)))
                    {
                       continue;
                    }

                    // Destination rows run top-down while newY grows upward, hence newYf - newY.
                    // Example: newXf 100, newYf 50, newX 3, newY 10 gives 40*100+3 = 4003.
                    int idx = (newYf - newY) * newXf + newX;
                    // Neighbouring half-step samples often land on the same target; skipping the
                    // repeat avoids a second identical write.
                    if (idx == lastIdx)
                    {
                       continue;
                    }
                    lastIdx = idx;
                    // Drops indexes outside the buffer, including those with newY 0, whose row
                    // starts at newYf*newXf.
                    if ((idx < 0) || (idx >= pixels))
                    {
                       continue;
                    }
                    if (useByteOutput)
                    {
                       newOutput.seek(idx);
                       newOutput.write(row, 0, 1);
                    }
                    else
                    {
                       rowbuf2[idx] = row[0];
                    }
                 }
              }
              // Each tick adds 10; with step 10, y values 0, 10, 20 and so on fire.
              if ((y % step) == 0)
              {
                  ret += 10;
                  progress.setValue(ret);
                  if (listener != null) {
                      listener.handleCommand(progress);
                  }
              }
           }

           // On cancel the temp output is discarded and null returned; the finally block still
           // clears busy state and notifies the listener.
           if (stop)
           {
              discardTemp(newOutput, dr, tmpFileName, owner);
              return null;
           }

           // The writer is closed and the same temp file reopened so its rows can be read back in
           // the order they were written.
           if (useByteOutput)
           {
              newOutput.close(owner);
              newOutput = new ByteSink(tmpFileName, false, true, 100 * 1024, false, owner, path);
           }
           IntImage destImage = new IntImage(newYf, newXf, owner, sourceImage.getProperties(), path, false, sourceImage.getColorModel(), noGlobalZoom);
           // Region bounds are copied from the source as they are, not rotated.
           destImage.setRegion(sourceImage.getRegionLeft(), sourceImage.getRegionTop(), sourceImage.getRegionRight(), sourceImage.getRegionBottom(), 0, 0);

           if (useByteOutput)
           {
              // Rows are read back top to bottom, newXf values each, matching the row-major layout
              // of idx.
              int[] row1dUseByte = new int[newXf];
              for(int i = 0; i < newYf; i++)
              {
                 newOutput.read(row1dUseByte);
                 destImage.setRow(i,row1dUseByte);
              }
           }
           else
           {
              destImage.setPixels(0,rowbuf2, newXf, newYf);
           }
           if (useByteOutput)
           {
              newOutput.close(owner);
              // The temp file is deleted only after every row has been copied into destImage.
              dr.deleteFile(tmpFileName);
           }

           IntImage retVal = destImage;
           return retVal;
       }
       catch (Exception e)
       {
           // Failures are printed and the temp output discarded; null is returned after the
           // finally block runs.
           e.printStackTrace();
           discardTemp(newOutput, dr, tmpFileName, owner);
       } finally {
           Environment.setBusy(false, "");
           if (listener != null)
                listener.handleCommand(new DocumentCommand(owner, 10, ""));
       }
       return null;
    }

    /**
     * Rotates without point lists or a division rectangle, with bChanged false.
     */
    public final static ByteImage rotateByteImage(double theta, ByteImage sourceImage, Component owner, String path, Point rotateCenter, boolean bResizeCanvas, int offsetX, int offsetY, byte backgroundColor, ProgressListener listener, java.awt.Dimension maxCanvasSize, String cancelKey, String origId) {
        return rotateByteImage(theta, sourceImage, null, null, owner, path, false, rotateCenter, bResizeCanvas, offsetX, offsetY,
                backgroundColor, listener, maxCanvasSize, cancelKey, origId);
    }

    /**
     * Always grows the canvas, with no translation, background 0, no listener, no canvas limit and
     * so no progress reporting.
     */
    public final static ByteImage rotateByteImage(double theta, ByteImage sourceImage, PointList pl[], Rectangle divRectF,
                                           Component owner, String path, boolean bChanged, Point rotateCenter, String cancelKey)
    {
        return rotateByteImage(theta, sourceImage, pl, divRectF, owner, path, bChanged, rotateCenter, true, 0, 0,
                (byte) 0, null, null, cancelKey);
    }

    /**
     * Fills in "1050" as origId, the same id the main method falls back to when origId is null.
     */
    public final static ByteImage rotateByteImage(double theta, ByteImage sourceImage, PointList pl[],
                                           Rectangle divRectF, Component owner,
                                           String path, boolean bChanged,
                                           Point rotateCenter, boolean bResizeCanvas,
                                           int offsetX, int offsetY,
                                           byte backgroundColor,
                                           ProgressListener listener,
                                           java.awt.Dimension maxCanvasSize,
                                           String cancelKeyParm
                                           )
    {
        return rotateByteImage(theta, sourceImage, pl, divRectF, owner, path,
                bChanged, rotateCenter, bResizeCanvas, offsetX, offsetY,
                backgroundColor, listener, maxCanvasSize, cancelKeyParm, "1050");
    }

    /**
     * Byte variant of rotateIntImage: the background is backgroundColor, the default canvas is the
     * source's width and height, and rows step by whole units while columns still use half steps.
     * The destination takes palette, scaling, format, bit depth and orientation from the source,
     * and each non-null entry of pl is replaced by a list of its rotated points.
     */
    public final static ByteImage rotateByteImage(double theta, ByteImage sourceImage, PointList pl[],
                                           Rectangle divRectF, Component owner,
                                           String path, boolean bChanged,
                                           Point rotateCenter, boolean bResizeCanvas,
                                           int offsetX, int offsetY,
                                           byte backgroundColor,
                                           ProgressListener listener,
                                           java.awt.Dimension maxCanvasSize,
                                           String cancelKeyParm, String origId
                                           )
    {
       cancelled = false;
       ByteSink newOutput        = null;       // To hold large image.
       String tmpFileName        = null;
       DocumentReader dr        = null;
       try
       {
           String envId = "1050";

           // normalize theta
           while (theta >= 360)
               theta -= 360;
           while (theta < 0)
               theta += 360;

           if ((theta ==0) && (offsetX == 0) && (offsetY == 0))
           {
               return sourceImage;
           }
           int hi = sourceImage.getHeight();
           int wi = sourceImage.getWidth();
           // Height used below to flip point-list y values to bottom-up.
           int hiBase = sourceImage.getBaseHeight();
           sourceImage.getBaseWidth();
           if (listener != null) {
               if (origId != null)
                   Environment.setBusy(true, origId);
               else
                   Environment.setBusy(true, envId);
               listener.handleCommand(new DocumentCommand(owner, 9, ""));
           }
           double rad = toRadians(theta);
           double sin = Math.sin(rad);
           double cos = Math.cos(rad);
           int newX = 0;
           int newY = 0;

           Point offset = new Point(0,0);
           Point divRectOffset = new Point(0,0);
           Dimension onScreen;
           Dimension d = new Dimension(wi, hi);
           if (bResizeCanvas) {  // newXf is new width, newYf is new height
              d = getRotatedSizeOffset(theta, new java.awt.Dimension(wi,hi), rotateCenter, offset, offsetX, offsetY);
              // With a division rectangle, divRectOffset is the minimum of the rotated rectangle
              // spanning from the origin to its far corner, shifted back by the rectangle's
              // origin; point lists use it instead of offset.
              if (divRectF != null)
              {
                  Point divRectBase = new Point(divRectF.x, hi - (divRectF.y + divRectF.height));
                  int offScreenX = (int)(divRectF.x * sourceImage.getScale());
                  int offScreenY = (int)(divRectF.y * sourceImage.getScale());
                  onScreen = getRotatedSizeOffset(theta, new java.awt.Dimension(divRectF.x+divRectF.width,divRectF.y+divRectF.height), rotateCenter, divRectOffset, offsetX, offsetY);
                  // E.g. a rotated minimum of (-30,-10) for a rectangle at (20,5) becomes
                  // (-50,-15).
                  divRectOffset.x -= divRectF.x;
                  divRectOffset.y -= divRectF.y;
              }
           }
           else if (maxCanvasSize != null) {  // newXf is new width, newYf is new height
              Point canvasOffset = new Point(0,0);
              Dimension rotated = getRotatedSizeOffset(theta, new java.awt.Dimension(wi,hi), rotateCenter, canvasOffset, offsetX, offsetY);
              double hScale = ((double)maxCanvasSize.width)/(rotated.width+canvasOffset.x);
              // Height grows by the rotated depth below zero while width stays wi, so horizontal
              // overflow is clipped.
              d.height = d.height - canvasOffset.y;
              offset.y = canvasOffset.y;
           }
           int newXf = d.width;
           int newYf = d.height;
           boolean useByteOutput = false;
           int pixels = newXf * newYf;
           int ret = 10;
           byte[] bout = null;
           byte[] bin = null;
           DocumentCommand progress = new DocumentCommand(owner, 4, 0);
           int step = (int)(((double)newYf)/9);
           if(sourceImage.isFileBacked())
           {
              useByteOutput = true;
              dr = DocumentReader.getInstance(owner, path);
              tmpFileName = dr.getTempFileName();
              newOutput = new ByteSink(tmpFileName, true, false, 0, false, owner, path);
              bout = new byte[newXf];
              for (int i = 0; i < newXf; i++)
                 bout[i] = backgroundColor;
              for (int i = 0; i < newYf; i++)
              {
                 newOutput.write(bout); // constant rows
              }
           }
           else
           {
              bout = new byte[pixels]; // make size big enough
              for (int i = 0; i < pixels; i++)
                 bout[i] = backgroundColor;
           }
           // One-byte buffer so a single pixel can go through the same array write call.
           byte[] bq = new byte[1];

           if (pl != null)
           {
               PointList npl;
               int yadd = 0;
               // Half the x of the first point in pl[0]; pl[0] must be non-null and non-empty,
               // otherwise the exception ends the rotation with null.
               int xadd = (int)pl[0].getPoint(0).x/2;
               for (int nn = 0; nn < pl.length; nn++)
               {
                  if (pl[nn] == null)
                      continue;
                  PointList ipl = pl[nn];
                  npl = new PointList();
                  PathPoint p;
                  npl.getBounds();
                  int count = ipl.getPointCount();
                  for (int n = 0; n < count; n++)
                  {
                      p = ipl.getPoint(n);
                      p.x -= xadd;
                      // Points are shifted by xadd and flipped against hiBase before rotation;
                      // yadd stays 0.
                      p.y = hiBase - p.y - yadd;
                      newX = (int) java.lang.Math.round(
                                      (p.x - rotateCenter.x) * cos -
                                      (p.y - rotateCenter.y) * sin) +
                           rotateCenter.x - divRectOffset.x + offsetX;
                      newY = (int) java.lang.Math.round(
                                      (p.x - rotateCenter.x) * sin +
                                      (p.y - rotateCenter.y) * cos) +
                           rotateCenter.y - divRectOffset.y + offsetY;

                      // On a fixed canvas, rotated points outside it are dropped; on a resized
                      // canvas all points are kept.
                      if (bResizeCanvas || ((newX >= 0) && (newY >= 0) && (newX < newXf) &&
                         (newY < newYf)))
                      {
                          npl.addPoint(newX,newY);
                      }
                  }
                  // Null entries stay null; each other entry becomes a new list.
                  pl[nn] = npl;
               }
           }
           progress.setValue(ret);
           if (listener != null)
               listener.handleCommand(progress);
           int lastIdx = -1;
           boolean stop = cancelled && (cancelKey == cancelKeyParm);
           // Steps y by whole rows, unlike the half steps of the int version, while x still uses
           // 0.5.
           for(double y = 0; y < hi && !stop; y += 1)
           {
              bin = sourceImage.getRow((int) (hi - y - 1));
              int centerX = rotateCenter.x;
              int centerY = rotateCenter.y;
              for(double x = 0; x < wi && !stop; stop = cancelled && (cancelKey == cancelKeyParm), x += 0.5)
              {
                 bq[0] = bin[(int) x];
                 // Bytes equal to 0 are skipped, so those positions keep backgroundColor.
                 if (bq[0] != 0)
                 {
                    newX = (int) java.lang.Math.round(
                                      (x - centerX) * cos -
                                      (y - centerY) * sin) +
                           centerX - offset.x + offsetX;
                    newY = (int) java.lang.Math.round(
                                      (x - centerX) * sin +
                                      (y - centerY) * cos +
                           centerY - offset.y + offsetY);
                    if (!bResizeCanvas && ((newX < 0) || (newY < 0) || (newX >= newXf) ||
                         (newY >= newYf)))
                    {
                       continue;
                    }

                    // Same bottom-up to top-down layout as the int version.
                    int idx = (newYf - newY) * newXf + newX;
                    if (idx == lastIdx)
                       continue;
                    lastIdx = idx;
                    if ((idx < 0) || (idx >= pixels))
                       continue;
                    if (useByteOutput)
                    {
                       newOutput.seek(idx);
                       newOutput.write(bq,0,1);
                    }
                    else
                    {
                       bout[idx] = bq[0];
                    }
                }
              }
              // ret starts at 10 here, so ticks report 20, 30 and so on.
              if ((y % step) == 0)
              {
                  ret += 10;
                  progress.setValue(ret);
                  if (listener != null)
                    listener.handleCommand(progress);
              }
           }

           if (stop)
           {
              discardTemp(newOutput, dr, tmpFileName, owner);
              return null;
           }

           if (useByteOutput)
           {
              newOutput.close(owner);
              newOutput = new ByteSink(tmpFileName, false, true, 100 * 1024, false, owner, path);
           }
           ByteImage destImage = new ByteImage(newYf, newXf, owner, sourceImage.getProperties(), path, bChanged, sourceImage.getColorModel());
           // Copying the palette keeps the same byte values mapped to the same colors.
           destImage.setPalette(sourceImage.getPalette());
           destImage.setScaling(sourceImage.getScalingX(), sourceImage.getScalingY(), sourceImage.getScale());
           destImage.setFormat(sourceImage.getFormat());
           destImage.setBitDepth(sourceImage.getBitDepth());
           destImage.setOrientation(sourceImage.getOrientation());

           if (useByteOutput)
           {
              bin = new byte[newXf];
              for(int i = 0; i < newYf; i++)
              {
                 newOutput.read(bin);
                 destImage.setRow(i,bin);
              }
           }
           else
           {
              destImage.setPixels(0,bout, newXf, newYf);
           }
           if (useByteOutput)
           {
              newOutput.close(owner);
              dr.deleteFile(tmpFileName);
           }

           ByteImage retVal = destImage;
           return retVal;
       }
       catch (Exception e)
       {
           e.printStackTrace();
           discardTemp(newOutput, dr, tmpFileName, owner);
       } finally {
           Environment.setBusy(false, "");
           if (listener != null)
                listener.handleCommand(new DocumentCommand(owner, 10, ""));
       }
       return null;
    }
}
