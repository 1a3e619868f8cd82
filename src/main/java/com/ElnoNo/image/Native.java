/*
 * Declares one native decoding method, with its body supplied outside Java.
 */
package com.ElnoNo.image;

public class Native {
  /**
   * Calls throw UnsatisfiedLinkError unless a loaded native library supplies this method.
   */
  static native boolean nativeDecode(
      byte[] data, int offset, int length, int width, int height, int[] pixels,
      int wz, int nz, int zo, int zs
      );
}
