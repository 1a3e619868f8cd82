package com.ElnoNo.image;

/**
 * This class contains the size and parity flags of one of the four subbands
 * of a level.
 *
 */
final class BandInfo {

  /** The width and height. */
  int width, height;

  /** The coordinates of the lower right corner. */
  int x1, y1;

  /** The given x1 and y1 values plus one. */
  int cols, rows;

  /** The parity flags derived from the image size. */
  int flagX, flagY;

  /**
   * Creates a subband info record.
   *
   * @param x0 the x-coordinate of the upper left corner.
   * @param y0 the y-coordinate of the upper left corner.
   * @param width the width.
   * @param height the height.
   * @param x1 the value from which cols is derived.
   * @param y1 the value from which rows is derived.
   * @param flagX the x parity flag.
   * @param flagY the y parity flag.
   */
  BandInfo(int x0, int y0, int width, int height, int x1, int y1, int flagX, int flagY) {
    this.width = width;
    this.height = height;
    this.x1 = x0 + width - 1;
    this.y1 = y0 + height - 1;
    // Derived from the x1 and y1 parameters, not from the corner fields computed above.
    this.cols = x1 + 1;
    this.rows = y1 + 1;
    this.flagX = flagX;
    this.flagY = flagY;
  }
}
