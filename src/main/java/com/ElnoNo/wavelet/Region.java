package com.ElnoNo.wavelet;

/**
 * A rectangle of coefficients; both corners are inclusive.
 *
 */
final class Region {

   /** The coordinates of the upper left corner. */
   int x0, y0;

   /** The coordinates of the lower right corner. */
   int x1, y1;

   /**
    * Corners are stored as given; nothing here swaps them when x0 > x1 or y0 > y1.
    */
   Region(int x0, int y0, int x1, int y1) {
      this.x0 = x0;
      this.y0 = y0;
      this.x1 = x1;
      this.y1 = y1;
   }
}
