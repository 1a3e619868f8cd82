/*
 * Stand-in for the JDK's removed com.sun.image.codec.jpeg package: only what
 * com.ElnoNo.wavelet.DecodedFrame calls, written over javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

public class JPEGCodec
{
    /**
     * The image is ignored here, unlike the JDK class.
     */
    public static JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image)
    {
	return new JPEGEncodeParam();
    }

    public static JPEGImageEncoder createJPEGEncoder(OutputStream out, JPEGEncodeParam param)
    {
	return new JPEGImageEncoder(out, param);
    }
}
