/*
 * Holds one compressed frame: the bit reader over its bytes, the header fields that FrameDecoder
 * fills in, and the decoded image. The stream must exist before the FrameDecoder is built, because
 * its constructor parses the header from it. getImage runs the decode, and toJpeg re-encodes the
 * result as JPEG bytes.
 */
package com.ElnoNo.wavelet;

import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class DecodedFrame
{
    BitReader stream;

    int progressionOrder;
    int levels;
    int resolutionOffset;
    int passThreshold;
    int blockLimit;
    int bandLimit;
    int colorMode;
    int shiftBits;
    int width, height;

    int skipPasses;
    int extraPasses;
    boolean resetContexts;
    boolean forwardScan;
    boolean bypassed;

    int maxLevel;

    int [] bitDepths = new int [4];
    int [] exponents = new int [4];

    private FrameDecoder decoder;
    BufferedImage image = null;

    /**
     * Each call runs decodeFrame, which resets its state after success, so every call decodes the
     * frame again.
     */
    public final BufferedImage getImage()
    {
	if (decoder.decodeFrame())
	    return image;
	return null;
    }

    /**
     * quality is a percentage, so 75 becomes 0.75f. Returns null when no image decodes or encoding
     * throws.
     */
    public final ByteArrayOutputStream toJpeg(int quality)
    {
	BufferedImage img;
	img = getImage();

	ByteArrayOutputStream my_jpeg_stream = null;

	if (img != null)
	{
	    JPEGEncodeParam params = JPEGCodec.getDefaultJPEGEncodeParam(img);
	    params.setQuality(quality / 100.0f, false);

	    my_jpeg_stream = new ByteArrayOutputStream();
	    JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(my_jpeg_stream, params);

	    try {
		encoder.encode(img);
	    } catch (ImageFormatException e) {
		my_jpeg_stream = null;
	    } catch (IOException e) {
		my_jpeg_stream = null;
	    }
	}

	return my_jpeg_stream;
    }

    public DecodedFrame(byte [] frameData, int length)
    {
	stream = new BitReader(frameData, length);
	decoder = new FrameDecoder(this);
    }
}
