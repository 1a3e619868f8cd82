package com.ElnoNo.image;

/**
 * This class holds the subband layouts of all levels of an image with a
 * certain width and height.
 *
 */
final class SubbandPyramid {

  /** The layout levels, starting with the finest one. */
  SubbandLayout[] levels;

  /**
   * Calculates the level number needed.
   *
   * @param width the width.
   * @param height the height.
   */
  private static int levelCount(int width, int height) {
    // Non-positive sizes yield zero levels, leaving only the finest layout.
    if (width <= 0 || height <= 0) {
      return 0;
    }
    int ct = 0;
    // Counts halvings, rounding up, until both sides reach 1; 5x3 takes 3 steps (5,3 -> 3,2 -> 2,1
    // -> 1,1).
    while (width > 1 || height > 1) {
      ++ ct;
      width = (width + 1) >> 1;
      height = (height + 1) >> 1;
    }
    return ct;
  }

  /**
   * Creates a subband pyramid.
   *
   * @param width the width of the original image divided by two.
   * @param height the height of the original image divided by two.
   */
  SubbandPyramid(int width, int height) {
    int maxl = levelCount(width, height);
    levels = new SubbandLayout[maxl + 1];
    // The finest layout uses the doubled size, since width and height here are half the image
    // size.
    levels[0] = new SubbandLayout(width << 1, height << 1);
    for (int i = 1; i <= maxl; ++ i) {
      levels[i] = new SubbandLayout(levels[i - 1]);
    }
  }
}
