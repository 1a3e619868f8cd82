package com.ElnoNo.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * This class directs the decoding of data to an image.
 *
 */
public final class DecodedImage {
    /* The decoder working on this instance. */
    private ImageDecoder task;
    
    /* The bitstream bound to this instance. */
    BitReader reader;
    
    /** The processed image. */
    BufferedImage image;

    /* The data in the header. */
    int width, height, levels, colorMode;
    boolean cscan, iscan, sscan;
    int lastBand, lastBitplane;
    int dataOffset;
    boolean zscan, vscan, rscan, xscan;
    int transform, maxK, flat;
    boolean blockTree, statK;
    
    /* More data in the header, and two values derived from it. */
    int minK;
    boolean deep;
    int log2Size, maxLevel;

    /**
     * Returns the resulting image if decoding succeeds.
     *
     * @return a image, or null.
     */
    public final BufferedImage getImage() {
        // Decoding runs on every call; a failed decode yields null rather than a stale image.
        if (task.decodeFrame()) {
            return image;
        }
        return null;
    }
    
    /**
     * Returns a stream of JPEG-encoded image data.
     *
     * @param i the compression quality in percent.
     * @return the JPEG-encoded image data, or null, if there is no image or
     *         writing fails.
     */
    public final ByteArrayOutputStream toJpeg(int i) {
        BufferedImage frame;
        ByteArrayOutputStream res = null;
        if ((frame = getImage()) != null) {
            // Throws if no JPEG writer is registered, since next() is called without a check.
            ImageWriter writer = ImageIO.getImageWritersByFormatName( "jpeg" ).next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // Quality in percent maps to 0.0-1.0; values outside 0-100 are rejected by
            // ImageWriteParam.
            param.setCompressionQuality((float)i/100f);
            res = new ByteArrayOutputStream();
            try {
                ImageOutputStream out = ImageIO.createImageOutputStream(res);
                writer.setOutput(out);
                writer.write(null, new IIOImage(frame, null, null), param);
                out.close();
            } catch (IOException ioex) {
                // A write failure discards the partial output and returns null.
                res = null;
            }    
            writer.dispose();
        }
        return res;
    }

    /* Two arrays of four values each. */
    int[] topBitPlanes = new int[1 + 3];
    int[] means = new int[1 + 3];
    
    /**
     * Creates a new data-to-image controller.
     *
     * @param data the valid data, referenced, but not copied.
     * @param length the length of valid data.
     */
    public DecodedImage(byte[] data, int length) {
        image = null;
        // The array is referenced, not copied, so later changes to it affect decoding.
        reader = new BitReader(data, length, (byte) 0);
        task=new ImageDecoder(this, (byte) 0);
    }

}
