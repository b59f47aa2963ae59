/*
 * Combines a mask image with a control image during an image adjustment. applyAdjustment first
 * picks a geometry buffer and a color buffer, transforming each only when params flag a change. It
 * then sends the color buffer's rows, chosen by bit depth, through one of four public filter
 * dispatchers with the geometry buffer as the mask. Each dispatcher picks a private worker by the
 * mask's colorType. The worker reads mask rows, rescaled by the width ratio when limit is 1, turns
 * them into ARGB colors or palette indices, and merges them with the control rows by OR, AND,
 * channel averaging or index substitution. The target loses its backing while this runs and gets
 * original back in a finally block.
 */
package app.image;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Vector;

import ji.adjustment.AdjustmentParams;
import ji.util.AppUtil;
import ji.v1event.DocumentCommand;
import ji.v1event.ProgressListener;

/**
 * Every member is static; apart from AppUtil.grayThreshold, the only state that calls share lives
 * in the ImageBuffer objects and palette arrays passed in.
 */
public class ImageAdjuster {
  /**
   * Opaque white as an ARGB int. It fills control rows that lie outside the mask, and it is the
   * blend input when there is no control data.
   */
  static final int WHITE_RGB = Color.white.getRGB();
  /**
   * Opaque black, used by colorRgbOf when the mask buffer has no tint.
   */
  static final int BLACK_RGB = Color.black.getRGB();
  /**
   * Applies the mask buffer thisBuf onto ARGB rows of control, chosen by the
   * color type of the mask. A limit of 1 rescales the mask to the control width.
   * Returns null when the mask is missing or a row index is negative.
   */
  public static final int[] filterIntRows (ImageBuffer control, ImageBuffer thisBuf, int [] pixels, int length, int rowIndex, int rowLast, int limit) {
    // A null mask or a negative row bound gives null instead of the input, so the caller receives
    // a null row. An empty range, with rowLast before rowIndex, hands pixels back untouched.
    if(thisBuf == null || rowIndex < 0 || rowLast < 0)
      return null;
    if(rowLast < rowIndex)
      return pixels;
    // Exceptions thrown by a worker are printed and the unchanged pixels are returned. A colorType
    // outside 0 to 4 reaches the same final return.
    try {
      if(thisBuf.colorType == 1) {
        return remapIntRowsGray (control, thisBuf, pixels, length, rowIndex, rowLast, limit);
      }
      else if(thisBuf.colorType == 4 || thisBuf.colorType == 0) {
        return remapIntRowsPalette(control, thisBuf, pixels, length, rowIndex, rowLast, limit);
      }
      else if(thisBuf.colorType == 3) {
        return remapIntRows (control, thisBuf, pixels, length, rowIndex, rowLast, limit);
      }
      else if(thisBuf.colorType == 2) {
        return remapIntRowsNibble(control, thisBuf, pixels, length, rowIndex, rowLast, limit);
      }
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    return pixels;
  }
  /**
   * Applies the geometry and color adjustments of params to original and
   * stores the result in target. Returns false when no source buffer is available.
   */
  public static final boolean applyAdjustment (Component client,
          ImageBuffer target, ImageBuffer original, ImageBuffer geometrySource,
          ImageBuffer colorSource, ImageBuffer colorGeometrySource,
          AdjustmentParams params,
          int mode,
          ProgressListener listener,
          boolean broadcast) {

    // result stays true unless a source is missing or one of the failure paths below clears it.
    boolean result = true;
    try {
      ImageBuffer geometry=null;
      ImageBuffer colors=null;
      // The target is detached from its backing while the adjustment runs. The finally block
      // reattaches original whatever happens in between.
      target.setBacking(null);
      // Progress commands are posted only when a listener is supplied; the adjustment itself does
      // not depend on them.
      if(listener != null) {
        listener.post(new DocumentCommand(client, 1, "Adjusting image"));
        listener.post(new DocumentCommand(client, 9, "adjusting image"));
        listener.post(new DocumentCommand(client, 4, 0));
      }
      // On a pending geometry change, geometrySource is transformed with the rotation, resampling
      // and offsets (X negated) into the size of original. The result is copied into target, and
      // the flag is cleared so that later calls take one of the branches below instead.
      if(params.isGeometryChanged()) {

        geometry = geometrySource.transform(params.getRotation(), client, params.getResampling(), false,
                -params.getOffsetX(), params.getOffsetY(), listener,
                new Dimension(original.width, original.height), null, broadcast);

        target.assignFrom(geometry, client);
        params.setGeometryChanged(false);
      }
      else if((params.getRotation()!=0 || params.getOffsetX()!=0 || params.getOffsetY()!=0) && colorGeometrySource!=null) {
        geometry = colorGeometrySource;
      }
      else geometry = geometrySource;

      // The color side works the same way. original is transformed with the color rotation and
      // offsets and no target size, the result is assigned as the target's mask, and the flag is
      // cleared.
      if(params.isColorChanged()) {

        colors = original.transform(params.getColorRotation(), client, params.getColorResampling(), false,
                -params.getColorOffsetX(), params.getColorOffsetY(), listener , null, null, broadcast);

        target.assignMask(colors, client);
        params.setColorChanged(false);
      }
      else if((params.getColorRotation()!=0 || params.getColorOffsetX()!=0 || params.getColorOffsetY()!=0)&& colorSource!=null) {
        colors = colorSource;
      }
      else colors = original;
      // result is false when a source is missing, when an RGB row fails, or when an exception
      // reaches the outer handler. Other exceptions below are caught and printed.
      result = colors != null && geometry != null;
      if(result) {
        try {
          // A failed flush of the color buffer is printed and ignored, so row processing still
          // goes ahead.
          colors.flush(client);
        }
        catch(Exception e) {
          e.printStackTrace();
        }
        // Depth 1 is processed one row at a time as short arrays. Packed buffers are unpacked byte
        // by byte into values 0 to 255; unpacked buffers supply their stored rows directly.
        if (colors.bitDepth == 1) {
          try {
            short [] values = null;
            byte [] temp = new byte[colors.width];

            Vector rows = colors.getRows();
            Vector adjusted = new Vector();
            long totalSize = 0;
            if (colors.isPacked()) {
              for (int i=0; i<colors.height; i++) {
                colors.readRowBytes(i, temp);
                short [] data = new short [colors.width];
                for (int j=0; j<colors.width; j++)
                  data[j] =  (short) (0xff&temp[j]);
                // geometry is the mask here and mode becomes the workers' limit. geometry is
                // non-null on this path, so filterShortRows cannot take its null return.
                values = filterShortRows(colors, geometry, data, colors.width, i, mode);
                adjusted.addElement(values);
                totalSize += values.length;
              }
            }
            else {
              // Unpacked buffers are walked by rows.size(), and i is passed as the row index.
              for (int i=0; i<rows.size(); i++) {
                short [] data = (short [])rows.elementAt(i);
                values = filterShortRows(colors, geometry, data,
                        colors.width, i, mode);
                adjusted.addElement(values);
                totalSize += values.length;
              }
            }
            // The target takes the new row list directly. totalSize is the sum of the row lengths,
            // and the dimensions come from the color buffer.
            target.rows = adjusted;
            target.totalSize = totalSize;
            target.width = colors.width;
            target.height = colors.height;
          }
          catch(Exception e) {
            e.printStackTrace();
          }
        }
        else if (colors.bitDepth <= 8) {
          try {
            // The byte workers write into the array they are given, so a clone keeps the color
            // buffer's raw bytes unchanged.
            byte [] data = colors.getRawBytes().clone();
            byte [] values;
            if(colors.bitDepth==4)
              values = filterByteRows (colors, geometry, data, data.length, 0, (colors.height-1), mode);
            else
              values = filterByteRowsIndexed (colors, geometry, data, data.length, 0, (colors.height-1), 0, mode);

            // The whole result is written with a single setBytes call between initialize and
            // endWrite.
            target.initialize(colors.width, colors.height, client);
            target.setBytes(values);
            target.endWrite(client);
          }
          catch(Exception e) {
            e.printStackTrace();
          }
        }
        else { // all other bit depths are read as RGB rows
          // Every other depth is filtered one ARGB row at a time, with rowIndex equal to rowLast,
          // so each worker handles exactly one control.width span.
          try {
            int [] data = new int [colors.width];

            target.initialize(colors.width, colors.height, client);
            for(int i=0; i<colors.height; i++) {
              // setRow must come before readIntRow, because readIntRow reads from the row selected
              // by setRow.
              colors.setRow(i);
              colors.readIntRow(data, colors.width);
              // data is replaced by the filter's result, and the next iteration reads into that
              // returned array.
              data = filterIntRows (colors, geometry, data, data.length, i, i, mode);
              target.writeRow(data, colors.width, client, i+1, i+2, true);
            }
          }
          catch(Exception e) {
            e.printStackTrace();
            result = false;
          }
        }
      }
    }
    catch(Exception e) {
      // The outer handler prints the stack trace only in verbose mode, then reports failure.
      if(AppUtil.isVerbose())
        e.printStackTrace();
      result = false;
    }
    finally {
      // A failed flush is swallowed so that setBacking(original) still runs.
      try {
        target.flush(client);
      }
      catch(Exception e) {}
      target.setBacking(original);
    }
    return result;
  }
  /**
   * Applies the mask buffer thisBuf onto 8-bit indexed rows of control.
   */
  public static final byte[] filterByteRowsIndexed (ImageBuffer control, ImageBuffer thisBuf, byte [] pixels,  int length, int rowIndex, int rowLast, int row, int limit) {

    // The guards match filterIntRows: null for a missing mask or a negative bound, and pixels
    // unchanged for an empty range.
    if(thisBuf == null || rowIndex < 0 || rowLast < 0)
        return null;
    if(rowLast < rowIndex)
      return pixels;

    // Only the colorType 1 worker uses row, as the first row held in pixels. The other workers
    // index pixels by absolute row times control.width.
    try {
      if (thisBuf.colorType == 1) {
        return blendByteRows (control, thisBuf, pixels, length, rowIndex, rowLast, row, limit);
      }
      else if(thisBuf.colorType == 2) {
        return indexRowsCompose (control, thisBuf, pixels, length, rowIndex, rowLast, limit);
      }
      else if(thisBuf.colorType == 3) {
        return indexRowsPlain(control, thisBuf, pixels, length, rowIndex, rowLast, limit);
      }
      else if(thisBuf.colorType == 4 || thisBuf.colorType == 0) {
        return indexRowsMapped(control, thisBuf, pixels, length, rowIndex, rowLast, limit);
      }
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    return pixels;
  }
  /**
   * Applies the mask buffer thisBuf onto 4-bit (two pixels per byte) rows of control.
   */
  public static final byte[] filterByteRows(ImageBuffer control, ImageBuffer thisBuf, byte [] pixels,  int length, int row, int rowLast, int limit) {

    // pixels holds (width+1)/2 bytes per row, with the first pixel of each pair in the high
    // nibble. Every worker below places row i at i times that size.
    if(thisBuf == null || row < 0 || rowLast < 0)
        return null;
    if(rowLast < row)
      return pixels;
    try {

      if (thisBuf.colorType == 1) {
        return packNibbleRows (control, thisBuf, pixels, length, row, rowLast, limit);
      }
      else if(thisBuf.colorType == 2) {
        return packNibbleRowsColor (control, thisBuf, pixels, length, row, rowLast, limit);
      }
      else if(thisBuf.colorType == 3) {
        return packNibbleRowsIndexed (control, thisBuf, pixels, length, row, rowLast, limit);
      }
      else if(thisBuf.colorType == 4 || thisBuf.colorType == 0) {
      	 return packNibbleRowsMapped (control, thisBuf, pixels, length, row, rowLast, limit);
      }
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    return pixels;
  }
  /**
   * Applies the mask buffer thisBuf onto one 1-bit row of control.
   */
  public static final short[] filterShortRows(ImageBuffer control, ImageBuffer thisBuf, short [] pixels, int length, int rowIndex, int limit) {
    // A null mask is the only case that returns null. No row bounds are checked here; each worker
    // tests its own row, and any colorType outside 0 to 4 leaves pixels unchanged.
    if(thisBuf == null)
      return null;
    try {
      if(thisBuf.colorType == 1) {
        return adjustShortRowPalette (control, thisBuf, pixels, length, rowIndex, limit);
      }
      else if(thisBuf.colorType == 4 || thisBuf.colorType == 0) {
        return thresholdShortRows(control, thisBuf, pixels, length, rowIndex, limit);
      }
      else if(thisBuf.colorType == 3) {
        return remapShortRowsNibble (control, thisBuf, pixels, length, rowIndex, limit);
      }
      else if(thisBuf.colorType == 2) {
        return thresholdShortRows1bit(control, thisBuf, pixels, length, rowIndex, limit);
      }
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    return pixels;
  }
  /**
   * Sets mask bits where an opaque RGB mask pixel is dark.
   */
  private static final short[] thresholdShortRows (ImageBuffer control, ImageBuffer thisBuf, short [] pixels, int length, int row, int limit) throws Exception {
    // A row past the mask height is rejected only when limit is not 1. When rescaling, the derived
    // row y is range-checked below instead.
    if(thisBuf == null || (row >= thisBuf.height && limit != 1))
      return pixels;
    int width = thisBuf.width;
    int height = thisBuf.height;
    // When rescaling, width becomes control.width. mergeMaskRows stretches the dark-pixel mask to
    // this width.
    if(limit == 1) {
      width = control.width;
      height = control.height;
    }
    int [] iPixels = new int [thisBuf.width];
    int k;
    int r;
    int g;
    int b;
    int y;
    int i = row;
    // The scale uses the width ratio. With mask width 50 and control width 100, control row 30
    // reads mask row 30*50/100 = 15.
    if(limit == 1)
      y = (i* thisBuf.width / control.width);            // rescaled source row
    else
      y = i;

    if(y >= 0 && y < thisBuf.height) {
      thisBuf.setRow(y);
      thisBuf.readIntRow(iPixels, thisBuf.width);

        byte [] mask = new byte [iPixels.length];
        for(k=0; k < iPixels.length; k++) {
          // Only pixels with alpha above 127 count; the trailing & 0xFF removes the sign extension
          // of the shifted alpha byte. A mean of r, g and b below 64 sets 0xFF: (30+60+90)/3 = 60
          // sets it, (60+60+90)/3 = 70 does not.
          if(((iPixels[k] & 0xff000000) >> 24 & 0xFF) > 127) {
      	    r = (iPixels[k] & 0x00FF0000) >> 16 & 0xFF;
            g = (iPixels[k] & 0x0000FF00) >> 8 & 0xFF;
            b = (iPixels[k] & 0x000000FF) & 0xFF;

            if ( (r + g + b)/3 < 64)
              mask[k] = (byte)0xFF;
          }
        }

      // The control row is converted to a byte row by AppUtil.resample, then ORed with the
      // dark-pixel mask, so control bits are never cleared. A row outside the mask leaves pixels
      // unchanged.
      pixels = mergeMaskRows(mask, AppUtil.resample(pixels, control.width, -1), width);
    }
    return pixels;
  }


  /**
   * Returns the buffer's palette with every entry forced opaque; the alpha is written into the
   * array that getPalette returned. With no palette, a 256-step gray ramp is built instead, where
   * entry k carries k in every channel, so entry 128 is 0xFF808080.
   */
  private static int[] grayPalette(ImageBuffer thisBuf) {
	int[] pixels = thisBuf.getPalette();
	if(pixels == null) {
          pixels = new int [256];
      int k=0;
      for (k=0; k<pixels.length; k++) {
        pixels[k] = 0xff000000 | (k<<16) | (k<<8) | k;
      }
    }
    else {
      for(int k=0; k<pixels.length; k++)
  	pixels[k] = 0xff000000 | pixels[k];
    }
    return pixels;
  }

  /**
   * Blends the rows of an 8-bit palette mask into ARGB rows.
   */
  private static final int[] remapIntRows(ImageBuffer control, ImageBuffer thisBuf, int [] pixels, int length, int rowIndex, int rowLast, int limit) throws Exception {
    if(thisBuf == null)
      return pixels;
    // As in remapIntRowsPalette and remapIntRowsGray, rows past the mask height are rejected
    // only when limit is not 1.
    if( (rowIndex >= thisBuf.height || rowLast >= thisBuf.height) && limit != 1)
      return pixels;
    // When rescaling, width becomes control.width, the length that resampleAndBlend stretches each
    // mask row to.
    int width = thisBuf.width;
    int height = thisBuf.height;
    if(limit == 1) {
      width = control.width;
      height = control.height;
    }

    int [] iPixels = new int [control.width];
    int j;

    // Each 8-bit mask value indexes this palette, so every mask pixel becomes an opaque ARGB
    // color.
    int [] palette = grayPalette(thisBuf);

    int [] data = new int [thisBuf.width];
    byte [] temp = new byte [thisBuf.width];
    // If getRawBytes gives null, rows are fetched one at a time with copyRowBytes. Otherwise mask
    // row y starts at y*thisBuf.width in the raw array.
    byte [] q =thisBuf.getRawBytes();
    boolean agent=false;
    // A null pixels array means there is no control data. A fresh array of length is allocated,
    // and agent records that the mask row alone, or white, is written.
    if(pixels==null) {
      pixels = new int [length];
      agent=true;
    }
    // Rows are stored back to back, control.width ints each, starting with rowIndex, so row j sits
    // at (j-rowIndex)*control.width.
    for (j=rowIndex; j<=rowLast; j++) {
      if(!agent)
        System.arraycopy(pixels, (j-rowIndex)*control.width, iPixels, 0, control.width);

      int y;
      if(limit == 1)
        y = (j * thisBuf.width / control.width);            // rescaled source row
      else
        y = j;

      if(y >= 0 && y < thisBuf.height) {

        if(q == null)
          thisBuf.copyRowBytes(y, temp);
        else
      	  System.arraycopy(q, y*data.length, temp, 0, data.length);
        for (int k=0; k<data.length; k++) {
      	data[k] = palette[0xff&temp[k]];
        }
        // Blending averages each channel of the mask and control pixels. A black mask pixel over
        // white control gives (0+255)/2 = 127 in every channel, 0xFF7F7F7F.
        int [] blended = agent ? resampleAndBlend(data, null, width) :
                resampleAndBlend(data, iPixels, width);
        System.arraycopy(blended, 0, pixels, (j-rowIndex)*control.width, control.width);

      }
      else if(pixels != null) {                              // fill rows outside the mask

        // Outside the mask, the control row is written back as it was, or as white when there is
        // no control data.
        int [] temp1 = new int [control.width];
        for (int k=0; k<temp1.length; k++) {
          if(agent)
            temp1[k] = WHITE_RGB;
          else if(k>=0 && k < iPixels.length)
            temp1[k] = iPixels[k];
          else
            temp1[k] = WHITE_RGB;
        }
        System.arraycopy(temp1, 0, pixels, (j-rowIndex)*control.width, control.width);

      }
    }
    return pixels;
  }
  /**
   * Sets mask bits where an 8-bit palette mask pixel is darker than the gray threshold.
   */
  private static final short[] remapShortRowsNibble(ImageBuffer control, ImageBuffer thisBuf, short [] pixels, int length, int row, int limit) throws Exception {
    // A row past the mask height is rejected only without rescaling, the same rule as the other
    // short-row workers.
    if(thisBuf == null || (row >= thisBuf.height && limit != 1))
      return pixels;
    int width = thisBuf.width;
    int height = thisBuf.height;
    if(limit == 1) {
      width = control.width;
      height = control.height;
    }

    int i = row;
    int y;

    int [] palette = grayPalette(thisBuf);

    int[] data = new int [thisBuf.width];
    byte [] temp = new byte [thisBuf.width];
    byte [] q =thisBuf.getRawBytes();

    if(limit == 1)
      y = (i * thisBuf.width / control.width);            // rescaled source row
    else
      y = i;

    if(y >= 0 && y < thisBuf.height) {

      // When raw bytes are missing, the row comes from copyRowBytes; otherwise it is sliced at
      // y*thisBuf.width.
      if(q == null)
        thisBuf.copyRowBytes(y, temp);
      else
    	System.arraycopy(q, y*data.length, temp, 0, data.length);
      for (int k=0; k<data.length; k++) {
    	data[k] = palette[0xff&temp[k]];
      }

      byte [] mask = new byte [data.length];
      // The cutoff comes from AppUtil.grayThreshold, whereas the RGB and 4-bit short workers use a
      // fixed 64. A pixel is marked when its channel mean falls below the cutoff.
      int threshold = AppUtil.grayThreshold;
      for (int k=0; k<data.length; k++) {
        int value = data[k];
        int r = (value & 0x00FF0000) >> 16 & 0xFF;
        int g = (value & 0x0000FF00) >> 8 & 0xFF;
        int b = (value & 0x000000FF) & 0xFF;

        if ( (r + g + b)/3 < threshold)
          mask[k] = (byte)0xFF;
      }
      // As in thresholdShortRows, the mask is ORed into the control row, so marks are only ever
      // added.
      pixels = mergeMaskRows(mask, AppUtil.resample(pixels, control.width, -1), width);
    }
    return pixels;
  }
  /**
   * Returns the buffer's palette as it stands, without forcing alpha. With no palette it builds a
   * 16-step ramp running down from white: entry k has gray 255 - k*255/15, so entry 0 is 255,
   * entry 1 is 238 and entry 15 is 0.
   */
  private static int [] grayPalette16(ImageBuffer thisBuf) {
    int[] pixels = thisBuf.getPalette();
    if(pixels == null) {
      pixels = new int [16];
      int white = Color.white.getRed();
      int g = white;
      for(int k=0; k<pixels.length; k++) {
        g = white - k*white/15;
        pixels[k] = 0xff000000 | (g<<16) | (g<<8) | g;
      }
    }
    return pixels;
  }

  /**
   * Blends the rows of a 4-bit palette mask into ARGB rows.
   */
  private static final int[] remapIntRowsNibble(ImageBuffer control, ImageBuffer thisBuf, int [] pixels, int length, int rowIndex, int rowLast, int limit) throws Exception {
    if(thisBuf == null)
      return pixels;
    if( (rowIndex >= thisBuf.height || rowLast >= thisBuf.height) && limit != 1)
      return pixels;
    int width = thisBuf.width;
    int height = thisBuf.height;
    if(limit == 1) {
      width = control.width;
      height = control.height;
    }
    int [] palette = grayPalette16(thisBuf);
    int [] iPixels = new int [control.width];
    // Packed rows take (width+1)/2 bytes; a 5-pixel row needs 3 bytes, and the last one uses only
    // its high nibble.
    int dataSize = (thisBuf.width+1)/2;
    byte [] temp =new byte [dataSize];
    int [] data = new int [thisBuf.width];

    byte [] q =thisBuf.getRawBytes();
    boolean agent=false;
    if(pixels==null) {
      agent=true;
      pixels = new int [length];
    }
    for (int j=rowIndex; j<=rowLast; j++) {
      // The control row is copied before the mask test even when agent is set. In that case it
      // copies from the newly allocated array.
      System.arraycopy(pixels, (j-rowIndex)*control.width, iPixels, 0, control.width);
      int y;
      if(limit == 1)
        y = (j * thisBuf.width / control.width);            // rescaled source row
      else
        y = j;
      if(y >= 0 && y < thisBuf.height) {
        // This worker slices getRawBytes directly and has no copyRowBytes fallback.
        System.arraycopy(q, y*dataSize, temp, 0, dataSize);
        // i0 alternates 4, 0, 4, so even pixels take the high nibble and odd pixels the low one. A
        // byte 0x3A yields indices 3 and then 10.
        int i0=4;
        for (int k=0; k<data.length; k++) {
          data[k] = palette[(temp[k/2]&0xff) >> i0 & 0xf];
          i0=4-i0;
        }
        int [] blended = agent ? resampleAndBlend(data, null, width) :
                resampleAndBlend(data, iPixels, width);
        System.arraycopy(blended, 0, pixels, (j-rowIndex)*control.width, control.width);
      }
      else if(pixels != null) {                              // fill rows outside the mask

        int [] temp1 = new int [control.width];
        for (int k=0; k<temp1.length; k++) {
          if(agent)
            temp1[k] = WHITE_RGB;
	  else if(k>=0 && k < iPixels.length)
            temp1[k] = iPixels[k];
          else
            temp1[k] = WHITE_RGB;
        }
        System.arraycopy(temp1, 0, pixels, (j-rowIndex)*control.width, control.width);

      }
    }
    return pixels;
  }
  /**
   * Masks ARGB rows with the ARGB rows of the mask buffer.
   */
  private static final int[] remapIntRowsPalette(ImageBuffer control, ImageBuffer thisBuf, int [] pixels, int length, int rowIndex, int rowLast, int limit) throws Exception {
    if(thisBuf == null)
      return pixels;
    if( (rowIndex >= thisBuf.height || rowLast >= thisBuf.height) && limit != 1)
      return pixels;
    int width = thisBuf.width;
    int height = thisBuf.height;
    if(limit == 1) {
      width = control.width;
      height = control.height;
    }

    int [] iPixels = new int [control.width];
    int j, k;

    int y;

    // The mask rows here are read as full ARGB ints through setRow and readIntRow.
    int [] data = new int [thisBuf.width];
    boolean agent=false;
    if(pixels==null) {
      agent=true;
      pixels = new int [length];
    }
    for (j=rowIndex; j<=rowLast; j++) {
      System.arraycopy(pixels, (j-rowIndex)*control.width, iPixels, 0, control.width);

      if(limit == 1)
        y = (j * thisBuf.width / control.width);            // rescaled source row
      else
        y = j;

      if(y >= 0 && y < thisBuf.height) {
        thisBuf.setRow(y);
        thisBuf.readIntRow(data, thisBuf.width);
        // Masking ANDs whole ints, alpha included. A white mask pixel keeps the control pixel, and
        // an opaque black one leaves only the control pixel's alpha byte.
        int [] masked = agent ? resampleAndMask(data, null, width) :
                        resampleAndMask(data, iPixels, width);

        System.arraycopy(masked, 0, pixels, (j-rowIndex)*control.width, control.width);

      }
      else if(pixels != null) {                              // fill rows outside the mask

        int [] temp1 = new int [control.width];
        for (k=0; k<temp1.length; k++) {
          if(agent)
            temp1[k] = WHITE_RGB;
          else if(k>=0 && k < iPixels.length)
            temp1[k] = iPixels[k];
          else
            temp1[k] = WHITE_RGB;
        }
        System.arraycopy(temp1, 0, pixels, (j-rowIndex)*control.width, control.width);

      }
    }
    return pixels;
  }
  /**
   * Sets mask bits where a 4-bit palette mask pixel is dark.
   */
  private static final short[] thresholdShortRows1bit(ImageBuffer control, ImageBuffer thisBuf, short [] pixels, int length, int row, int limit) throws Exception {
    // The guard and the rescaling rule are the same as in thresholdShortRows.
    if(thisBuf == null || (row >= thisBuf.height && limit != 1))
      return pixels;

    int width = thisBuf.width;
    int height = thisBuf.height;
    if(limit == 1) {
      width = control.width;
      height = control.height;
    }

    int [] palette = grayPalette16(thisBuf);
    int n = thisBuf.width;
    int dataSize = (n+1)/2;
    byte [] temp =new byte [dataSize];

    int r;
    int g;
    int b;
    int y;
    int i = row;
    if(limit == 1)
      y = (i* thisBuf.width / control.width);            // rescaled source row
    else
      y = i;

    if(y >= 0 && y < thisBuf.height) {
      // The packed mask row starts at y*(width+1)/2 in the raw bytes.
      System.arraycopy(thisBuf.getRawBytes(), y*dataSize, temp, 0, dataSize);
      byte [] mask = new byte [n];
      int shift = 4;
      for (int k0=0; k0<n; k0++) {
        // Nibbles are taken high first, as shift alternates 4 and 0. Each index is looked up in
        // the 16-entry palette before the fixed mean-below-64 test.
        int color = palette[(temp[k0/2]&0xff) >> shift & 0xf];
        r = (color & 0x00FF0000) >> 16 & 0xFF;
        g = (color & 0x0000FF00) >> 8 & 0xFF;
        b = (color & 0x000000FF) & 0xFF;

        if ( (r + g + b)/3 < 64)
          mask[k0] = (byte)0xFF;
        shift = 4-shift;
      }

      // The dark-pixel mask is ORed into the control row, as in the other short workers.
      pixels = mergeMaskRows(mask, AppUtil.resample(pixels, control.width, -1), width);
    }
    return pixels;
  }
  /**
   * Handles a short-valued mask: fetches mask row i, or the rescaled row when limit is 1. It
   * stretches that row from mask width to control width and ORs it into the control row. A
   * negative row is rejected up front, and a missing mask row leaves pixels unchanged.
   */
  private static final short[] adjustShortRowPalette (ImageBuffer control, ImageBuffer thisBuf, short [] pixels, int length, int row, int limit) throws Exception {
    if(thisBuf == null)
      return pixels;
    int width = thisBuf.width;
    int height = thisBuf.height;
    int i = row;
    if(i < 0 || (i >= thisBuf.height && limit != 1))
        return pixels;
    if(limit == 1) {
      width = control.width;
      height = control.height;
    }
    short [] data = null;
    if(limit == 1) {
      int y = (i * thisBuf.width / control.width);            // rescaled source row
      data = readShortRow(thisBuf, y);
    }
    else
      data = readShortRow(thisBuf, i);
    if (data != null) {
      return mergeMaskRows(AppUtil.resample(data, thisBuf.width, control.width), AppUtil.resample(pixels, control.width, -1),width);
    }
    return pixels;
  }

  /**
   * Resamples the first mask to the given width and ORs it with the second.
   */
  private static final short [] mergeMaskRows(byte [] data1, byte [] data2, int width) {
    // Nearest-neighbour stretch: entry i takes data1[i*len/width]. A 3-byte mask stretched to 6
    // reads entries 0,0,1,1,2,2.
    if(width != data1.length) {
      byte [] results = new byte [width];
      int defaultWidth = data1.length;
      for(int i = 0; i < width; i++) {
        results[i] = data1 [i*defaultWidth/width];
      }
      data1 = results;
    }
    // The output has the length of the shorter input, so any extra bytes in either one are
    // dropped.
    byte [] merged = new byte [Math.min(data1.length, data2.length)];
    for(int i = 0; i < merged.length; i++) {
      merged[i] = (byte)((data2[i]&0xff) | (data1[i]&0xff));
    }
    // The merged bytes are turned back into the short form that the 1-bit rows use.
    return AppUtil.toShortArray(merged);
  }
  /**
   * Masks ARGB rows with a 1-bit mask drawn in the mask's tint color.
   */
  private static final int [] remapIntRowsGray(ImageBuffer control, ImageBuffer thisBuf, int [] pixels, int length, int rowIndex, int rowLast, int limit) throws Exception {
    if(thisBuf == null)
      return pixels;
    if( (rowIndex >= thisBuf.height || rowLast >= thisBuf.height) && limit != 1)
      return pixels;
    int width = thisBuf.width;
    int height = thisBuf.height;
    if(limit == 1) {
      width = control.width;
      height = control.height;
    }

    int [] iPixels = new int [control.width];
    int [] data = new int [width];

    // minWidth starts at control.width and shrinks only for a final row that runs past the end of
    // pixels.
    int minWidth = Math.min(control.width, iPixels.length);
    int k,j;
    int color;
    int y;

    boolean agent=false;
    if(pixels==null) {
      pixels = new int [length];
      agent=true;
    }
    for (j=rowIndex; j<=rowLast; j++) {

      int pos = (j-rowIndex)*control.width;
      if(pos >= pixels.length) // past the end of the pixel buffer
        break;
      // For example, with pixels of length 250 and control width 100, the row at offset 200 gives
      // 200+100 >= 250, so only 50 values are copied.
      if(pos + minWidth >= pixels.length) // shorten the last row
        minWidth  = pixels.length - pos;

      if(minWidth <= 0)
        break;

      System.arraycopy(pixels, pos, iPixels, 0, minWidth);
      byte [] iData=null;

      if(limit == 1)
        y = (j * thisBuf.width / control.width);            // rescaled source row
      else
        y = j;
      if(y >= 0 && y < thisBuf.height)  {
        short [] q = readShortRow(thisBuf, y);
        // A missing mask row stops the loop, and every later row keeps its incoming values.
        if(q==null) {
          break;
        }
        // The mask row is stretched to width. Nonzero entries take the tint color, which is black
        // when there is no tint.
        iData = AppUtil.resample(q, thisBuf.width, width);
        color = colorRgbOf(thisBuf);
        int count = Math.min(iData.length, data.length);
        for(k=0; k<count; k++)
          data[k] = iData[k] == 0 ? WHITE_RGB : color; // unset mask pixels become white

        // The AND keeps control pixels under white and filters control pixels under the tint down
        // to the tint's bits.
        int [] masked = agent ? resampleAndMask(data, null, width) :
                    resampleAndMask(data, iPixels, width);
        System.arraycopy(masked, 0, pixels, (j-rowIndex)*control.width, control.width);
      }
      else if(pixels != null) {                              // keep the row outside the mask
        System.arraycopy(iPixels, 0, pixels, (j-rowIndex)*control.width, control.width);
      }
    }
    return pixels;
  }
  /**
   * Returns the tint's RGB, or opaque black when the buffer has no tint.
   */
  private static final int colorRgbOf(ImageBuffer thisBuf) {
    return (thisBuf.getTint()!= null) ?
              thisBuf.getTint().getRGB():BLACK_RGB;
  }
  /**
   * Returns the index of the first palette entry whose intensity differs
   * most from the buffer's tint color.
   */
  private static final int farthestPaletteIndex(int [] palette, ImageBuffer thisBuf) {
    return paletteIndexOf(palette, thisBuf, false);
  }

  /**
   * Returns the index of the first palette entry whose intensity differs
   * least from the buffer's tint color.
   */
  private static final int nearestPaletteIndex(int [] palette, ImageBuffer thisBuf) {
    return paletteIndexOf(palette, thisBuf, true);
  }

  /**
   * Intensity here is r+g+b, ranging from 0 to 765 with alpha ignored. The tint comes from
   * colorRgbOf, so a buffer without a tint is measured against black, intensity 0.
   */
  private static final int paletteIndexOf(int [] palette, ImageBuffer thisBuf, boolean nearest) {
    int result = 0;
    int rgb = colorRgbOf(thisBuf);
    int intensity = ( (rgb & 0x00FF0000) >> 16 & 0xFF)+ ( (rgb & 0x0000FF00) >> 8 & 0xFF) + (rgb & 0x000000FF);
    // The search starts from a bound that the first entry always passes, so the result is the
    // first entry nearest to, or farthest from, the tint's intensity. Example: a white tint (765)
    // on the 256-step gray ramp gives nearest 255 (distance 0) and farthest 0 (distance 765).
    int leastDistance = nearest ? Integer.MAX_VALUE : -1;
    // Each distance is the absolute difference between the entry's channel sum and the tint's sum.
    for(int k=0; k<palette.length; k++) {
      int distance = Math.abs(((palette[k] & 0x00FF0000) >> 16 & 0xFF)+ ( (palette[k] & 0x0000FF00) >> 8 & 0xFF) +(palette[k] & 0x000000FF) - intensity);
      if(nearest) {
        if(distance < leastDistance) {
          leastDistance = distance;
          result = k;
        }
      }
      else {
        if(distance > leastDistance) {
          leastDistance = distance;
          result = k;
        }
      }
    }
    return result;
  }
  /**
   * Marks the pixels of 4-bit control rows that are set in a 1-bit mask.
   */
  private static final byte [] packNibbleRows(ImageBuffer control, ImageBuffer thisBuf, byte [] pixels, int length, int row, int rowLast, int limit) throws Exception {
    if(thisBuf == null)
      return pixels;
    if( (row >= thisBuf.height || rowLast >= thisBuf.height) && limit != 1)
      return pixels;

    // This call's result is not kept; the two calls below build the palette that both indices are
    // chosen from.
    grayPalette16(control);
    int n = control.width;
    int dataSize = (n+1)/2;
    byte [] temp =new byte [dataSize];
    // Control rows come from the control's raw bytes, not from pixels. A row whose bytes would run
    // past the end of that array counts as absent (agent).
    byte [] data = control.getRawBytes();

    byte [] iData = new byte [n];
    int k;
    // black is the control palette index closest in intensity to the tint, and color the farthest.
    // With the default 16-step ramp and no tint, black is index 15 and color is index 0.
    int black = nearestPaletteIndex(grayPalette16(control), thisBuf);
    int color = farthestPaletteIndex(grayPalette16(control), thisBuf);

    for (int i=row; i<=rowLast; i++) {
      boolean agent;
      if(i >= 0 && (i+1)*dataSize <= data.length) {
        agent = false;
        System.arraycopy(data, i*dataSize, temp, 0, dataSize);
        k = 4;
        for (int x0 = 0; x0 < n; x0++) {
          iData[x0] = (byte) ((temp[x0/2] & 0xff) >> k & 0xf);
          k=4-k;
        }
      }
      else agent = true;
      short [] q = null;
      // The mask row is row i, or the rescaled row when limit is 1. readShortRow returns null at
      // or past the mask height.
      if(i >= 0 && (limit == 1 ? i * thisBuf.width / control.width : i) < thisBuf.height)  {
        if(limit == 1)
          q = readShortRow(thisBuf, i * thisBuf.width / control.width);
         else
          q = readShortRow(thisBuf, i);
      }
      // Without a mask row, the control indices are kept, or filled with color when the control
      // row is absent.
      if(q==null) {
        byte [] temp1 = new byte [iData.length];
        for (int x0 = 0; x0 < temp1.length; x0++) {
          if(agent)
            temp1[x0] = (byte) (color&0xff);
          else
            temp1[x0] = iData[x0];
        }
        iData = temp1;
      }
      else {
        // The mask row is stretched to the control width. Nonzero mask entries become index black,
        // and the rest keep the control index, or color for an absent control row.
        byte [] iData1 = AppUtil.resample(q, thisBuf.width, n);
        int minWidth = Math.min(iData1.length, iData.length);
        byte [] temp1 = new byte [minWidth];
        for (int x0 = 0; x0 < minWidth; x0++) {
          if(!agent)
            temp1[x0] = iData1[x0] != 0? (byte) (black&0xff): iData[x0];
          else
            temp1[x0] = iData1[x0] != 0? (byte) (black&0xff): (byte) (color&0xff);
        }
        iData = temp1;
      }
      // Two indices go into each byte, the first in the high nibble, and only their low four bits
      // are kept. count rounds up, so with an odd width the last byte holds one index in its high
      // nibble: width 5 gives 3 bytes and a count of 3.
      int count = Math.min(dataSize, (iData.length+1)/2);
      byte [] temp1 = new byte [dataSize];
      k = 0;
      for (int x0 = 0; x0 < count; x0++) {
        temp1[x0] |= (byte) ((iData[k++]&0xf) << 4);        // first index
        if(k < iData.length) temp1[x0] |= (byte) (iData[k++]&0xf);          // second index
      }

      // Row i is stored at i*dataSize, so pixels is indexed by absolute row. Nothing is stored
      // when the control has no raw bytes.
      if(data!=null)
        System.arraycopy(temp1, 0, pixels, i*dataSize, dataSize);
    }
    return pixels;
  }
  /**
   * Marks the pixels of 8-bit control rows that are set in a 1-bit mask.
   * Rows are read from pixels starting at row sstart.
   */
  private static final byte [] blendByteRows (ImageBuffer control, ImageBuffer thisBuf, byte [] pixels, int length, int row, int rowLast, int sstart, int limit) throws Exception {
    if(thisBuf == null)
      return pixels;
    if( (row >= thisBuf.height || rowLast >= thisBuf.height) && limit != 1)
      return pixels;
    int width = thisBuf.width;
    int height = thisBuf.height;
    if(limit == 1) {
      width = control.width;
      height = control.height;
    }
    int n = control.width;
    byte [] data = new byte [n];

    int [] palette = grayPalette(control);
    int black = nearestPaletteIndex(palette, thisBuf);
    int color = farthestPaletteIndex(palette, thisBuf);
    int y;

    for (int i=row; i<=rowLast; i++) {
      boolean agent;
      // A control row inside the control's height is read from control when pixels is null, and
      // otherwise from pixels at (i - sstart)*n.
      if(i >= 0 && i < control.height) {
        agent = false;
        if(pixels==null)
          control.copyRowBytes(i, data);
        else
      	  System.arraycopy(pixels, (i-sstart)*n, data, 0, n);
      }
      else agent = true;
      if(limit == 1)
        y = (i * thisBuf.width / control.width);            // rescaled source row
      else
        y = i;
      // Mask pixels that are set become index black and the rest keep the control byte. An absent
      // control row is filled with color instead.
      if(y >= 0 && y < thisBuf.height)  {
        short [] q = readShortRow(thisBuf, y);
        // A missing mask row ends processing at once and returns pixels with only the earlier rows
        // done.
        if(q==null) {
          return pixels;
        }
        byte [] iData1 = AppUtil.resample(q, thisBuf.width, width);
        int minWidth = Math.min(iData1.length, data.length);
        byte [] temp1 = new byte [minWidth];
        for (int x0 = 0; x0 < minWidth; x0++) {
          if(!agent)
            temp1[x0] = iData1[x0] != 0? (byte) (black&0xff): data[x0];
          else
            temp1[x0] = iData1[x0] != 0? (byte) (black&0xff): (byte) (color&0xff);
        }
        // Results go to (i - row)*n, relative to the start of the range. applyAdjustment passes
        // row and sstart as 0, so reads and writes then use the same offset.
        if(pixels!=null)
          System.arraycopy(temp1, 0, pixels, (i-row)*n, data.length);
      }
      else if(agent) {
        // A row outside both the control and the mask is filled with index color at absolute
        // offset i*n.
        byte [] temp1 = new byte [data.length];
        for (int x0 = 0; x0 < temp1.length; x0++)
          temp1[x0] = (byte) (color&0xff);
        if(pixels!=null)
          System.arraycopy(temp1, 0, pixels, i*n, data.length);
      }
    }
    return pixels;
  }

  /**
   * Channel sum for each entry, 0 to 765 with alpha ignored; 0xFF808080 gives 384.
   */
  private static final int [] toIntensity(int[] pixels) {
    int [] data = new int [pixels.length];
    for(int k=0; k<data.length; k++)
      data[k] = ( (pixels[k] & 0x00FF0000) >> 16 & 0xFF)+ ( (pixels[k] & 0x0000FF00) >> 8 & 0xFF) + (pixels[k] & 0x000000FF);
    return data;
  }
  /**
   * Maps ARGB pixels to palette indices, exact match first, else nearest
   * intensity, and averages each chosen palette entry with the pixel.
   */
  private static final byte [] packNibbleWithPalette(int [] palette, int [] palette1, int [] data1, int length) {

    // index holds the best distance found so far and starts at 765, the largest possible
    // channel-sum difference. If no entry comes closer, choice stays 0.
    byte [] iData = new byte [length];
    int numColors=palette.length;
    for (int i=0; i<length; i++) {
      int index=255+255+255;
      int choice=0;
      boolean found=false;
      int color;
      // Alpha is forced to 0xFF so that the exact-match search compares against opaque palette
      // entries.
      color= 0xff000000 | data1[i];
      for(int k=0; k<numColors; k++) {
        if(palette[k] == color) {
          found = true;
          choice=k;
          break;
        }
      }
      // Without an exact match, the entry whose precomputed intensity in palette1 is nearest wins;
      // strict less-than keeps the lowest index on ties.
      if(!found) {
        int intensity = ( (color & 0x00FF0000) >> 16 & 0xFF)+ ( (color & 0x0000FF00) >> 8 & 0xFF) + (color & 0x000000FF);
        for(int k=0; k<numColors; k++) {
          int distance = Math.abs(palette1[k] - intensity);
          if(distance < index) {
            index = distance;
            choice=k;
          }
        }
      }

      int r, g, b;

      r=  ((color & 0x00FF0000) >> 16) & 0xFF;
      g= ((color & 0x0000FF00) >> 8) & 0xFF ;
      b = (color & 0x000000FF) & 0xFF;
      // The chosen entry is overwritten with the channel average of itself and the pixel, so
      // palette changes in place while the row is processed. Entry 0xFF000000 chosen for pixel
      // 0xFFFFFFFF becomes 0xFF7F7F7F, and later pixels are matched against that.
      color=palette[choice];
      r= (r + (( (color & 0x00FF0000) >> 16) & 0xFF) )/ 2;
      g = (g + (( (color & 0x0000FF00) >> 8) & 0xFF) )/ 2 ;
      b = (b + (( (color) & 0x000000FF) & 0xFF) )/ 2;

      palette[choice] = 0xff000000 | (r<<16) | (g<<8) | b;

      // Only the chosen index is stored; nibble-packing callers keep its low four bits.
      iData[i] = (byte)(choice&0xff);
    }
    return iData;
  }

  /**
   * Blends a 4-bit palette mask into 4-bit control rows.
   */
  private static final byte [] packNibbleRowsColor (ImageBuffer control, ImageBuffer thisBuf, byte [] pixels, int length, int rowIndex, int rowLast, int limit) throws Exception {
    if(thisBuf == null)
      return pixels;

    if( (rowIndex >= thisBuf.height || rowLast >= thisBuf.height) && limit != 1)
      return pixels;

    int width = thisBuf.width;
    int height = thisBuf.height;
    if(limit == 1) {
      width = control.width;
      height = control.height;
    }

    // pixels1 maps mask nibbles to ARGB. pixels2 maps control nibbles to ARGB and is also the
    // palette the blended colors are matched back into, while palette1 holds its intensities from
    // before any entry is changed.
    int [] pixels1 = grayPalette(thisBuf);
    int [] pixels2 = grayPalette(control);

    int n = control.width;
    int n0 = (n+1)/2;  // packed bytes per row in control
    byte [] temp =new byte [n0];
    int [] iPixels = new int [n];
    int n1 = thisBuf.width; // pixels per row in thisBuf
    int n2 = (n1+1) /2;
    byte [] temp2 = new byte [n2];
    byte [] data = thisBuf.getRawBytes();
    int [] iData = new int [n1];
    int [] palette1 = toIntensity(pixels2);

    int y, k, j;
    int shift;

    for (j=rowIndex; j<=rowLast; j++) {
      boolean agent;
      // shift is reset to 4 for each row, so every row starts on a high nibble.
      shift=4;
      if(j>=0 && j<control.height) {
        agent = false;
        if(pixels == null)
          control.copyRowBytes(j, temp);
        else
          System.arraycopy(pixels, j*n0, temp, 0, n0);
        for (int k0=0; k0<n; k0++) {
          iPixels[k0] = pixels2[(temp[k0/2]&0xff) >> shift & 0xf];
	  shift = 4-shift;
        }
      }
      else agent = true;

      if(limit == 1)
        y = (j * thisBuf.width / control.width);            // rescaled source row
      else
        y = j;

      if(y>= 0 && y < thisBuf.height) {
        System.arraycopy(data, y*n2, temp2, 0, n2);
        shift=4;
        for (k=0; k<n1; k++) {
          iData[k] = pixels1[(temp2[k/2]&0xff) >> shift & 0xf];
	  shift = 4-shift;
        }
        // The mask row is averaged with the control colors, matched back to control palette
        // indices, and repacked two per byte, high nibble first.
        int [] a = agent ? resampleAndBlend(iData, null, width) : resampleAndBlend(iData, iPixels, width);
        byte [] indices = packNibbleWithPalette(pixels2, palette1, a, Math.min(a.length, n));
        int count = Math.min(n0, (indices.length+1)/2);
        byte [] temp1 = new byte [n0];
        k = 0;
        for (int x0 = 0; x0 < count; x0++) {
          temp1[x0] |= (byte) ((indices[k++]&0xf) << 4);        // first index
          if(k < indices.length) temp1[x0] |= (byte) (indices[k++]&0xf);          // second index
        }
        if(pixels!=null)
          System.arraycopy(temp1, 0, pixels, j*n0, n0);
      }
      else {
        // Outside the mask, the control colors, or white for an absent control row, are still
        // matched to indices and repacked, which can change the palette.
        int [] a = new int [iPixels.length];
        for(k=0; k<a.length; k++)
          a[k] = agent ? WHITE_RGB : iPixels[k];
        byte [] indices = packNibbleWithPalette(pixels2, palette1, a, a.length);
        int count = Math.min(n0, (indices.length+1)/2);
        byte [] temp1 = new byte [n0];
        k = 0;
        for (int x0 = 0; x0 < count; x0++) {
          temp1[x0] |= (byte) ((indices[k++]&0xf) << 4);        // first index
          if(k < indices.length) temp1[x0] |= (byte) (indices[k++]&0xf);          // second index
        }
        if(pixels != null)
          System.arraycopy(temp1, 0, pixels, j*n0, temp.length);
      }
    }
    return pixels;
  }
  /**
   * Blends a 4-bit palette mask into 8-bit control rows.
   */
  private static final byte [] indexRowsCompose (ImageBuffer control, ImageBuffer thisBuf, byte [] pixels, int length, int row, int rowLast, int limit) throws Exception {
    if(thisBuf == null)
      return pixels;

    if( (row >= thisBuf.height || rowLast >= thisBuf.height) && limit != 1)
      return pixels;

    int width = thisBuf.width;
    int height = thisBuf.height;
    if(limit == 1) {
      width = control.width;
      height = control.height;
    }

    // The control here is one byte per pixel, so each control byte indexes pixels2 directly, while
    // the mask is read as packed nibbles.
    int [] pixels1 = grayPalette(thisBuf);
    int [] pixels2 = grayPalette(control);

    int n = control.width;
    byte [] temp =new byte [n];
    int [] iPixels = new int [n];
    int n1 = thisBuf.width;
    int n2 = (n1+1)/2;
    byte [] temp1 = new byte [n2];
    byte [] data = thisBuf.getRawBytes();
    int [] iData = new int [n1];
    int [] palette1 = toIntensity(pixels2);

    int y;
    for (int j=row; j<=rowLast; j++) {
      boolean agent;
      if(j>=0 && j<control.height) {
        agent = false;
        if(pixels == null)
          control.copyRowBytes(j, temp);
        else
      	  System.arraycopy(pixels, j*n, temp, 0, n);
      }
      else agent = true;
      if(limit == 1)
        y = (j * thisBuf.width / control.width);            // rescaled source row
      else
        y = j;

      if(y>= 0 && y < thisBuf.height) {
        System.arraycopy(data, y*n2, temp1, 0, n2);
        int shift = 4;
        for (int k=0; k<n1; k++) {
          iData[k] = pixels1[(temp1[k/2]&0xff) >> shift & 0xf];
          shift = 4-shift;
        }
        // iPixels is refreshed only for present control rows; when agent is set, resampleAndBlend
        // ignores it.
        if(!agent)
          for (int k0=0; k0<n; k0++)
            iPixels[k0] = pixels2[temp[k0]&0xff];
        int [] a = agent ? resampleAndBlend(iData, null, width) :
          resampleAndBlend(iData, iPixels, width) ;
        byte [] indices = packNibbleWithPalette(pixels2, palette1, a, Math.min(a.length, n));
        // The indices of row j go to j*n, an absolute row offset.
        if(pixels!=null)
          System.arraycopy(indices, 0, pixels, j*n, n);
      }
      else if(agent) {
        // An absent control row outside the mask is written as whichever palette index white is
        // matched to.
        int [] a = new int [n];
        for(int k=0; k<a.length; k++)
          a[k] = WHITE_RGB;
        byte [] indices = packNibbleWithPalette(pixels2, palette1, a, n);
        if(pixels != null)
          System.arraycopy(indices, 0, pixels, j*n, n);
      }
      else if(pixels != null)
        System.arraycopy(temp, 0, pixels, j*n, temp.length);
    }
    return pixels;
  }
  /**
   * Blends an 8-bit palette mask into 8-bit control rows.
   */
  private static final byte [] indexRowsPlain(ImageBuffer control, ImageBuffer thisBuf, byte [] pixels, int length, int row, int rowLast, int limit) throws Exception {
    if(thisBuf == null)
      return pixels;

    if( (row >= thisBuf.height || rowLast >= thisBuf.height) && limit != 1)
      return pixels;
    int width = thisBuf.width;
    int height = thisBuf.height;
    if(limit == 1) {
      width = control.width;
      height = control.height;
    }

    int [] pixels1 = grayPalette(thisBuf); // mask palette
    int [] pixels2 = grayPalette(control); // control palette
    int n = control.width;
    byte [] temp = new byte [n];
    int[] iPixels = new int [n];
    int n1 = thisBuf.width;
    int [] iData = new int [n1];
    byte [] temp1 =  new byte [n1];
    byte [] data = thisBuf.getRawBytes();
    int [] palette1 = toIntensity(pixels2);

    int y;
    for (int j=row; j<=rowLast; j++) {
      // agent starts false and is set only when row j falls outside the control's height.
      boolean agent = false;
      if(j>=0 && j<control.height) {
        if(pixels == null)
          control.copyRowBytes(j, temp);
        else
      	  System.arraycopy(pixels, j*n, temp, 0, n);
      }
      else agent = true;
      // For absent rows iPixels keeps the previous colors, but the blend below ignores it whenever
      // agent is true.
      if(!agent) {
        for (int k0=0; k0<n; k0++)
          iPixels[k0] = pixels2[0xff&temp[k0]];
      }
      if(limit == 1)
        y = (j * thisBuf.width / control.width);            // rescaled source row
      else
        y = j;

      if(y>=0 && y< thisBuf.height) {
        // Without raw bytes the mask row is fetched with copyRowBytes; otherwise it is sliced at
        // y*thisBuf.width.
        if(data == null)
          thisBuf.copyRowBytes(y, temp1);
        else
          System.arraycopy(data, y*n1, temp1, 0, n1);

        for (int k0=0; k0<n1; k0++)
          iData[k0] = pixels1[0xff&temp1[k0]];
        int [] a = agent ? resampleAndBlend(iData, null, width) :
          resampleAndBlend(iData, iPixels, width);

        // The blended colors are matched back to control palette indices, one byte per pixel.
        byte [] indices = packNibbleWithPalette(pixels2, palette1, a, Math.min(a.length, n));
        if(pixels != null)
          System.arraycopy(indices, 0, pixels, j*n, n);
      }
      else if(pixels != null)
        System.arraycopy(temp, 0, pixels, j*n, temp.length);
    }
    return pixels;
  }
  /**
   * Blends an 8-bit palette mask into 4-bit control rows.
   */
  private static final byte [] packNibbleRowsIndexed(ImageBuffer control, ImageBuffer thisBuf, byte [] pixels, int length, int row, int rowLast, int limit) throws Exception {
    if(thisBuf == null)
      return pixels;

    if( (row >= thisBuf.height || rowLast >= thisBuf.height) && limit != 1)
      return pixels;
    int width = thisBuf.width;
    int height = thisBuf.height;
    if(limit == 1) {
      width = control.width;
      height = control.height;
    }

    int [] pixels1 = grayPalette(thisBuf); // mask palette
    int [] pixels2 = grayPalette(control); // control palette
    int n = control.width;
    int n0 = (n+1)/2;
    byte [] temp =new byte [n0];
    int [] iPixels = new int [n];
    int n1 = thisBuf.width;
    byte [] temp1 = new byte [n1];
    byte [] data = thisBuf.getRawBytes();
    int [] iData = new int [n1];
    int [] palette1 = toIntensity(pixels2);

    int k;
    int y;
    int j;
    for (j=row; j<=rowLast; j++) {
      boolean agent;
      if(j>=0 && j<control.height) {
        agent = false;
        if(pixels == null)
          control.copyRowBytes(j, temp);
        else
          System.arraycopy(pixels, j*n0, temp, 0, n0);
        // Control nibbles are unpacked high first and mapped through the control palette to ARGB.
        int shift=4;
        for (int k0=0; k0<n; k0++) {
          iPixels[k0] = pixels2[(temp[k0/2]&0xff) >> shift & 0xf];
          shift = 4-shift;
        }
      }
      else agent = true;
      if(limit == 1)
        y = (j * thisBuf.width / control.width);            // rescaled source row
      else
        y = j;

      byte [] indices;
      if(y>=0 && y< thisBuf.height) {
        if(data == null)
          thisBuf.copyRowBytes(y, temp1);
        else
          System.arraycopy(data, y*n1, temp1, 0, n1);
        // Each 8-bit mask byte indexes the mask palette, giving the ARGB row that is blended over
        // the control colors.
        for (int k0=0; k0<n1; k0++)
          iData[k0] = pixels1[temp1[k0]&0xff];
        int [] a = agent ? resampleAndBlend(iData, null, width) :
          resampleAndBlend(iData, iPixels, width);
        indices = packNibbleWithPalette(pixels2, palette1, a, Math.min(a.length, n));
      }
      else {
        // Outside the mask, the control colors, or white for an absent row, are matched back to
        // indices so the row is repacked either way.
        int [] a = new int [iPixels.length];
        for(k=0; k<a.length; k++)
          a[k] = agent ? WHITE_RGB : iPixels[k];
        indices = packNibbleWithPalette(pixels2, palette1, a, a.length);
      }
      // Packing keeps two indices per byte, high nibble first. An odd width leaves the low nibble
      // of the last byte zero.
      int count = Math.min(n0, (indices.length+1)/2);
      byte [] temp3 = new byte [n0];
      k = 0;
      for(int x0=0; x0<count; x0++) {
        temp3[x0] |= (byte)((indices[k++]&0xf) << 4);
        if(k < indices.length) temp3[x0] |= (byte)(indices[k++]&0xf);
      }
      if(pixels != null)
        System.arraycopy(temp3, 0, pixels, j*n0, n0);
    }
    return pixels;
  }
  /**
   * Blends an RGB mask into 4-bit control rows.
   */
  private static final byte [] packNibbleRowsMapped(ImageBuffer control, ImageBuffer thisBuf, byte [] pixels, int length, int row, int rowLast, int limit) throws Exception {
    if(thisBuf == null)
      return pixels;

    if( (row >= thisBuf.height || rowLast >= thisBuf.height) && limit != 1)
      return pixels;
    int width = thisBuf.width;
    int height = thisBuf.height;
    if(limit == 1) {
      width = control.width;
      height = control.height;
    }

    // The mask is RGB here, so this palette is not used for lookups, unlike the control palette
    // below.
    grayPalette(thisBuf);
    int [] pixels2 = grayPalette(control); // control palette

    int n = control.width;
    int n0 =(n+1)/2;
    byte [] temp = new byte [n0];
    int [] iPixels = new int [n];
    int [] iData = new int [thisBuf.width];
    int [] palette1 = toIntensity(pixels2);

    int k;
    int y;
    int j;
    int shift;
    int k0 ;
    for (j=row; j<=rowLast; j++) {
      boolean agent;
      shift=4;
      if(j>=0 && j<control.height) {
        agent = false;
        if(pixels == null)
          control.copyRowBytes(j, temp);
        else
          System.arraycopy(pixels, j*n0, temp, 0, n0);
        for (k0=0; k0<n; k0++) {
          iPixels[k0] = pixels2[(temp[k0/2]&0xff) >> shift & 0xf];
          shift = 4-shift;
        }
      }
      else agent = true;

      if(limit == 1)
        y = (j * thisBuf.width / control.width);            // rescaled source row
      else
        y = j;

      byte [] x;
      // The RGB mask row is read with setRow followed by readIntRow, then averaged with the
      // control colors.
      if(y>= 0 && y< thisBuf.height) {
        thisBuf.setRow(y);
        thisBuf.readIntRow(iData, thisBuf.width);
        int [] a = agent ? resampleAndBlend(iData, null, width) :
          resampleAndBlend(iData, iPixels, width);
        x = packNibbleWithPalette(pixels2, palette1, a, Math.min(a.length, n)); // palette indices of the blended row
      }
      else {
        int [] a = new int [iPixels.length];
        for(k=0; k<a.length; k++)
          a[k] = agent ? ImageAdjuster.WHITE_RGB : iPixels[k];
        x = packNibbleWithPalette(pixels2, palette1, a, a.length);
      }

      int count = Math.min(n0, (x.length+1)/2);
      byte [] temp3= new byte [n0]; // packed version of x
      k = 0;
      for(k0=0; k0<count; k0++) {
        temp3[k0] |= (byte)((x[k++]&0xf) << 4);
        if(k < x.length) temp3[k0] |= (byte)(x[k++]&0xf);
      }
      // temp is n0 bytes long, so both branches copy the same count.
      if(pixels != null)
        System.arraycopy(temp3, 0, pixels, j*n0, y>=0 && y<thisBuf.height ? n0 : temp.length);
    }
    return pixels;
  }
  /**
   * Blends an RGB mask into 8-bit control rows.
   */
  private static final byte [] indexRowsMapped(ImageBuffer control, ImageBuffer thisBuf, byte [] pixels, int length, int row, int rowLast, int limit) throws Exception {
    if(thisBuf == null)
      return pixels;

    if( (row >= thisBuf.height || rowLast >= thisBuf.height) && limit != 1)
      return pixels;
    int width = thisBuf.width;
    int height = thisBuf.height;
    if(limit == 1) {
      width = control.width;
      height = control.height;
    }

    // One control byte per pixel is used here; each control byte indexes pixels2 to give its ARGB
    // color.
    int [] pixels2 = grayPalette(control);
    int n = control.width;
    byte [] temp = new byte [n];
    int[] iPixels = new int [n];
    int [] iData = new int [thisBuf.width];
    int [] palette1 = toIntensity(pixels2);

    int y;
    for (int j=row; j<=rowLast; j++) {
      boolean agent;
      if(j>=0 && j<control.height) {
        agent = false;
        if(pixels == null)
          control.copyRowBytes(j, temp);
        else
          System.arraycopy(pixels, j*n, temp, 0, n);
        for (int k0=0; k0<n; k0++)
          iPixels[k0] = pixels2[temp[k0]&0xff];
      }
      else agent = true;
      if(limit == 1)
        y = (j * thisBuf.width / control.width);            // rescaled source row
      else
        y = j;

      // The RGB mask row is blended over the control colors and then matched back to control
      // palette indices.
      if(y>=0 && y< thisBuf.height) {
        thisBuf.setRow(y);
        thisBuf.readIntRow(iData, thisBuf.width);
        int [] a = agent ? resampleAndBlend(iData, null, width) :
          resampleAndBlend(iData, iPixels, width);

        byte [] indices = packNibbleWithPalette(pixels2, palette1, a, Math.min(a.length, n));
        if(pixels != null)
          System.arraycopy(indices, 0, pixels, j*n, n);
      }
      else if(pixels != null)
        System.arraycopy(temp, 0, pixels, j*n, temp.length);
    }
    return pixels;
  }
  /**
   * Returns row limit of the buffer as shorts. Packed buffers are read through readRowBytes,
   * giving getRowBytes() values from 0 to 255; unpacked buffers return the row array held in rows
   * itself. The result is null for a null buffer and for rows at or past height or rows.size().
   */
  private static final short [] readShortRow(ImageBuffer control, int limit) throws Exception {
    short [] q = null;
    if(control != null && limit < control.height) {
      if(control.isPacked()) {
        int n = control.getRowBytes();
        byte [] temp = new byte [n];
        control.readRowBytes(limit, temp);
        q = new short [n];
        for(int k=0; k<n; k++)
          q[k] = (short)(temp[k]&0xff);
      }
      else {
        if(limit < control.rows.size())
          q = (short [])control.rows.elementAt(limit);
        else return null;
      }
    }
    return q;
  }
  /**
   * Resamples the first row to the given width and ANDs it with the second.
   */
  private static final int [] resampleAndMask(int [] iPixels1, int [] iPixels2, int resampledWidth) {
    // Nearest-neighbour stretch of the first row to resampledWidth: entry i takes
    // iPixels1[i*sourceWidth/resampledWidth], so 4 pixels stretched to 8 read 0,0,1,1,2,2,3,3.
    int [] results = null;
    if(resampledWidth != iPixels1.length) {
      int [] resampled = new int [resampledWidth];
      int sourceWidth = iPixels1.length;
      for(int i=0; i < resampledWidth; i++)
        resampled[i] = iPixels1[i*sourceWidth/resampledWidth];
      iPixels1 = resampled;
    }
    // Without a second row, a copy of the stretched first row is returned.
    if(iPixels2 == null) {
      results = new int [iPixels1.length];
      for(int i=0; i < results.length; i++)
        results[i] = iPixels1 [i];
    }
    else {
      // The result has the length of the shorter row. Each pixel is the bitwise AND of the two
      // ints, alpha included.
      results = new int [Math.min(iPixels1.length, iPixels2.length)];
      for(int i=0; i < results.length; i++) {
        results[i] = iPixels2[i] &iPixels1[i];
      }
    }
    return results;
  }
  /**
   * Resamples the first row to the given width and averages it with the second.
   */
  private static final int [] resampleAndBlend(int [] iPixels1, int [] iPixels2, int resampledWidth) {
    // The stretch step is the same nearest-neighbour rule as in resampleAndMask.
    int [] results = null;
    if(resampledWidth != iPixels1.length) {
      int [] resampled = new int [resampledWidth];
      int sourceWidth = iPixels1.length;
      for(int i=0; i < resampledWidth; i++)
        resampled[i] = iPixels1[i*sourceWidth/resampledWidth];
      iPixels1 = resampled;
    }
    if(iPixels2 == null) {
      results = new int [iPixels1.length];
      for(int i=0; i < results.length; i++)
        results[i] = iPixels1 [i];
    }
    else {
      // The result has the length of the shorter row. Alpha is dropped and set to 0xFF, and each
      // channel is averaged with integer division, so 0x10 and 0x21 give 0x18.
      results = new int [Math.min(iPixels1.length, iPixels2.length)];
      int r,g,b;
      for(int i=0; i < results.length; i++) {
        int colorEquiv = iPixels2 [i];
        int colorEquiv1 = iPixels1 [i];
        r = ((colorEquiv&0x00FF0000)>>16) & 0xFF;
        g = ((colorEquiv&0x0000FF00)>>8) & 0xFF;
        b = (colorEquiv&0x000000FF) & 0xFF;
        r = (r + (((colorEquiv1&0x00FF0000)>>16) & 0xFF)) / 2;
        g = (g + (((colorEquiv1&0x0000FF00)>>8) & 0xFF)) / 2;
        b = (b + ((colorEquiv1&0x000000FF) & 0xFF)) / 2;

        results[i] = 0xff000000 | (r<<16) | (g<<8) | b;
      }
    }
    return results;
  }
}
