/*
 * Decodes a bit-plane coded wavelet image into a BufferedImage, through a native decoder when one
 * was loaded or otherwise in Java. The constructor parses the fixed header into the shared
 * DecodedImage and keeps a reader placed after it. decodeFrame then builds one coefficient context
 * per color component and seeds the pending-group map with each component's bands. It runs passes
 * from the top bit plane down: each pass tests pending groups (levelMap), tests coefficients not
 * yet significant (sigMap) and adds a bit to those already significant (refineMap), in an order
 * chosen by header flags. The coefficients are then inverse transformed and turned from grayscale
 * or 4:2:0 YCbCr into pixels.
 */
package com.ElnoNo.image;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import com.ElnoNo.wavelet.CoefficientTable;

/**
 * Holds per-frame decoding state; the maps and components are allocated in setupPlanes and
 * released by buildImage once an image has been stored.
 */
class ImageDecoder
{
  private DecodedImage state;
  /**
   * Bits from the signature through the one-bit padding, measured by parseHeader; buildImage seeks
   * relative to it.
   */
  private int headerBits;
  private boolean headerValid;
  /**
   * Set by setupPlanes after the passes and the inverse transform; buildImage clears it after
   * storing an image so a later call decodes again.
   */
  private boolean decoded;
  private boolean finished;
  /**
   * Reader as it stood after the header; buildImage copies it into state.reader before each
   * decode.
   */
  private BitReader stream;
  /**
   * Offset table indexed by the plane a coefficient first became significant and the current
   * plane; its diagonal sets the first magnitude and the differences along a row set each
   * refinement step.
   */
  private CoefficientTable pass;
  /**
   * Coefficients found insignificant, by level and by the plane at which they were queued;
   * counts[level] - 1 is the plane the next pass at that level tests.
   */
  private CodeGrid sigMap;
  /**
   * Groups still to be tested, by level, bit plane and index, each packed with position,
   * orientation, component, tree flag (bit 27) and a forced bit (bit 26).
   */
  private CodeCube levelMap;
  /**
   * Significant coefficients by level and the plane at which they became significant; each later
   * plane gives them one refinement bit.
   */
  private CodeGrid refineMap;
  private CodecContext[] components;
  /**
   * Set to 1 only when the static block loaded a native library; decodeFrame then skips the Java
   * passes.
   */
  private static int nativeEnabled = 0;
  private static int[] argbMasks;

  static
  {
    String path = "java";
    if ("java".equals("auto"))
    {
      String osName = System.getProperty("os.name");
      String osArch = System.getProperty("os.arch");
      if (osName.startsWith("Windows"))
      {
        path = "/Windows/" + osArch + "/libezk.dll";
      }
      else
      {
        path = "/" + osName + "/" + osArch + "/libezk.so";
      }
    }
    // Native decoding is switched on only when path names a resource and loading it succeeds;
    // otherwise decodeFrame uses the Java passes.
    if (!path.equals("java") && loadNativeLibrary(path)) nativeEnabled = 1;
    // Channel masks for a packed int raster in red, green, blue, alpha order, matching
    // ColorModel.getRGBdefault as used in decodeFrame.
    argbMasks = new int[]{0x00ff0000, 0x0000ff00, 0x000000ff, 0xff000000};
  }

  /**
   * Copies a classpath resource into a file of the same base name in the temp directory, 32 KiB at
   * a time, so System.load gets a real path; a null URL gives null, and after an IOException the
   * trace is printed and the file is still returned.
   */
  private static File extractToTemp(URL url)
  {
    File result = null;
    if (url != null)
    {
      File name = new File(url.getFile());
      result = new File(System.getProperty("java.io.tmpdir"), name.getName());
      try
      {
        InputStream in = url.openStream();
        FileOutputStream out = new FileOutputStream(result);
        byte[] bytes = new byte[32768];
        int n;
        while ((n = in.read(bytes)) >= 0) out.write(bytes, 0, n);
        in.close();
        out.close();
      }
      catch (IOException exc0)
      {
        exc0.printStackTrace();
      }
    }
    return result;
  }

  /**
   * Returns true only when the resource was copied out and System.load accepted its canonical
   * path; an Exception while loading prints a message and returns false.
   */
  private static boolean loadNativeLibrary(String name)
  {
    boolean result = false;
    File file;
    if ((file = extractToTemp(ImageDecoder.class.getResource(name))) != null)
    {
      try
      {
        System.load(file.getCanonicalPath());
        result = true;
      }
      catch (Exception exc0)
      {
        System.err.println("unable to open " + name);
      }
    }
    return result;
  }


  /**
   * Reads the header fields in fixed order from state.reader into state, checks the padding, then
   * derives log2Size and maxLevel; any failed check or an IndexOutOfBoundsException returns false
   * with headerValid still false, since it is set only as the last step.
   */
  private boolean parseHeader()
  {
    headerBits = 0;
    headerValid = false;
    try
    {
      int start = state.reader.bitsConsumed();
      // file signature "ezbt"
      if (state.reader.readBits(32) != 0x657a6274) return false;
      state.dataOffset = state.reader.readBits(32);
      // Sizes are stored minus one, so 16 bits cover 1 to 65536.
      state.width = state.reader.readBits(16) + 1;
      state.height = state.reader.readBits(16) + 1;
      state.colorMode = state.reader.readBits(6);
      // Only modes below 12 pass here; setupPlanes and toFrame further accept only 8 and 11.
      if (state.colorMode >= 12) return false;
      // Two reserved bits must be zero, and the flag after sscan must be clear.
      if (state.reader.readBits(2) != 0) return false;
      state.cscan = state.reader.readFlag();
      state.iscan = state.reader.readFlag();
      state.sscan = state.reader.readFlag();
      if (state.reader.readFlag()) return false;
      state.lastBand = state.reader.readBits(4);
      state.lastBitplane = state.reader.readBits(4);
      state.zscan = state.reader.readFlag();
      state.vscan = state.reader.readFlag();
      state.rscan = state.reader.readFlag();
      state.xscan = state.reader.readFlag();
      state.means[0] = state.reader.readBits(8);
      // Top planes are stored plus one, so a stored 0 gives -1, which emitBlock and emitRefinement
      // read as a component with nothing coded.
      state.topBitPlanes[0] = state.reader.readBits(4) - 1;
      state.transform = state.reader.readBits(4);
      state.levels = state.reader.readBits(4);
      // Stored plus one as well; a resulting -1 lifts the maxK limit in decodeSegmentRun, which
      // tests maxK >= 0.
      state.maxK = state.reader.readBits(4) - 1;
      state.flat = state.reader.readBits(4);
      state.blockTree = state.reader.readFlag();
      state.statK = state.reader.readFlag();
      state.minK = state.reader.readBit();
      state.deep = state.reader.readFlag();
      // Mode 11 has one component, so the second and third means and top planes are absent from
      // the stream.
      if (state.colorMode != 11)
      {
        state.means[1] = state.reader.readBits(8);
        state.means[2] = state.reader.readBits(8);
        state.topBitPlanes[1] = state.reader.readBits(4) - 1;
        state.topBitPlanes[2] = state.reader.readBits(4) - 1;
      }
      // the header is padded with one bits up to a 32-bit boundary
      int bits;
      // Example: with 150 bits read, 150 % 32 = 22, so 10 padding bits follow and must read as
      // 0x3ff.
      if ((bits = state.reader.bitsConsumed() % 32) != 0) bits = 32 - bits;
      if (bits > 0)
      {
        while (bits > 32)
        {
          if (state.reader.readBits(32) != 0xffffffff) return false;
          bits -= 32;
        }
        if (state.reader.readBits(bits) != (0xffffffff >>> (32 - bits))) return false;
      }
      int n;
      int m;
      if (state.width >= state.height)
      {
        n = state.height;
        m = state.width;
      }
      else
      {
        n = state.width;
        m = state.height;
      }
      // log2Size comes from the longer side only and bounds the index dimension of levelMap.
      state.log2Size = SubbandLayout.ceilLog2(m);
      // maxLevel is the highest top plane of the components and sets how many planes the maps
      // hold.
      state.maxLevel = state.topBitPlanes[0];
      if (state.topBitPlanes[1] > state.maxLevel) state.maxLevel = state.topBitPlanes[1];
      if (state.topBitPlanes[2] > state.maxLevel) state.maxLevel = state.topBitPlanes[2];
      // Measured before the seek below, so it counts the header and its padding only.
      headerBits = state.reader.bitsConsumed() - start;
      if (state.dataOffset > 0) state.reader.seekTo(state.dataOffset);
      headerValid = true;
    }
    catch (IndexOutOfBoundsException exc)
    {
    }
    return headerValid;
  }

  /**
   * Seeds levelMap with the component's coarsest band (orientation 0) as one entry at (0, 0) on
   * the top level and its top plane, outside any tree and not forced; its index is the number of
   * doubling steps traceBounds later takes from there. A negative top plane adds nothing.
   */
  private void emitBlock(int component)
  {
    Wavelet2D coder;
    int topBitPlane;
    if ((topBitPlane = (coder = components[component].coder).topBitPlane) >= 0)
    {
      int levels = coder.levels;
      int width = coder.width;
      int height = coder.height;
      int n = SubbandLayout.ceilLog2(width >= height ? width : height) - levels;
      levelMap.append(0, 0, 0, 0, component, 0, levels, n, topBitPlane);
    }
  }

  /**
   * Seeds levelMap with the three detail orientations of the component, each a tree-flagged,
   * unforced entry at its corner position one level below the top, so their descendants are
   * reached through decodeSegmentRun; nothing is added for a negative top plane or zero levels.
   */
  private void emitRefinement(int component)
  {
    Wavelet2D coder;
    int topBitPlane = (coder = components[component].coder).topBitPlane;
    int levels;
    if (topBitPlane >= 0 && (levels = coder.levels) > 0)
    {
      levels--;
      int width = coder.width;
      int height = coder.height;
      // Works out equal to emitBlock's index, although these entries sit one level lower.
      int depth = SubbandLayout.ceilLog2(width >= height ? width : height) - (levels + 1);
      levelMap.append(1, 0, 0, 1, component, 1, levels, depth, topBitPlane);
      levelMap.append(0, 1, 0, 1, component, 2, levels, depth, topBitPlane);
      levelMap.append(1, 1, 0, 1, component, 3, levels, depth, topBitPlane);
    }
  }


  // packed entries: bits 30-31 orientation, 28-29 component, 13-24 row, 0-12 column
  private int applyRefinement(int level)
  {
    // Significance pass for one level on plane q = counts - 1: one flag per queued coefficient in
    // columns q and above, then a sign flag for each that is significant; returns how many became
    // significant.
    int cnt = 0;
    int q;
    if ((q = sigMap.counts[level] - 1) >= 0)
    {
      // Example: q = 4 gives 16 + table[4][4].
      int magnitude = (1 << q) + pass.table[q][q];
      int k = sigMap.columns - 1;
      // Newly significant coefficients go to refineMap column q, which refineMagnitudes skips on
      // this plane because it only handles columns above q.
      CodeBuffer nextBuffer = refineMap.cells[level][q];
      for (; k >= q; k--)
      {
        CodeBuffer buffer;
        if ((buffer = sigMap.cells[level][k]).size > 0)
        {
          int n = 0;
          for (int i = 0; i < buffer.size; i++)
          {
            int datum = buffer.ints[i];
            if (state.reader.readFlag())
            {
              components[datum >> 28 & 3].coder.coefficients[datum >> 13 & 0xfff][datum & 0x1fff] =
                      (short) (state.reader.readFlag() ? -magnitude : magnitude);
              nextBuffer.add(datum);
              cnt++;
            }
            else buffer.ints[n++] = datum;
          }
          // Survivors were compacted to the front in their old order, so the next plane reads them
          // in the same sequence.
          buffer.size = n;
        }
      }
      // The next call at this level works on plane q - 1; once counts reach 0, q is -1 and later
      // calls do nothing.
      sigMap.counts[level] = q;
    }
    return cnt;
  }

  /**
   * Refinement pass for one level on plane q = counts - 1: each coefficient that became
   * significant on a plane k above q reads one bit, which moves it away from zero by ds or by 2^q
   * + ds; returns how many were refined.
   */
  private int refineMagnitudes(int level)
  {
    int cnt = 0;
    int q;
    if ((q = refineMap.counts[level] - 1) >= 0)
    {
      int halfMagnitude = (1 << q);
      int k = refineMap.columns - 1;
      CodeBuffer buffer;
      for (; k > q; k--)
      {
        if ((buffer = refineMap.cells[level][k]).size > 0)
        {
          cnt += buffer.size;
          // ds is the change of the table offset for first plane k between planes q + 1 and q;
          // example q = 2 with a one bit adds 4 + ds to the magnitude.
          int ds = pass.table[k][q] - pass.table[k][q + 1];
          int step = halfMagnitude + ds;
          for (int i = 0; i < buffer.size; i++)
          {
            int datum;
            int component = (datum = buffer.ints[i]) >> 28 & 3;
            int row = datum >> 13 & 0xfff;
            int col = datum & 0x1fff;
            int incr = state.reader.readFlag() ? step : ds;
            // Moving away from zero keeps the sign set in the significance pass.
            if (components[component].coder.coefficients[row][col] < 0) components[component].coder.coefficients[row][col] -= incr;
            else components[component].coder.coefficients[row][col] += incr;
          }
        }
      }
      refineMap.counts[level] = q;
    }
    return cnt;
  }

  /**
   * Refines each level from upper down to lower inclusive, each on its own current plane, and sums
   * the counts.
   */
  private int refineRange(int upper, int lower)
  {
    int n = 0;
    for (; upper >= lower; upper--) n += refineMagnitudes(upper);
    return n;
  }

  /**
   * Maps (x, y) through k doubling steps, starting at pyramid level level + index and going one
   * level down per step, and returns an inclusive rectangle. Each step doubles both corners and
   * subtracts the band's flagX and flagY; the far corner gains one, or band.cols or band.rows on
   * the band's last column x1 or row y1. Example: x = 3, flagX = 0, away from the edge, one step
   * gives x0 = 6 and x1 = 7.
   */
  private Rect traceBounds(int x, int y, int component, int orientation, int level, int index, int k)
  {
    int i = level + index;
    int x0;
    int y0;
    int x1;
    int y1;
    for (x1 = (x0 = x), y1 = (y0 = y); k > 0; k--)
    {
      BandInfo band = components[component].pyramid.levels[i].bands[orientation];
      x0 = (x0 << 1) - band.flagX;
      y0 = (y0 << 1) - band.flagY;
      x1 = (x1 << 1) - band.flagX + (x1 == band.x1 ? band.cols : 1);
      y1 = (y1 << 1) - band.flagY + (y1 == band.y1 ? band.rows : 1);
      i--;
    }
    return new Rect(x0, y0, x1, y1);
  }


  /**
   * Significance pass over each coefficient of the group traced index steps from (x, y):
   * significant ones get ±magnitude and go to refineMap, the rest to sigMap on plane q. Rows y0 to
   * y1 - 1 are read in full, then the last row up to x1 - 1, leaving the corner (x1, y1) for the
   * rule below; returns the number found significant.
   */
  private int decodeSegment(int x, int y, int u, int component, int orientation, int level, int index, int q)
  {
    int k;
    int i;
    int nsigs = 0;
    int magnitude = (1 << q) + pass.table[q][q];
    Rect region = traceBounds(x, y, component, orientation, level, index, index);
    CodeBuffer sigBuffer = sigMap.cells[level][q];
    CodeBuffer refineBuffer = refineMap.cells[level][q];
    for (i = region.y0; i < region.y1; i++) for (k = region.x0; k <= region.x1; k++)
    {
      if (state.reader.readFlag())
      {
        components[component].coder.coefficients[i][k] =
                (short) (state.reader.readFlag() ? -magnitude : magnitude);
        refineBuffer.addPacked(k, i, component);
        nsigs++;
      }
      else sigBuffer.addPacked(k, i, component);
    }
    // After the loop i equals y1, so this reads the last row.
    for (k = region.x0; k < region.x1; k++)
    {
      if (state.reader.readFlag())
      {
        components[component].coder.coefficients[i][k] =
                (short) (state.reader.readFlag() ? -magnitude : magnitude);
        refineBuffer.addPacked(k, i, component);
        nsigs++;
      }
      else sigBuffer.addPacked(k, i, component);
    }
    // the last coefficient is implicitly significant when none before it was
    if (nsigs == 0 && u != 0)
    {
      // A non-zero u means the caller already knows the group holds a significant coefficient, so
      // the corner reads only its sign.
      components[component].coder.coefficients[i][k] =
              (short) (state.reader.readFlag() ? -magnitude : magnitude);
      refineBuffer.addPacked(k, i, component);
      nsigs++;
    }
    else if (state.reader.readFlag())
    {
      components[component].coder.coefficients[i][k] =
              (short) (state.reader.readFlag() ? -magnitude : magnitude);
      refineBuffer.addPacked(k, i, component);
      nsigs++;
    }
    else sigBuffer.addPacked(k, i, component);

    return nsigs;
  }

  /**
   * Splits a group one level finer. At index 1 or below outside a tree, or at level 0, it decodes
   * coefficients directly; otherwise it traces one step to child positions at index - 1 and reads
   * a flag per child. Significant children go to decodeSegmentRun, insignificant ones are queued
   * on plane q - 1, and at plane 0, where no lower plane exists, they are dropped.
   */
  private int decodeSubband(int x, int y, int u, int treeFlag, int component, int orientation, int level, int index, int q)
  {
    if (index <= 1 && (treeFlag == 0 || level == 0))
      return decodeSegment(x, y, u, component, orientation, level, index, q);

    int nsigs = 0;
    int childSigs = 0;
    Rect region = traceBounds(x, y, component, orientation, level, index, 1);
    index = index - 1;
    if (q > 0)
    {
      CodeBuffer sigBuffer = levelMap.cells[level][q - 1][index];
      // The forced bit 26 stays clear, so decodeTail reads a flag for these entries on the next
      // plane.
      int base = orientation << 30 | component << 28 | treeFlag << 27;
      int i;
      for (i = region.y0; i < region.y1; i++)
      {
        int baseRow = base | i << 13;
        for (int k = region.x0; k <= region.x1; k++)
        {
          if (state.reader.readFlag())
          {
            nsigs += decodeSegmentRun(k, i, treeFlag, component, orientation, level, index, q);
            childSigs++;
          }
          else sigBuffer.add(baseRow | k);
        }
      }
      // i is now y1, the last row; its last child is implied significant as in decodeSegment.
      int baseRow = base | i << 13;
      int k;
      for (k = region.x0; k < region.x1; k++)
      {
        if (state.reader.readFlag())
        {
          nsigs += decodeSegmentRun(k, i, treeFlag, component, orientation, level, index, q);
          childSigs++;
        }
        else sigBuffer.add(baseRow | k);
      }
      if (childSigs == 0 && u != 0) nsigs += decodeSegmentRun(k, i, treeFlag, component, orientation, level, index, q);
      else if (state.reader.readFlag()) nsigs += decodeSegmentRun(k, i, treeFlag, component, orientation, level, index, q);
      else sigBuffer.add(baseRow | k);
    }
    else if (q == 0)
    {
      int i;
      for (i = region.y0; i < region.y1; i++)
      {
        for (int k = region.x0; k <= region.x1; k++)
        {
          if (state.reader.readFlag())
          {
            nsigs += decodeSegmentRun(k, i, treeFlag, component, orientation, level, index, q);
            childSigs++;
          }
        }
      }
      int k;
      for (k = region.x0; k < region.x1; k++)
      {
        if (state.reader.readFlag())
        {
          nsigs += decodeSegmentRun(k, i, treeFlag, component, orientation, level, index, q);
          childSigs++;
        }
      }
      if (childSigs == 0 && u != 0) nsigs += decodeSegmentRun(k, i, treeFlag, component, orientation, level, index, q);
      else if (state.reader.readFlag()) nsigs += decodeSegmentRun(k, i, treeFlag, component, orientation, level, index, q);
    }

    return nsigs;
  }

  /**
   * With u = 0 one flag says whether the group has anything significant on plane q; if not, it is
   * requeued unchanged on plane q - 1, or dropped at q = 0. A non-zero u skips the flag.
   */
  private int decodeSubbandRun(int x, int y, int u, int treeFlag, int component, int orientation, int level, int index, int q)
  {
    if (u == 0 && !state.reader.readFlag())
    {
      if (q > 0)
        levelMap.append(x, y, 0, treeFlag, component, orientation, level, index, q - 1);
      return 0;
    }
    return decodeSegmentRun(x, y, treeFlag, component, orientation, level, index, q);
  }

  /**
   * Decodes a group known to hold a significant coefficient on plane q. Outside a tree, or at
   * level 0, it only splits the group. In a tree, flag picks between splitting at once and
   * decoding this position's own block followed by its descendants one level down at index + 1.
   */
  private int decodeSegmentRun(int x, int y, int treeFlag, int component, int orientation, int level, int index, int q)
  {
    if (treeFlag == 0 || level == 0)
    {
      if (index > 1)
        return decodeSubband(x, y, 1, treeFlag, component, orientation, level, index, q);
      return decodeSegment(x, y, 1, component, orientation, level, index, q);
    }

    int nsigs = 0;
    boolean flag;
    if (index != 0 && treeFlag == 1)
    {
      // The split is forced above maxK, refused at or below minK, forced when the next step covers
      // one coefficient, refused under statK, and read from the stream otherwise.
      if (state.maxK >= 0 && index > state.maxK)
        flag = true;
      else if (index <= state.minK)
        flag = false;
      else
      {
        BandInfo band = components[component].pyramid.levels[level + index].bands[orientation];
        int x0 = (x << 1) - band.flagX;
        int y0 = (y << 1) - band.flagY;
        int x1 = x0 + (x == band.x1 ? band.cols : 1);
        int rows = y == band.y1 ? band.rows : 1;
        Rect region = new Rect(x0, y0, x1, y0 + rows);
        // Away from the band edges x1 = x0 + 1 and y1 = y0 + 1, giving an area of 4.
        int area = (region.x1 - region.x0 + 1) * (region.y1 - region.y0 + 1);
        if (area == 1) flag = true;
        else if (state.statK) flag = false;
        else flag = state.reader.readFlag();
      }
    }
    else flag = false;
    if (flag)
    {
      nsigs = decodeSubband(x, y, 1, treeFlag, component, orientation, level, index, q);
      return nsigs;
    }
    int value;
    // The block is decoded with nothing implied; if it held no significant coefficient, value = 1
    // marks the descendants as holding it, so their flag is skipped.
    if (state.blockTree)
    {
      if (index == 0 || (index == 1 && state.flat > 0))
        nsigs += decodeSegment(x, y, 0, component, orientation, level, index, q);
      else if (index <= state.flat)
        nsigs += decodeSubband(x, y, 0, 0, component, orientation, level, index, q);
      else nsigs += decodeSubbandRun(x, y, 0, 0, component, orientation, level, index, q);

      value = (nsigs == 0) ? 1 : 0;
      // deep decodes the descendants now; otherwise they are queued on the same plane with value
      // passed as u.
      if (state.deep)
        nsigs += decodeSubbandRun(x, y, value, treeFlag, component, orientation, level - 1, index + 1, q);
      else levelMap.append(x, y, value, treeFlag, component, orientation, level - 1, index + 1, q);
    }
    else
    {
      // One bit says where the significance lies: 0 means the block holds it, so it is decoded
      // with u = 1 and the descendants wait for plane q - 1; 1 means the descendants hold it and
      // the block is tested normally.
      value = state.reader.readBit();
      if (index == 0 || (index == 1 && state.flat > 0))
        nsigs += decodeSegment(x, y, 1 - value, component, orientation, level, index, q);
      else if (index <= state.flat)
        nsigs += decodeSubband(x, y, 1 - value, 0, component, orientation, level, index, q);
      else nsigs += decodeSubbandRun(x, y, 1 - value, 0, component, orientation, level, index, q);
      if (value == 0)
      {
        if (q > 0) levelMap.append(x, y, 0, treeFlag, component, orientation, level - 1, index + 1, q - 1);
      }
      else
      {
        if (state.deep)
          nsigs += decodeSubbandRun(x, y, 1, treeFlag, component, orientation, level - 1, index + 1, q);
        else levelMap.append(x, y, 1, treeFlag, component, orientation, level - 1, index + 1, q);
      }
    }

    return nsigs;

  }


  /**
   * Empties levelMap's entries for one level, plane q and index k: an entry with bit 26 set is
   * decoded without a flag, any other reads one flag first. Entries read as insignificant move to
   * plane q - 1, or are dropped at plane 0. Fields unpacked are column (bits 0-12), row (13-24),
   * tree flag (27), component (28-29) and orientation (30-31).
   */
  private int decodeTail(int level, int k, int q)
  {
    int nsigs = 0;
    CodeBuffer buffer;
    if ((buffer = levelMap.cells[level][q][k]).size > 0)
    {
      if (q > 0)
      {
        CodeBuffer nextBuffer = levelMap.cells[level][q - 1][k];
        for (int i = 0; i < buffer.size; i++)
        {
          int datum;
          int ch = (datum = buffer.ints[i]) >> 26 & 1;
          if (ch != 0 || state.reader.readFlag())
            nsigs += decodeSegmentRun(datum & 0x1fff, datum >> 13 & 0xfff, datum >> 27 & 1, datum >> 28 & 3, datum >> 30 & 3, level, k, q);
          else nextBuffer.add(datum);
        }
      }
      else for (int i = 0; i < buffer.size; i++)
      {
        int datum;
        int ch = (datum = buffer.ints[i]) >> 26 & 1;
        if (ch != 0 || state.reader.readFlag())
          nsigs += decodeSegmentRun(datum & 0x1fff, datum >> 13 & 0xfff, datum >> 27 & 1, datum >> 28 & 3, datum >> 30 & 3, level, k, q);
      }
      // Cleared after the loop, since moved entries now sit in another plane's buffer.
      buffer.size = 0;
    }
    return nsigs;
  }

  /**
   * Runs one plane for each level from h down to u: the significance pass, then every group index
   * from 0 to log2Size - h on the level's current plane, then refinement; returns the sum of
   * significant and refined counts.
   */
  private int emitLevelRange(int h, int u)
  {
    int nsigs = 0;
    int maxCols = state.log2Size;
    for (; h >= u; h--)
    {
      nsigs += applyRefinement(h);
      int q;
      if ((q = levelMap.counts[h] - 1) >= 0)
      {
        // k stays within 0 to log2Size - h, inside levelMap's log2Size + 1 index slots.
        int r = maxCols - h;
        for (int k = 0; k <= r; k++)
          nsigs += decodeTail(h, k, q);
        levelMap.counts[h] = q;
      }
      nsigs += refineMagnitudes(h);
    }
    return nsigs;
  }

  /**
   * Decodes laps planes over levels lo down to capacity and returns significant plus refined
   * counts; an empty range or no laps does nothing. rscan finishes all laps of one level before
   * the next, iscan finishes each level within a lap, sscan runs significance and group passes on
   * every level before refining, and the default orders group passes by index across levels.
   */
  private int decodeAllLevels(int lo, int capacity, int laps)
  {
    int nsigs = 0;
    if (lo < capacity || laps <= 0) return nsigs;
    if (state.rscan)
    {
      for (int u = lo; u >= capacity; u--)
        for (int k = laps; k > 0; k--)
          nsigs += emitLevelRange(u, u);
    }
    else if (state.iscan)
    {
      for (int k = laps; k > 0; k--)
        nsigs += emitLevelRange(lo, capacity);
    }
    else if (state.sscan)
      for (int u = laps; u > 0; u--)
      {
        int lastCount = 0;
        int maxCols = state.log2Size;
        for (int h = lo; h >= capacity; h--)
        {
          lastCount += applyRefinement(h);
          int q;
          if ((q = levelMap.counts[h] - 1) >= 0)
          {
            int r = maxCols - h;
            for (int k = 0; k <= r; k++)
              lastCount += decodeTail(h, k, q);
            levelMap.counts[h] = q;
          }
        }
        lastCount += refineRange(lo, capacity);
        nsigs += lastCount;
      }
    else
    {
      for (int u = laps; u > 0; u--)
      {
        int lastCount = 0;
        for (int h = lo; h >= capacity; h--)
          lastCount += applyRefinement(h);
        int maxCols = state.log2Size;
        int r = maxCols - capacity;
        int top = lo;
        // repeat the tail passes from the highest level that still has pending entries
        while (true)
        {
          // Index k exists only on levels up to log2Size - k, and for each level every index up to
          // k is taken again, so same-plane entries queued while decoding earlier ones are
          // reached.
          for (int k = 0; k <= r; k++)
          {
            int m = maxCols - k;
            int h = top <= m ? top : m;
            for (; h >= capacity; h--)
            {
              int q;
              if ((q = levelMap.counts[h] - 1) >= 0)
                for (int l = 0; l <= k; l++)
                  lastCount += decodeTail(h, l, q);
            }
          }
          // Finds the highest level whose current plane still has entries; a sweep restarts from
          // it, and none found ends this lap's group passes.
          int pending = -1;
          search:
          for (int i = top; i >= capacity; i--)
          {
            int bit;
            if ((bit = levelMap.counts[i] - 1) >= 0)
            {
              int cols = maxCols - i;
              for (int k = 0; k <= cols; k++)
              {
                if (levelMap.cells[i][bit][k].size > 0)
                {
                  pending = i;
                  break search;
                }
              }
            }
          }
          top = pending;
          if (top == -1) break;
        }
        // Counts drop only after all sweeps, so each sweep in this lap used the same plane per
        // level.
        for (int i = lo; i >= capacity; i--)
        {
          int q;
          if ((q = levelMap.counts[i] - 1) >= 0)
            levelMap.counts[i] = q;
        }
        lastCount += refineRange(lo, capacity);
        nsigs += lastCount;
      }
    }
    return nsigs;
  }

  /**
   * Builds the components for mode 11 (one full-size plane) or mode 8 (full-size luma plus two
   * chroma planes of half size rounded up, e.g. 641x481 gives 321x241), allocates the three maps
   * and seeds levelMap. It then runs the plane passes in the order the scan flags pick and inverse
   * transforms each component, returning true only for a known mode.
   */
  private boolean setupPlanes()
  {
    decoded = false;
    if (headerValid)
    {
      boolean success = false;
      switch (state.colorMode)
      {
        case 0x0b:
          components = new CodecContext[1];
          components[0] = new CodecContext(state.width, state.height, state.levels, state.means[0], state.topBitPlanes[0]);
          success = true;
          break;
        case 0x08:
          int halfWidth = state.width + 1 >> 1;
          int halfHeight = state.height + 1 >> 1;
          components = new CodecContext[3];
          components[0] = new CodecContext(state.width, state.height, state.levels, state.means[0], state.topBitPlanes[0]);
          components[1] = new CodecContext(halfWidth, halfHeight, state.levels, state.means[1], state.topBitPlanes[1]);
          components[2] = new CodecContext(halfWidth, halfHeight, state.levels, state.means[2], state.topBitPlanes[2]);
          success = true;
          break;
        default:
          success = false;
          break;
      }
      if (success)
      {
        success = false;
        int planeCount = state.maxLevel + 1;
        sigMap = new CodeGrid(state.levels, planeCount);
        levelMap = new CodeCube(state.levels, planeCount, state.log2Size + 1);
        refineMap = new CodeGrid(state.levels, planeCount);
        switch (state.colorMode)
        {
          case 0x0b:
            emitBlock(0);
            emitRefinement(0);
            success = true;
            break;
          case 0x08:
            // cscan queues each component's bands together, otherwise all coarse bands precede all
            // detail bands; the queue order is the order groups are read, so it must match the
            // stream.
            if (state.cscan)
            {
              emitBlock(0);
              emitRefinement(0);
              emitBlock(1);
              emitRefinement(1);
              emitBlock(2);
              emitRefinement(2);
            }
            else
            {
              emitBlock(0);
              emitBlock(1);
              emitBlock(2);
              emitRefinement(0);
              emitRefinement(1);
              emitRefinement(2);
            }
            success = true;
            break;
          default:
            success = false;
            break;
        }
        if (success)
        {
          int levels = state.levels;
          int limit = state.maxLevel;
          int lastBand = state.lastBand;
          int lastBitplane = state.lastBitplane;
          try
          {
            // laps is the plane count, and q = lastBitplane splits it between levels from lastBand
            // up and those below. Example: maxLevel 7 and lastBitplane 2 give laps 8, so without
            // xscan, zscan or vscan all levels get 6 planes, then the upper levels the last 2.
            int q = lastBitplane;
            int laps = limit + 1;
            if (state.xscan) decodeAllLevels(levels, lastBand, laps - q);
            else if (state.zscan)
            {
              decodeAllLevels(levels, lastBand, laps - q);
              if (state.vscan)
              {
                decodeAllLevels(levels, lastBand, q);
                decodeAllLevels(lastBand - 1, 0, laps - q);
              }
              else
              {
                decodeAllLevels(lastBand - 1, 0, laps - q);
                decodeAllLevels(levels, lastBand, q);
              }
            }
            else
            {
              if (state.vscan)
              {
                decodeAllLevels(levels, lastBand, laps);
                decodeAllLevels(lastBand - 1, 0, laps - q);
              }
              else
              {
                decodeAllLevels(levels, 0, laps - q);
                decodeAllLevels(levels, lastBand, q);
              }
            }
          }
          catch (IndexOutOfBoundsException exc)
          {
          }
          // Also reached when the passes stopped on an IndexOutOfBoundsException, so coefficients
          // decoded up to then are still transformed into an image.
          success = true;
          switch (state.colorMode)
          {
            case 0x0b:
              components[0].coder.transform(state.transform);
              break;
            case 0x08:
              components[0].coder.transform(state.transform);
              components[1].coder.transform(state.transform);
              components[2].coder.transform(state.transform);
              break;
            default:
              success = false;
          }
          decoded = success;
        }
      }
    }
    return decoded;
  }


  /**
   * Copies stream into state.reader, seeks to headerBits + bitFrameSize bits, sizes the offset
   * table for maxLevel + 1 planes and runs setupPlanes, then builds pixels. Once an image is
   * stored, the maps and components are released and the flags reset, so the next call decodes
   * again. If toFrame returns null, decoded stays true and a later call retries only the pixel
   * step.
   */
  private boolean buildImage(int bitFrameSize)
  {
    boolean result = false;
    if (!headerValid) return result;
    if (!decoded)
    {
      stream.copyTo(state.reader);
      state.reader.seekTo(headerBits + bitFrameSize);
      pass = new CoefficientTable(state.maxLevel + 1);
      setupPlanes();
    }
    if (decoded)
    {
      if (!finished)
      {
        BufferedImage image = toFrame();
        state.image = image;
        finished = image != null;
      }
      if (finished)
      {
        sigMap = null;
        levelMap = null;
        refineMap = null;
        components = null;
        decoded = false;
        finished = false;
        result = true;
      }
    }
    return result;
  }

  /**
   * Builds the image from the components' outputBytes: mode 8 upsamples chroma and converts to
   * RGB, mode 11 goes through SubbandLayout.toImage, and any other mode gives null.
   */
  private BufferedImage toFrame()
  {
    BufferedImage image;
    switch (state.colorMode)
    {
      case 0x08:
      {
        int width = state.width;
        int height = state.height;
        byte[][] luma = components[0].coder.outputBytes;
        byte[][] cb = components[1].coder.outputBytes;
        byte[][] cr = components[2].coder.outputBytes;
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // one chroma sample per 2x2 luma block; YCbCr to RGB in 20-bit fixed point. At an odd
        // width or height the last block is one pixel wide or high: x1 and y1 stay inside.
        for (int y = 0; y < height; y += 2)
        {
          int cy = y >> 1;
          int y1 = Math.min(y + 1, height - 1);
          for (int x = 0; x < width; x += 2)
          {
            int cx = x >> 1;
            int x1 = Math.min(x + 1, width - 1);
            int blue = (cb[cy][cx] & 0xff) - 128;
            int red;
            // 1470104 / 2^20 is about 1.402, the Cr weight for red; the green and blue factors use
            // the same scale.
            int dr = (red = (cr[cy][cx] & 0xff) - 128) * 1470104;
            int dg = blue * -360857 + red * -748830;
            int db = blue * 1858077;
            // Adding 2^19 before the shift by 20 rounds to nearest; example luma 100 with cb = cr
            // = 128 gives (100 * 2^20 + 2^19) >> 20 = 100 in each channel.
            int l00 = (luma[y][x] & 0xff) * 1048576 + 524288;
            image.setRGB(x, y,
                    0xff000000 | SubbandLayout.clamp(l00 + dr >> 20) << 16
                    | SubbandLayout.clamp(l00 + dg >> 20) << 8 | SubbandLayout.clamp(l00 + db >> 20));
            int l01 = (luma[y][x1] & 0xff) * 1048576 + 524288;
            image.setRGB(x1, y,
                    0xff000000 | SubbandLayout.clamp(l01 + dr >> 20) << 16
                    | SubbandLayout.clamp(l01 + dg >> 20) << 8 | SubbandLayout.clamp(l01 + db >> 20));
            int l10 = (luma[y1][x] & 0xff) * 1048576 + 524288;
            image.setRGB(x, y1,
                    0xff000000 | SubbandLayout.clamp(l10 + dr >> 20) << 16
                    | SubbandLayout.clamp(l10 + dg >> 20) << 8 | SubbandLayout.clamp(l10 + db >> 20));
            int l11 = (luma[y1][x1] & 0xff) * 1048576 + 524288;
            image.setRGB(x1, y1,
                    0xff000000 | SubbandLayout.clamp(l11 + dr >> 20) << 16
                    | SubbandLayout.clamp(l11 + dg >> 20) << 8 | SubbandLayout.clamp(l11 + db >> 20));
          }
        }
        break;
      }
      case 0x0b:
        image = SubbandLayout.toImage(state.width, state.height, components[0].coder.outputBytes);
        break;
      default:
        image = null;
        break;
    }
    return image;
  }


  /**
   * Decodes the frame into state.image and returns true on success; without a valid header it does
   * nothing. The native path hands over the whole byte range and wraps its int pixels in a packed
   * ARGB raster; the Java path passes the bits after the header to buildImage.
   */
  final boolean decodeFrame()
  {
    boolean result = false;
    if (headerValid)
    {
      int holeSize = state.reader.bitsRemaining() - headerBits;
      // Rounds the bit count up to whole bytes; example 1001 bits gives 126.
      int byteCount = headerBits + holeSize + 7 >> 3;
      if (nativeEnabled == 1)
      {
        int pixelCount;
        int[] pixels = new int[pixelCount = state.width * state.height];
        // pixelCount << 2 is the buffer size and width << 2 the row stride, both in bytes at four
        // bytes per pixel.
        result = Native.nativeDecode(
                state.reader.data, state.reader.offset, byteCount,
                state.width, state.height, pixels, pixelCount << 2, state.width << 2,
                255, 0);
        if (result)
        {
          DataBufferInt dbufInt = new DataBufferInt(pixels, state.width * state.height);
          WritableRaster raster = Raster.createPackedRaster(dbufInt, state.width, state.height, state.width,
                  argbMasks, null);
          ColorModel colorModel = ColorModel.getRGBdefault();
          state.image = new BufferedImage(colorModel, raster, false, null);
        }
      }
      else result = buildImage(holeSize);
    }
    return result;
  }

  /**
   * Parses the header at once; stream is created only for a valid header, and decodeFrame checks
   * headerValid before any use of it.
   */
  private ImageDecoder(DecodedImage state)
  {
    this.state = state;
    headerValid = false;
    decoded = false;
    finished = false;
    parseHeader();
    if (headerValid) stream = new BitReader(this.state.reader);
  }

  ImageDecoder(DecodedImage state, byte dummy)
  {
    // Only delegates; the byte argument is ignored.
    this(state);
  }

}
