/*
 * Stand-in for the JDK's removed com.sun.image.codec.jpeg package: encodes
 * an image as JPEG with the javax.imageio writer.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * A class here, an interface in the JDK; encode uses only the parameter's quality, via ImageIO's
 * first JPEG writer.
 */
public class JPEGImageEncoder
{
    private OutputStream out;
    private JPEGEncodeParam param;

    JPEGImageEncoder(OutputStream out, JPEGEncodeParam param)
    {
	this.out = out;
	this.param = param;
    }

    public void encode(BufferedImage image) throws IOException
    {
	Iterator writers = ImageIO.getImageWritersByFormatName("jpeg");
	if (!writers.hasNext())
	    throw new ImageFormatException("no JPEG writer");
	ImageWriter writer = (ImageWriter)writers.next();
	ImageWriteParam wp = writer.getDefaultWriteParam();
	wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
	wp.setCompressionQuality(param.quality);
	ImageOutputStream ios = ImageIO.createImageOutputStream(out);
	try {
	    writer.setOutput(ios);
	    writer.write(null, new IIOImage(image, null, null), wp);
	} finally {
	    ios.close();
	    writer.dispose();
	}
    }
}
