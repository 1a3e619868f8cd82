package com.ElnoNo.image;

/**
 * This class holds a subband pyramid and a two dimensional wavelet coder for
 * one image size.
 *
 */
final class CodecContext
{

  /** The subband pyramid. */
  SubbandPyramid pyramid;

  /** The wavelet coder. */
  Wavelet2D coder;

  /**
   * Creates a codec context.
   *
   * @param width the width of the original image divided by two.
   * @param height the height of the original image divided by two.
   * @param levels passed to the coder.
   * @param mean passed to the coder.
   * @param topBitPlane passed to the coder.
   */
  CodecContext(int width, int height, int levels, int mean, int topBitPlane) {
    // Both pyramid and coder are built for the same halved size, so they stay consistent.
    pyramid = new SubbandPyramid(width, height);
    coder = new Wavelet2D(width, height, levels, mean, topBitPlane);
  }
  
}
