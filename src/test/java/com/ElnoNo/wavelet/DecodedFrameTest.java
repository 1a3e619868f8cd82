/*
 * Packs small frames bit by bit, a fixed header then coded bits, and checks what DecodedFrame
 * makes of them: flat frames take the header colour, odd and one-pixel sizes fill the image, one
 * coefficient lights or darkens a corner, a bad magic or cut header gives null, and toJpeg's
 * output reads back through ImageIO.
 */
package com.ElnoNo.wavelet;

import static org.junit.jupiter.api.Assertions.*;

import com.ElnoNo.BitPacker;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class DecodedFrameTest
{
    /** An 8x8 ezk frame: header (FrameDecoder.readHeader) then the given coded bits. */
    static byte[] frame(int colorMode, int levels, int topPlane, String bits)
    {
        // Field order: a 32-bit magic, eight 4-bit fields with levels second and colour mode
        // seventh, 16-bit width 8, height 8 and zero, the top plane plus three zero nibbles, then
        // the colour bytes 100, 90, 200 and 0, 20 bytes in all.
        BitPacker p = new BitPacker().put(0xCAF4D648L, 32)
            .put(1, 4).put(levels, 4).put(0, 4).put(0, 4).put(0, 4).put(0, 4).put(colorMode, 4).put(0, 4)
            .put(8, 16).put(8, 16).put(0, 16)
            .put(topPlane, 4).put(0, 4).put(0, 4).put(0, 4)
            .put(100, 8).put(90, 8).put(200, 8).put(0, 8);
        for (char c : bits.toCharArray())
            p.put(c - '0', 1);
        return p.frame();
    }

    static BufferedImage decode(byte[] frame, int length)
    {
        return new DecodedFrame(frame, length).getImage();
    }

    @Test
    void flatFramesDecodeToTheirHeaderColour()
    {
        byte[] grey = frame(11, 1, 0, "");
        // The length leaves out the 32 bytes that frame() places ahead of the header, so the
        // header starts at index 32.
        BufferedImage image = decode(grey, grey.length - 32);
        assertEquals(8, image.getWidth());
        assertEquals(0x646464, image.getRGB(0, 0) & 0xffffff);
        assertEquals(0x646464, image.getRGB(7, 7) & 0xffffff);

        byte[] colour = frame(8, 1, 0, "");
        // Mode 8 reads the bytes as Y 100, Cb 90, Cr 200: R = 100 + 1.402 × 72 ≈ 201, G = 100 +
        // 0.344 × 38 − 0.714 × 72 ≈ 62, B = 100 − 1.772 × 38 ≈ 33, giving 0xc93e21.
        assertEquals(0xc93e21, decode(colour, colour.length - 32).getRGB(5, 3) & 0xffffff);
    }

    @Test
    void oddOrOnePixelSizesDecodeToTheWholeImage()
    {
        byte[] colour = frame(8, 1, 0, "");
        // Index 41 is the low byte of the width and 43 that of the height, so the frame becomes 7
        // by 5.
        colour[41] = 7;
        colour[43] = 5;
        BufferedImage image = decode(colour, colour.length - 32);
        assertEquals(7, image.getWidth());
        assertEquals(0xc93e21, image.getRGB(6, 4) & 0xffffff, "the last column and row");

        byte[] line = frame(11, 1, 0, "");
        line[41] = 1;
        assertEquals(0x646464, decode(line, line.length - 32).getRGB(0, 7) & 0xffffff);
    }

    @Test
    void oneSignificantCoefficientCodesABrightOrDarkCorner()
    {
        // Two levels, top plane 8, bits 1 then 0: one significant coefficient with a positive
        // sign, expected to clip (0,0) to white and leave columns from 4 on at the header grey.
        byte[] positive = frame(11, 2, 8, "10");
        BufferedImage image = decode(positive, positive.length - 32);
        assertEquals(0xffffff, image.getRGB(0, 0) & 0xffffff);
        assertTrue((image.getRGB(2, 2) & 0xff) > 0x64);
        assertEquals(0x646464, image.getRGB(4, 0) & 0xffffff);
        assertEquals(0x646464, image.getRGB(7, 7) & 0xffffff);

        byte[] negative = frame(11, 2, 8, "11");
        assertTrue((decode(negative, negative.length - 32).getRGB(0, 0) & 0xff) < 0x64);
    }

    @Test
    void wrongMagicOrCutHeaderGivesNull()
    {
        byte[] bad = frame(11, 1, 0, "");
        bad[32] ^= 1;
        assertNull(decode(bad, bad.length - 32));
        byte[] cut = frame(11, 1, 0, "");
        // 12 bytes is shorter than the 20-byte header.
        assertNull(decode(cut, 12));
        assertNull(new DecodedFrame(cut, 12).toJpeg(80));
    }

    @Test
    void toJpegReadsBackWithImageIO() throws Exception
    {
        byte[] grey = frame(11, 1, 0, "");
        byte[] jpeg = new DecodedFrame(grey, grey.length - 32).toJpeg(90).toByteArray();
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(8, image.getHeight());
        // JPEG is lossy, so the grey 0x64 may come back off by up to 2.
        assertEquals(0x64, image.getRGB(3, 3) & 0xff, 2);
    }
}
