/*
 * Describes one level of a wavelet pyramid as four quadrant tiles, with static helpers for halving
 * sizes, clamping samples and turning a grey byte grid into an RGB image. The first constructor
 * splits the whole frame; the second splits the top-left tile of its parent, so chaining them
 * walks down the pyramid. Odd sizes give the extra row or column to the top and left quadrants.
 */
package com.ElnoNo.wavelet;

import java.awt.image.BufferedImage;

final class WaveletLevel
{
   private int width;
   private int height;
   TileInfo [] children;

   static int
   ceilDivPow2(int number, int power)
   {
      // Rounds up: 13 over 2^2 gives (13+3)>>2 = 4.
      int result = (number + (1<<power) - 1) >> power;
      return (result);
   }

   static int
   levelSize(int n, int level)
   {
      return (ceilDivPow2(n, level));
   }

   static int
   clampByte(int n)
   {
      int result = (n <= 0) ? 0
                   : ((n >= 255) ? 255 : n);
      return (result);
   }

   static BufferedImage
   toImage (int width, int height, byte [][] pixels)
   {
      int p;
      BufferedImage image = new BufferedImage (width, height,
                                               BufferedImage.TYPE_INT_RGB);
      int h,i,j;
      for (j=0; j < height; j++)
         for (i=0; i < width; i++)
         {
            // Each grey byte is copied into red, green and blue.
            h = (pixels[j][i] & 0xff);
            p = 0xff000000|(h<<16)|(h<<8)|(h);
            image.setRGB (i, j, p);
         }

      return (image);
   }

   /*==========================================================================
    * Splits a width x height area into four quadrant tiles.
    */

   WaveletLevel(int w, int h)
   {
      width = w;
      height = h;
      // w=5 gives a right tile of 2 and a left tile of 3.
      int w1 = w >> 1;
      w -= w1;
      int h1 = h >> 1;
      h -= h1;
      children = new TileInfo[4];
      children[0] = new TileInfo(0, 0, w, h, 0, 0, 0, 0);
      children[1] = new TileInfo(w, 0, w1, h, 0, 0, 0, 0);
      children[2] = new TileInfo(0, h, w, h1, 0, 0, 0, 0);
      children[3] = new TileInfo(w, h, w1, h1, 0, 0, 0, 0);
   }

   WaveletLevel(WaveletLevel parent)
   {
      width = parent.children[0].width;
      height = parent.children[0].height;
      int wx = parent.children[3].width;
      int hx = parent.children[3].height;
      int w1 = width >> 1;
      int h1 = height >> 1;
      // For width 5, w0 is 3 and w1 is 2, so width - 2·w0 is -1; even sizes give 0. The right-hand
      // tiles use the parent's bottom-right width wx instead.
      int w0 = width - w1;
      int h0 = height - h1;
      // The last two arguments are bit 0 XOR bit 1 of the parent's width or height: width 5 (101)
      // and width 6 (110) give 1, while width 4 gives 0.
      children = new TileInfo [4];
      // Top-left quadrant
      children[0] = new TileInfo(0, 0, w0, h0,
                           (width - (w0 << 1)),
                           (height - (h0 << 1)), 0, 0);
      // Top-right quadrant
      children[1] = new TileInfo(w0, 0, w1, h0,
                           (wx - (w1 << 1)),
                           (height - (h0 << 1)),
                           ((parent.width ^ (parent.width >> 1)) & 1), 0);
      // Bottom-left quadrant
      children[2] = new TileInfo(0, h0, w0, h1,
                           (width - (w0 << 1)),
                           (hx - (h1 << 1)),
                           0, ((parent.height ^ (parent.height >> 1)) & 1));
      // Bottom-right quadrant
      children[3] = new TileInfo(w0, h0, w1, h1,
                           (wx - (w1 << 1)),
                           (hx - (h1 << 1)), 
                           ((parent.width ^ (parent.width >> 1)) & 1),
                           ((parent.height ^ (parent.height >> 1)) & 1));
   }
}
