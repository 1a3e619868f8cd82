/*
 * Reads bits most significant first from a byte array whose coded data starts at offset 32 and
 * runs for length bytes. readBit refills an int buffer with up to four bytes at a time and throws
 * once the limit is passed; readUnary and readBits turn that throw into -1. copyTo and the copy
 * constructor let a second reader continue from the same point over the same array.
 */
package com.ElnoNo.wavelet;

final class BitReader
{
   private byte [] data;
   private int bitBuffer;
   int bitsLeft;
   int limit;
   int length;
   int position;

   final int
   readBit() throws IndexOutOfBoundsException
   {
      if (0 == bitsLeft)
      {
         if (position >= limit)
            throw new IndexOutOfBoundsException();
         do
         {
            bitBuffer = (bitBuffer << 8) | (data [position++] & 0xff);
            bitsLeft += 8;
         } while ((bitsLeft < 32) && (position < limit));
      }

      return (bitBuffer >> (--bitsLeft)) & 1;
   }

   final int
   readUnary() 
   {
      int unary;

      try
      {
         // Counts the ones plus the closing zero, so bits 1, 1, 0 give 3.
         for (unary=1; readBit() == 1; unary++)
         { }
      }
      catch (IndexOutOfBoundsException ex)
      {
         unary = -1;
      }

      return (unary);
   }

   final int
   readBits(int bits)
   {
      int value = 0;

      try
      {
         while (bits-- > 0)
         {
            value = (value << 1) | readBit();
         }
      }
      catch (IndexOutOfBoundsException ex)
      {
         value = -1;
      }

      return (value);
   }

   final void
   copyTo (BitReader bs)
   {
      bs.data = this.data;
      bs.bitBuffer = this.bitBuffer;
      bs.bitsLeft = this.bitsLeft;
      bs.limit = this.limit;
      bs.length = this.length;
      bs.position = this.position;
   }

   BitReader
   (byte [] data, int length)
   {
      this.data = data;
      this.bitBuffer = 0;
      this.bitsLeft = 0;
      this.limit = 32 + length;
      this.length = length;
      this.position = 32;
   }

   BitReader(BitReader bs)
   {
      bs.copyTo(this);
   }

   protected final Object
   clone() 
   {
      BitReader result = new BitReader(this);
      return(result);
   }
}
