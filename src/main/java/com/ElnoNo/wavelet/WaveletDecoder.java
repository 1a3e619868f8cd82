/*
 * Pairs the quadrant layout for a frame size with a LiftingWavelet built from the same size,
 * padding, quant and log2 arguments.
 */
package com.ElnoNo.wavelet;

final class WaveletDecoder
{
   WaveletPyramid pyramid;
   LiftingWavelet tileCoder;

   /*==========================================================================
    * Creates a new wavelet decoder.
    */

   WaveletDecoder(int width, int height, int padding, int quant, int log2)
   {
      pyramid = new WaveletPyramid(width, height);
      tileCoder = new LiftingWavelet (width, height, padding, quant, log2);
   }
}
