package com.ElnoNo.wavelet;

/**
 * A record containing info on a tile.
 *
 */
final class TileInfo {

   /** The coordinates of the upper left corner. */
   int x0, y0;

   /** The size. */
   int width, height;

   /** The coordinates of the lower right corner. */
   int x1, y1;

   /** The given x1 and y1 values plus one. */
   int cols, rows;

   /** Flags set by the caller. */
   int flagX, flagY;

   /**
   * Creates a tile info record.
   *
   * @param x0 the x-coordinate of the upper left corner.
   * @param y0 the y-coordinate of the upper left corner.
   * @param width the width.
   * @param height the height.
   * @param x1 the value from which cols is derived.
   * @param y1 the value from which rows is derived.
   * @param flagX the x flag.
   * @param flagY the y flag.
   */
  TileInfo(int x0, int y0, int width, int height, int x1, int y1, int flagX, int flagY) {
    this.x0 = x0;
    this.y0 = y0;
    this.width = width;
    this.height = height;
    // The x1 and y1 arguments are not stored; the corner is recomputed from origin and size, e.g.
    // x0 = 4, width = 3 gives x1 = 6.
    this.x1 = x0 + width - 1;
    this.y1 = y0 + height - 1;
    // cols and rows come from the x1 and y1 parameters, not from the recomputed corner fields.
    this.cols = x1 + 1;
    this.rows = y1 + 1;
    this.flagX = flagX;
    this.flagY = flagY;
  }
}
