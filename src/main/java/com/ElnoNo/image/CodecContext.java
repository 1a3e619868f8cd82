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
   * @param nx passed to the coder.
   * @param ny passed to the coder.
   * @param bs passed to the coder.
   */
  CodecContext(int width, int height, int nx, int ny, int bs) {
    // Both pyramid and coder are built for the same halved size, so they stay consistent.
    pyramid = new SubbandPyramid(width, height);
    coder = new Wavelet2D(width, height, nx, ny, bs);
  }
  
}
