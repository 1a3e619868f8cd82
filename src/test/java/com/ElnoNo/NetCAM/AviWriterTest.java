/*
 * Writes three small JPEG frames through AviWriter at 5 frames a second and then walks the
 * finished file as a little-endian RIFF tree. It checks the main header, the movi list that holds
 * the frames and the idx1 index that follows it. Each frame's chunk and index entry must carry the
 * size passed to addFrame, and each chunk's data must start with the JPEG start marker.
 */
package com.ElnoNo.NetCAM;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AviWriterTest
{
    @TempDir
    Path dir;

    static String fourcc(ByteBuffer b, int at)
    {
        return new String(new byte[] {b.get(at), b.get(at + 1), b.get(at + 2), b.get(at + 3)});
    }

    @Test
    void framesMakeAnMjpegRiffWithAnIndex() throws Exception
    {
        // At 5.0 frames a second, each frame lasts 1,000,000 / 5 = 200000 microseconds, which is
        // the value checked at offset 32.
        AviWriter avi = new AviWriter(dir.toString(), "out.avi", 64, 48, 5.0);
        assertTrue(avi.isOpen());
        int[] sizes = new int[3];
        for (int i = 0; i < 3; i++) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            picture.setRGB(i, i, 0xffffff);
            ImageIO.write(picture, "jpg", jpeg);
            byte[] data = jpeg.toByteArray();
            sizes[i] = data.length + (i == 1 ? -1 : 0);     // an odd size gets a pad byte
            assertTrue(avi.addFrame(data, sizes[i]));
        }
        assertTrue(avi.finish());
        assertFalse(avi.isOpen());

        byte[] file = Files.readAllBytes(dir.resolve("out.avi"));
        ByteBuffer b = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", fourcc(b, 0));
        // The RIFF size counts everything after the 4-byte tag and the 4-byte size field.
        assertEquals(file.length - 8, b.getInt(4));
        assertEquals("AVI ", fourcc(b, 8));
        assertEquals("hdrl", fourcc(b, 20));
        assertEquals("avih", fourcc(b, 24));
        // The main header data starts at 32: 12 bytes of RIFF header, 8 bytes of LIST header,
        // "hdrl", "avih" and its size. Total frames sits 16 bytes in, at 48, and width sits 32
        // bytes in, at 64.
        assertEquals(200000, b.getInt(32), "microseconds a frame");
        assertEquals(3, b.getInt(48), "frames");
        assertEquals(64, b.getInt(64));
        // The first "movi" text is taken as the list type, so the LIST tag and its size lie 8
        // bytes before it.
        int movi = new String(file, "ISO-8859-1").indexOf("movi") - 8;
        assertEquals("LIST", fourcc(b, movi));
        // A LIST size counts from after its size field, so the next chunk starts 8 bytes past the
        // LIST tag plus that size.
        int idx1 = movi + 8 + b.getInt(movi + 4);
        assertEquals("idx1", fourcc(b, idx1));
        // Each index entry is 16 bytes: fourcc, flags, offset and size.
        assertEquals(3 * 16, b.getInt(idx1 + 4));
        assertEquals(file.length, idx1 + 8 + 48);
        for (int i = 0; i < 3; i++) {
            int entry = idx1 + 8 + 16 * i;
            assertEquals("00dc", fourcc(b, entry));
            // The stored offset is used here as a position from the start of the file.
            int chunk = b.getInt(entry + 8);
            assertEquals("00dc", fourcc(b, chunk));
            assertEquals(sizes[i], b.getInt(chunk + 4));
            assertEquals(sizes[i], b.getInt(entry + 12), "the index gives the frame's own length");
            assertEquals((byte) 0xff, file[chunk + 8]);
            assertEquals((byte) 0xd8, file[chunk + 9]);
        }
    }
}
