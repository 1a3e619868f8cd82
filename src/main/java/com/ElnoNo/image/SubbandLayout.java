package com.ElnoNo.image;

import java.awt.image.BufferedImage;

/**
 * This class contains the sizes and parity flags of all four subbands of one
 * level.
 *
 */
final class SubbandLayout {

/**
 * The info records of the four subbands.
 */
    BandInfo[] bands;

/**
 * Creates a subband layout.
 *
 * @param width the width.
 * @param height the height.
 */
  SubbandLayout(int width, int height) {
    // Splits each dimension into halves, then splits the larger half again; width 7 gives w1 = 3,
    // w2 = 4, w3 = 2, w4 = 2.
    int w1 = width >> 1;
    int w2 = width - w1;
    int w3 = w2 >> 1;
    int w4 = w2 - w3;
    int h1 = height >> 1;
    int h2 = height - h1;
    int h3 = h2 >> 1;
    int h4 = h2 - h3;

    // Sizes are forced to at least 1 so no band of a tiny level has zero width or height.
    if (w3 == 0) {
      w3 = 1;
    }

    if (w1 == 0) {
      w1 = 1;
    }

    if (h3 == 0) {
      h3 = 1;
    }

    if (h1 == 0) {
      h1 = 1;
    }

    bands = new BandInfo[4];
    bands[0] = new BandInfo(0, 0, w2, h2, width - (w2 << 1), height - (h2 << 1), 0, 0);
    // The parity flag is bit 0 of width XOR bit 1 of width; width 6 gives 1, width 4 gives 0.
    bands[1] = new BandInfo(w4, 0, w3, h4, w1 - (w3 << 1), h2 - (h4 << 1), (width ^ (width >> 1)) & 1, 0);
    bands[2] = new BandInfo(0, h4, w4, h3, w2 - (w4 << 1), h1 - (h3 << 1), 0, (height ^ (height >> 1)) & 1);
    bands[3] = new BandInfo(w4, h4, w3, h3, w1 - (w3 << 1), h1 - (h3 << 1), (width ^ (width >> 1)) & 1, (height ^ (height >> 1)) & 1);
  }

/**
 * Creates the layout of the next level from the size of the first band.
 *
 * @param sl the previous subband layout.
 */
  SubbandLayout(SubbandLayout sl) {
    this(sl.bands[0].width,sl.bands[0].height);
  }

  /**
   * Creates a BufferedImage from a matrix of grey values.
   */
  static BufferedImage toImage(int width, int height, byte[][] px) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                int v = px[y][x] & 255;
                // Grey value is copied into all three colour channels; the alpha byte is ignored
                // by TYPE_INT_RGB.
                int rgb = (255 << 24) | (v << 16) | (v << 8) | v;
                image.setRGB(x, y, rgb);
            }
        }
        return image;
    }

  static int clamp(int px) {
        if (px <= 0) px = 0; else {
            if (px >= 255) px = 255;
        }
        return px;
    }

  /** Divides by 2^shift, rounding up. */
  static int ceilShift(int x, int shift) {
        // Example: ceilShift(5, 1) = (5 + 1) >> 1 = 3.
        return (x + (1 << shift) - 1) >> shift;
    }

/**
 * Returns the smallest n s.t. 2^n >= n0, or -1 if n0 is not positive.
 */
static int ceilLog2(final int n0) {
        if (n0 <= 0) {
            return -1;
        }
        // Subtracting one makes exact powers of two map to their own exponent, so ceilLog2(8) = 3
        // and ceilLog2(9) = 4.
        int n = n0 - 1;
        final int[] table = { 0, 9, 1, 10, 13, 21, 2, 29, 11, 14, 16, 18, 22, 25, 3, 30, 8, 12, 20, 28, 15, 17, 24, 7, 19, 27, 23, 6, 26, 5, 4, 31 };
        int log;
        // Inputs 1 give n = 0, so the result is 1 + (-1) = 0.
        if (n <= 0) {
            log = -1;
        } else { 
            // Smears the top set bit rightward so n becomes 2^k - 1 before the table lookup.
            n |= n >> 1; n |= n >> 2; n |= n >> 4; n |= n >> 8; n |= n >> 16;
            log = table[(n * 0x07C4ACDD) >>> 27];
        }
        return 1 + log;
   }
  
}
