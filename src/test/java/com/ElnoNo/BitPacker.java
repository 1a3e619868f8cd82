package com.ElnoNo;

import java.io.ByteArrayOutputStream;

/** Packs bit fields most significant bit first into a frame whose stream starts at byte 32. */
public class BitPacker
{
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private int current, count;

    public BitPacker put(long value, int bits)
    {
        while (bits-- > 0)
        {
            // Takes bits from the highest of the given count down, so put(5, 3) appends 1, 0, 1.
            current = (current << 1) | (int) ((value >>> bits) & 1);
            if (++count == 8)
            {
                out.write(current);
                current = 0;
                count = 0;
            }
        }
        return this;
    }

    /** Pads with the given bit up to a multiple of the given number of bits. */
    public BitPacker pad(int bit, int multiple)
    {
        // Counts written bytes plus pending bits, so a stream already at a multiple gets no
        // padding.
        while ((out.size() * 8 + count) % multiple != 0)
            put(bit, 1);
        return this;
    }

    /** The packed bits behind 32 bytes of frame header, the last byte padded with zeros. */
    public byte[] frame()
    {
        // Flushes the partial byte, or toByteArray would leave those bits out.
        pad(0, 8);
        byte[] bits = out.toByteArray();
        byte[] frame = new byte[32 + bits.length];
        System.arraycopy(bits, 0, frame, 32, bits.length);
        return frame;
    }
}
