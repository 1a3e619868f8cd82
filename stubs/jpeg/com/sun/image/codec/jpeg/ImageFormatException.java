/*
 * Stand-in for the JDK's removed com.sun.image.codec.jpeg package: thrown
 * when an image cannot be encoded.
 */
package com.sun.image.codec.jpeg;

public class ImageFormatException extends RuntimeException
{
    public ImageFormatException(String message)
    {
	super(message);
    }
}
