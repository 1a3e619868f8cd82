/*
 * Builds tiny frames bit by bit with BitPacker and checks what DecodedImage makes of them. The
 * cases are flat header colours, an odd size, one coded coefficient, rejected input and JPEG
 * output.
 */
package com.ElnoNo.image;

import static org.junit.jupiter.api.Assertions.*;

import com.ElnoNo.BitPacker;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class DecodedImageTest
{
    /** An 8x8 ezbt frame: header (ImageDecoder.parseHeader), 1-bit padding, then the coded bits. */
    static byte[] frame(int colorMode, int topPlane, String bits)
    {
        // Stored sizes are one less than the image's, so 7 and 7 give 8x8. Grey frames show 100 in
        // every channel. Modes other than 11 add 90 and 200, which together give 0xc93e21.
        BitPacker p = new BitPacker().put(0x657a6274L, 32).put(0, 32).put(7, 16).put(7, 16)
            .put(colorMode, 6).put(0, 2).put(0, 4).put(0, 4).put(0, 4).put(0, 4)
            .put(100, 8).put(topPlane, 4).put(0, 4).put(1, 4).put(0, 4).put(0, 4).put(0, 4);
        if (colorMode != 11)
            p.put(90, 8).put(200, 8).put(0, 4).put(0, 4);
        p.pad(1, 32);
        for (char c : bits.toCharArray())
            p.put(c - '0', 1);
        return p.frame();
    }

    static BufferedImage decode(byte[] frame)
    {
        return new DecodedImage(frame, frame.length - 32).getImage();
    }

    @Test
    void flatFramesDecodeToTheirHeaderColour()
    {
        BufferedImage grey = decode(frame(11, 0, ""));
        assertEquals(8, grey.getWidth());
        assertEquals(0x646464, grey.getRGB(0, 0) & 0xffffff);
        assertEquals(0x646464, grey.getRGB(7, 7) & 0xffffff);
        assertEquals(0xc93e21, decode(frame(8, 0, "")).getRGB(6, 1) & 0xffffff);
    }

    @Test
    void aColourFrameOfOddSizeDecodesToTheWholeImage()
    {
        byte[] colour = frame(8, 0, "");
        // Bytes 41 and 43 become 6 and 4, which gives a 7 by 5 image whose last pixel, (6, 4),
        // must still carry the colour.
        colour[41] = 6;
        colour[43] = 4;
        BufferedImage image = decode(colour);
        assertEquals(5, image.getHeight());
        assertEquals(0xc93e21, image.getRGB(6, 4) & 0xffffff, "the last column and row");
    }

    @Test
    void oneSignificantCoefficientCodesABrightOrDarkCorner()
    {
        // topPlane 8 with bits 1110 turns only the top-left pixel white. One more 1 bit makes that
        // pixel darker than 100 instead.
        BufferedImage image = decode(frame(11, 8, "1110"));
        assertEquals(0xffffff, image.getRGB(0, 0) & 0xffffff);
        assertEquals(0x646464, image.getRGB(2, 0) & 0xffffff);
        assertEquals(0x646464, image.getRGB(7, 7) & 0xffffff);
        assertTrue((decode(frame(11, 8, "11110")).getRGB(0, 0) & 0xff) < 0x64);
    }

    @Test
    void wrongMagicBadQualityOrCutHeaderGivesNull()
    {
        byte[] bad = frame(11, 0, "");
        // Overwriting byte 35 breaks the magic word. A length of 10 cuts the header, and toJpeg
        // gives null as well.
        bad[35] = 'x';
        assertNull(decode(bad));
        assertNull(decode(frame(12, 0, "")));
        byte[] cut = frame(11, 0, "");
        assertNull(new DecodedImage(cut, 10).getImage());
        assertNull(new DecodedImage(cut, 10).toJpeg(80));
    }

    @Test
    void toJpegReadsBackWithImageIO() throws Exception
    {
        byte[] colour = frame(8, 0, "");
        byte[] jpeg = new DecodedImage(colour, colour.length - 32).toJpeg(90).toByteArray();
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(8, image.getWidth());
        // JPEG is lossy, so red is compared with a tolerance of 4.
        assertEquals(0xc9, (image.getRGB(4, 4) >> 16) & 0xff, 4);
    }
}
